/*
 * Holds a customer read from JSON through Gson: id, name, number, two Boolean flags, a Product as
 * bouquet and an expiry Date are mapped by @SerializedName, while city, address, notes and trial
 * are plain public fields. Equality and hashing use id only, and the text forms of a customer are
 * built from number and name, with null turned into empty text.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class Customer {
    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("number")
    private String number;

    @SerializedName("etat")
    private Boolean active;

    @SerializedName("valide")
    private Boolean valid;

    @SerializedName("bouquet")
    private Product bouquet;

    @SerializedName("date_exp")
    private Date expiryDate;

    public String city;
    public String address;
    public String notes;
    public Boolean trial;

    public Customer() {
    }

    /**
     * Starts a customer with no id, empty name and number, and no bouquet or expiry date, so
     * getInfo and toString both give "" until number or name is set.
     */
    public Customer(Boolean active, Boolean valid) {

        id = null;
        name = "";
        number = "";
        bouquet = null;
        expiryDate = null;

        this.active = active;
        this.valid = valid;

    }

    public Customer(Integer id) {
        this.id = id;
    }

    public Product getBouquet() {
        return bouquet;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public Boolean getActive() {
        return active;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Boolean getValid() {
        return valid;
    }

    public void setBouquet(Product bouquet) {
        this.bouquet = bouquet;
    }

    public void setTrial(Boolean trial) {
        this.trial = trial;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Customer)) {
            return false;
        } else {
            // Two customers that both lack an id compare equal, so unsaved instances collapse into
            // one entry in a set or map.
            return ((id == null && ((Customer) o).id == null) || (id != null && id.equals(((Customer) o).id)));
        }
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    /**
     * Text shown in a toast when a decoder is chosen: its number, then its subscriber's name.
     */
    public String getInfo() {
        // Number "123" and name "N" give "123 - N"; an empty or null name drops the separator and
        // gives just "123".
        return (number == null ? "" : number) + (name == null || name.isEmpty() ? "" : " - " + name);
    }

    @Override
    public String toString() {
        return number == null ? "" : number;
    }
}
