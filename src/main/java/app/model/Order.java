/*
 * Holds an order as public fields: its customer and product, quantity, price, discount and total,
 * several Boolean status flags, order and delivery dates, and an optional parent order. Equality
 * and hashing depend on id alone.
 */
package app.model;

import java.util.Date;

public final class Order {

    public Integer id;
    public String reference;
    public Customer client;
    public Product product;
    public Integer quantity;
    public Float price;
    public Float discount;
    /**
     * Starts at 0.0f only for the no-argument constructor; the full constructor overwrites it with
     * its total argument, which may be null.
     */
    public Float total = 0.0f;
    public Boolean urgent;
    public Boolean delivered;
    public Boolean cancelled;
    public Date orderDate;
    public String comment;
    public String remarks;
    public Date deliveryDate;
    public Boolean billed;
    public Boolean shipped;
    public Boolean refunded;

    public Boolean archived;

    /**
     * Points to another Order, so orders can link to one another through this field.
     */
    public Order parent;

    public Order() {

    }

    public Order(Integer id, String reference, Customer client, Product product, Integer quantity,
                 Float price, Boolean urgent, Boolean delivered, Boolean cancelled, Date orderDate,
                 Date deliveryDate, String comment, Boolean billed, Boolean shipped, Float discount,
                 Boolean refunded, Boolean archived, Order parent, Float total) {

        this.id = id;
        this.reference = reference;
        this.client = client;
        this.product = product;
        this.quantity = quantity;
        this.price = price;
        this.urgent = urgent;
        this.delivered = delivered;
        this.cancelled = cancelled;
        this.orderDate = orderDate;
        this.deliveryDate = deliveryDate;
        this.comment = comment;
        // remarks has no constructor argument and always starts as an empty string here.
        this.remarks = "";
        this.billed = billed;
        this.shipped = shipped;
        this.discount = discount;
        this.refunded = refunded;
        this.archived = archived;
        this.parent = parent;
        this.total = total;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Order)) {
            return false;
        } else {
            // Orders without an id all compare equal to each other.
            return ((id == null && ((Order) o).id == null) || (id != null && id.equals(((Order) o).id)));
        }
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }
}
