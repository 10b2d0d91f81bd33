/*
 * Holds one transaction from a TransactionList reply: payment number and mode, amount, quantity,
 * pickup point, delivery delay, validity, withdrawal status and operation date, plus matricule,
 * name and details. Gson fills each field from its annotated key. Amount decodes as a Float and
 * quantity as an Integer, while the rest stay strings. Thirteen of the fourteen fields have
 * getters; withdrawalDate has none.
 */
package app.decoder;

import com.google.gson.annotations.SerializedName;

public final class TransactionItem
  {
    @SerializedName("ciu")
    private String ciu;
    @SerializedName("numeropay")
    private String paymentNumber;
    @SerializedName("modepaie")
    private String paymentMode;
    /**
     * As a Float, the amount keeps about seven significant digits, and a missing key leaves null,
     * not zero.
     */
    @SerializedName("montant")
    private Float amount;
    @SerializedName("quantite")
    private Integer quantity;
    @SerializedName("pointretrait")
    private String pickupPoint;
    @SerializedName("delailiv")
    private String deliveryDelay;
    @SerializedName("valide")
    private String valid;
    @SerializedName("dateop")
    private String operationDate;
    @SerializedName("retrait")
    private String withdrawal;
    @SerializedName("matricule")
    private String matricule;
    @SerializedName("dateretrait")
    private String withdrawalDate;
    @SerializedName("details")
    private String details;
    @SerializedName("nom")
    private String nom;
    public final String getCiu()
      {
          return this.ciu;
      }
    public final String getOperationDate()
      {
          return this.operationDate;
      }
    public final String getDeliveryDelay()
      {
          return this.deliveryDelay;
      }
    public final String getDetails()
      {
          return this.details;
      }
    public final String getMatricule()
      {
          return this.matricule;
      }
    public final String getPaymentMode()
      {
          return this.paymentMode;
      }
    public final Float getAmount()
      {
          return this.amount;
      }
    /**
     * Returns the field decoded from the nom key.
     */
    public final String getName()
      {
          return this.nom;
      }
    public final String getPaymentNumber()
      {
          return this.paymentNumber;
      }
    public final String getPickupPoint()
      {
          return this.pickupPoint;
      }
    public final Integer getQuantity()
      {
          return this.quantity;
      }
    public final String getWithdrawal()
      {
          return this.withdrawal;
      }
    public final String getValid()
      {
          return this.valid;
      }
  }
