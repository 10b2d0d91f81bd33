/*
 * Wraps the transaction listing reply: Gson decodes the results array into TransactionItem
 * objects, with state and msg alongside. A missing results key leaves the list null rather than
 * empty.
 */
package app.decoder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class TransactionList
  {
    @SerializedName("results")
    private List<TransactionItem> results;
    @SerializedName("msg")
    private String msg;
    @SerializedName("state")
    private String state;
    public final String getMsg()
      {
          return this.msg;
      }
    public final List<TransactionItem> getResults()
      {
          return this.results;
      }
    public final String getState()
      {
          return this.state;
      }
  }
