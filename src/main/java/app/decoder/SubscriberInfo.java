/*
 * Holds a subscriber's record as getSubscriberInfo returns it: the offer and options, quantity,
 * expiry and operation dates, names, contact and payment mode. Gson maps each annotated key to a
 * field whose Java name differs from that key, so matching against the JSON goes by the
 * annotation, not the field name. Every field is declared as a String except ssl, which is a
 * Boolean. Nineteen of the twenty-one fields have getters; ssl and paymentMode do not.
 */
package app.decoder;

import com.google.gson.annotations.SerializedName;

public final class SubscriberInfo
  {
    /**
     * The key offredecoder lands in decoderOffer. Renaming the field does not affect decoding, but
     * changing the annotation stops this value from being filled.
     */
    @SerializedName("offredecoder")
    private String decoderOffer;
    @SerializedName("msg")
    private String message;
    @SerializedName("state")
    private String state;
    /**
     * Quantity stays a String, so a value such as "3" is not turned into a number here; callers
     * must parse it.
     */
    @SerializedName("qte")
    private String quantity;
    @SerializedName("screen2")
    private String secondScreen;
    @SerializedName("cat_v")
    private String categoryV;
    @SerializedName("optbasic")
    private String basicOption;
    @SerializedName("charme")
    private String charm;
    @SerializedName("pvr")
    private String pvr;
    /**
     * Kept as the server's text; no date format is applied here.
     */
    @SerializedName("date_exp")
    private String expiryDate;
    @SerializedName("groupe")
    private String group;
    @SerializedName("reabofutur")
    private String futureRenewal;
    @SerializedName("dateop")
    private String operationDate;
    @SerializedName("idabonne")
    private String subscriberId;
    @SerializedName("codeparain")
    private String sponsorCode;
    @SerializedName("nomabonne")
    private String subscriberName;
    /**
     * The decoded flag has no getter in this class.
     */
    @SerializedName("ssl")
    private Boolean ssl;
    @SerializedName("contact")
    private String contact;
    @SerializedName("numero")
    private String number;
    @SerializedName("optsuper")
    private String superOption;
    @SerializedName("modepaiement")
    private String paymentMode;
    public final String getCategoryV()
      {
          return this.categoryV;
      }
    public final String getCharm()
      {
          return this.charm;
      }
    public final String getSponsorCode()
      {
          return this.sponsorCode;
      }
    public final String getContact()
      {
          return this.contact;
      }
    public final String getExpiryDate()
      {
          return this.expiryDate;
      }
    public final String getOperationDate()
      {
          return this.operationDate;
      }
    public final String getGroup()
      {
          return this.group;
      }
    public final String getSubscriberId()
      {
          return this.subscriberId;
      }
    public final String getMessage()
      {
          return this.message;
      }
    public final String getSubscriberName()
      {
          return this.subscriberName;
      }
    public final String getNumber()
      {
          return this.number;
      }
    public final String getDecoderOffer()
      {
          return this.decoderOffer;
      }
    public final String getBasicOption()
      {
          return this.basicOption;
      }
    public final String getSuperOption()
      {
          return this.superOption;
      }
    public final String getPvr()
      {
          return this.pvr;
      }
    public final String getQuantity()
      {
          return this.quantity;
      }
    public final String getFutureRenewal()
      {
          return this.futureRenewal;
      }
    public final String getSecondScreen()
      {
          return this.secondScreen;
      }
    public final String getState()
      {
          return this.state;
      }
  }
