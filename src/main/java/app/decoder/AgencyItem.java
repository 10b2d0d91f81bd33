/*
 * Holds one agency entry that Gson decodes from a JSON reply, each field taking the key named in
 * its annotation. Identity rests only on id, since equals and hashCode both use it, so two entries
 * with the same id match even when their other fields differ. toString shows the lieu text, or an
 * empty string when id is missing.
 */
package app.decoder;

import com.google.gson.annotations.SerializedName;

public final class AgencyItem
  {
    @SerializedName("arrondissement")
    private String arrondissement;
    @SerializedName("company")
    private String company;
    @SerializedName("nbreirbcmde")
    private Integer nbreIrbCmde;
    @SerializedName("contact")
    private String contact;
    @SerializedName("lieu")
    private String lieu;
    @SerializedName("id")
    private String id;
    @SerializedName("nbrejoursliv")
    private Integer nbreJoursLiv;
    @SerializedName("nbreirb")
    private Integer nbreIrb;
    @Override
    public final boolean equals(Object other)
      {
          // This also rejects null, because instanceof is false for null.
          if (!(other instanceof AgencyItem))
            {
                return false;
            }
          AgencyItem agencyItem = (AgencyItem)other;
          // Two entries that both lack an id count as equal, and an entry with id "7" equals any
          // other entry with id "7", whatever its lieu or counts.
          return (this.id == null && agencyItem.id == null) || ((this.id != null) && (this.id.equals(agencyItem.id)));
      }
    @Override
    public final int hashCode()
      {
          // Objects.hashCode gives 0 for a null id, which keeps it consistent with equals, where
          // all null ids count as one value.
          return java.util.Objects.hashCode(this.id);
      }
    public final String getArrondissement()
      {
          return this.arrondissement;
      }
    public final String getId()
      {
          return this.id;
      }
    public final String getLieu()
      {
          return this.lieu;
      }
    public final Integer getNbreIrb()
      {
          return this.nbreIrb;
      }
    public final Integer getNbreIrbCmde()
      {
          return this.nbreIrbCmde;
      }
    public final Integer getNbreJoursLiv()
      {
          return this.nbreJoursLiv;
      }
    @Override
    public final String toString()
      {
          // An entry with a null id prints as "" even when lieu is set, and an entry with an id
          // but no lieu returns null.
          return (this.id != null) ? this.lieu : "";
      }
  }
