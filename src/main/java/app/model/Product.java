/*
 * Holds a product read from JSON with id, name, code and price mapped by @SerializedName keys.
 * equals and hashCode use id alone, and toString builds a display label from name and price.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public final class Product {
    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name ;

    @SerializedName("code")
    private String code ;

    @SerializedName("prix")
    private Float price ;

    /**
     * All four fields are set to null explicitly, the same state Java defaults would give.
     */
    public Product() {
        id = null;
        name = null;
        code = null;
        price = null;
    }

    public Product(Integer id) {
        this.id = id;
        name = null;
        code = null;
        price = null;
    }

    /**
     * Builds a product not yet given an id, so it equals any other product without an id.
     */
    public Product( String name, String code, Float price) {
        this.id = null;
        this.name = name;
        this.code = code;
        this.price = price;
    }

    public String getCode() {
        return code;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Float getPrice() {
        return price;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Product)) {
            return false;
        } else {
            return ((id == null && ((Product) o).id == null) || (id != null && id.equals(((Product) o).id)));
        }
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    @Override
    public String toString() {

        // Name "Basic" with price 9.5 gives "Basic (9.5)", and both null give an empty string.
        return ((name == null || name.equals("") ? "" : name + " (")
                + ((price == null || price.equals("") ? "" : price + ")")));
    }
}
