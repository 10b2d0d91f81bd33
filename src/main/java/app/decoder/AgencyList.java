/*
 * Wraps the server reply that lists agencies: a results array of AgencyItem, a msg text and a
 * state string. Only results and state have getters, and a missing results key leaves the list
 * null.
 */
package app.decoder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class AgencyList
  {
    @SerializedName("results")
    private List<AgencyItem> results;
    @SerializedName("msg")
    private String msg;
    @SerializedName("state")
    private String state;
    public final List<AgencyItem> getResults()
      {
          return this.results;
      }
    public final String getState()
      {
          return this.state;
      }
  }
