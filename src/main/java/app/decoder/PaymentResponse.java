/*
 * Holds the common reply to payment, registration and receipt calls: a state, a msg, a code and a
 * link. Each getter returns the decoded value, or null when the key is absent.
 */
package app.decoder;

import com.google.gson.annotations.SerializedName;

public final class PaymentResponse
  {
    @SerializedName("link")
    private String link;
    @SerializedName("msg")
    private String msg;
    @SerializedName("state")
    private String state;
    @SerializedName("code")
    private String code;
    public final String getCode()
      {
          return this.code;
      }
    public final String getLink()
      {
          return this.link;
      }
    public final String getMsg()
      {
          return this.msg;
      }
    public final String getState()
      {
          return this.state;
      }
  }
