/*
 * Holds the server's version reply: the current version and its release note, a link, country and
 * agency lists as Category items, media entries as Video items, and the state and msg values. Gson
 * fills each field from its annotated key, and any key absent from the reply leaves that getter
 * returning null. The ssl flag is decoded but has no getter.
 */
package app.decoder;

import app.model.Category;
import app.model.Video;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class AppVersionInfo
  {
    @SerializedName("link")
    private String link;
    @SerializedName("ssl")
    private Boolean ssl;
    /**
     * Both list_pays and list_agences decode into the same Category type.
     */
    @SerializedName("list_pays")
    private List<Category> listPays;
    @SerializedName("release_note")
    private String releaseNote;
    @SerializedName("list_agences")
    private List<Category> listAgences;
    @SerializedName("state")
    private String state;
    @SerializedName("version")
    private String version;
    @SerializedName("msg")
    private String msg;
    @SerializedName("multimedias")
    private List<Video> multimedias;
    public final String getLink()
      {
          return this.link;
      }
    public final List<Category> getListAgences()
      {
          return this.listAgences;
      }
    public final List<Category> getListPays()
      {
          return this.listPays;
      }
    public final String getMsg()
      {
          return this.msg;
      }
    public final List<Video> getMultimedias()
      {
          return this.multimedias;
      }
    public final String getReleaseNote()
      {
          return this.releaseNote;
      }
    public final String getState()
      {
          return this.state;
      }
    public final String getVersion()
      {
          return this.version;
      }
  }
