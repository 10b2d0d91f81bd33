/*
 * Gson fills each private field from the JSON key named in its SerializedName, and the getters
 * only read those fields. Several getters come in pairs over one field: getState/getStatus,
 * getMsg/getMessage and getDate/getDeliveryDate. Callers using either name of a pair see the same
 * value. A key missing from the JSON leaves its field null, so both getters of the pair return
 * null.
 */
package app.decoder;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the renewal call (updateSubscription): state, msg ("text|points" on success), link
 * (the card payment page), code (the renewal reference), date (the new expiry, dd/MM/yyyy) and
 * data (the status of a renewal asked by reference).
 */
public final class ApiResponse
  {
    @SerializedName("state")
    private String state;
    @SerializedName("msg")
    private String msg;
    @SerializedName("link")
    private String link;
    @SerializedName("code")
    private String code;
    @SerializedName("date")
    private String date;
    @SerializedName("data")
    private String data;
    public final String getState()
      {
          return this.state;
      }
    public final String getStatus()
      {
          return this.state;
      }
    public final String getMsg()
      {
          return this.msg;
      }
    public final String getMessage()
      {
          return this.msg;
      }
    public final String getPayUrl()
      {
          return this.link;
      }
    public final String getReference()
      {
          return this.code;
      }
    public final String getDate()
      {
          return this.date;
      }
    public final String getDeliveryDate()
      {
          return this.date;
      }
    public final String getData()
      {
          return this.data;
      }
  }
