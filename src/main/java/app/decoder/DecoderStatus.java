/*
 * Holds the server's reply about a decoder account, decoded by Gson from the annotated keys.
 * Values such as the balance, the SMS count and the other prices arrive as strings, while the
 * decoder price is a Float. Six of the nine fields have getters; nbreSms, prixDecodeur and smsExp
 * are decoded but not exposed.
 */
package app.decoder;

import com.google.gson.annotations.SerializedName;

public final class DecoderStatus
  {
    @SerializedName("cga_solde")
    private String cgaSolde;
    @SerializedName("hashMatch")
    private String hashMatch;
    @SerializedName("link")
    private String link;
    @SerializedName("msg")
    private String msg;
    @SerializedName("otherPrices")
    private String otherPrices;
    @SerializedName("state")
    private String state;
    @SerializedName("nbre_sms")
    private String nbreSms;
    @SerializedName("prix_decodeur")
    private Float prixDecodeur;
    @SerializedName("sms_exp")
    private String smsExp;
    public final String getCgaSolde()
      {
          return this.cgaSolde;
      }
    public final String getHashMatch()
      {
          return this.hashMatch;
      }
    public final String getLink()
      {
          return this.link;
      }
    public final String getMsg()
      {
          return this.msg;
      }
    public final String getOtherPrices()
      {
          return this.otherPrices;
      }
    public final String getState()
      {
          return this.state;
      }
  }
