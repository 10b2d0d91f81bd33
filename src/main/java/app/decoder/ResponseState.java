/*
 * Holds the reply to the phone-number check; code is decoded, but only state has a getter.
 */
package app.decoder;

import com.google.gson.annotations.SerializedName;

public final class ResponseState
  {
    @SerializedName("state")
    private String state;
    @SerializedName("code")
    private String code;
    public final String getState()
      {
          return this.state;
      }
  }
