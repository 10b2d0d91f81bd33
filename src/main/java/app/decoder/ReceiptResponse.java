package app.decoder;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the decoder-kit receipt call: state, and link, the path of the PDF under the base URL.
 */
public final class ReceiptResponse
  {
    @SerializedName("state")
    private String state;
    @SerializedName("link")
    private String link;
    public final String getStatus()
      {
          return this.state;
      }
    public final String getPath()
      {
          return this.link;
      }
  }
