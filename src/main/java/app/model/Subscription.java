/*
 * Holds a subscription as public fields covering its category and product, several dates, decoder
 * number, subscriber name, city, phone and status text. It overrides neither equals nor hashCode,
 * so two instances are equal only if they are the same object. The getName and setName pair reads
 * and writes decoderNumber.
 */
package app.model;

import java.util.Date;

public final class Subscription {

    public Integer id;
    public Category category;
    public Product product;
    public Date expiryDate;
    public Date endDate;
    public String reference;
    public String version;
    public String decoderNumber;
    public String firstName;
    public String lastName;
    public String city;
    public String phone;
    public Boolean surveyMode;
    public String notes;
    public Boolean active;
    public String status;
    public String label;
    public String remarks;
    public Date renewalDate;
    public Date cancelDate;
    public Date accessEndDate;

    /**
     * First name "A" with last name null gives "A ", which trim turns into "A"; both null give "".
     */
    public String getFullName() {
        return (((firstName == null ? "" : firstName + " ")
                + (lastName == null ? "" : lastName)).trim());
    }

    public Product getProduct() {
        return product;
    }

    public String getReference() {
        return reference;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getName() {
        return decoderNumber;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Sets label to the placeholder "-" rather than null, as clearStatus does for status.
     */
    public void clearLabel() {
        this.label = "-";
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void clearStatus() {
        status = "-";
    }

    /**
     * Unlike the other clear methods, this one stores an empty string, not "-".
     */
    public void clearFirstName() {
        this.firstName = "";
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setName(String name) {
        this.decoderNumber = name;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setSurveyMode(Boolean surveyMode) {
        this.surveyMode = surveyMode;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Overwrites version with a fixed literal, not a value derived from the object.
     */
    public void resetVersion() {
        this.version = "V20.1";
    }
}
