/*
 * Holds a category read from JSON, keyed by id for equality and hashing, with two name fields and
 * an idkey field. toString picks which name to show from the static language value in
 * MainActivity.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import mit2.mit2canalp.MainActivity;

public final class Category {

    @SerializedName("id")
    private Integer id;

    @SerializedName("nom")
    private String nomFr;

    @SerializedName("name")
    private String name;

    @SerializedName("idkey")
    private Integer idKey;

    public Category() {
    }

    public Category(Integer id) {
        this.id = id;

    }

    public Category(Integer id, String nomFr) {
        this.id = id;
        this.nomFr = nomFr;
    }

    public Integer getId() {
        return id;
    }

    public Integer getIdKey() {
        return idKey;
    }

    public String getName() {
        return name;
    }

    public String getNomFr() {
        return nomFr;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNomFr(String nomFr) {
        this.nomFr = nomFr;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Category)) {
            return false;
        } else {
            return ((id == null && ((Category) o).id == null) || (id != null && id.equals(((Category) o).id)));
        }
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // When the language is "fr" the nomFr value is returned even if it is null or empty.
        if (MainActivity.language.equals("fr"))
            return nomFr;

        // For any other language, name wins when non-empty; for example name "" and nomFr "X"
        // yields "X".
        if (name == null || name.isEmpty())
            return nomFr;
        else
            return name;
    }
}
