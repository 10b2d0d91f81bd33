/*
 * Holds a video read from JSON through Gson; its id is a String, mapped with the titles, comments
 * and link by @SerializedName keys, and image is a plain public field. equals and hashCode use
 * link only, so two videos with different ids but the same link are equal.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public final class Video {

    @SerializedName("id")
    private String id;

    @SerializedName("titre")
    private String title;

    @SerializedName("titreen")
    private String titleEn;

    @SerializedName("comentaire")
    private String comment;

    @SerializedName("comentaireen")
    private String commentEn;

    @SerializedName("lien")
    private String link;

    public byte[] image;

    public Video() {

    }

    /**
     * Sets every field from the arguments except image, which starts null.
     */
    public Video(String id, String title, String titleEn, String comment, String commentEn, String link) {
        this.id = id;
        this.title = title;
        this.titleEn = titleEn;
        this.comment = comment;
        this.commentEn = commentEn;
        this.link = link;
        image = null;
    }

    public String getComment() {
        return comment;
    }

    public String getCommentEn() {
        return commentEn;
    }

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCommentEn(String commentEn) {
        this.commentEn = commentEn;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Video)) {
            return false;
        } else {
            // Both links null counts as equal; otherwise the receiver's link must be non-null and
            // equal to the other's.
            return ((link == null && ((Video) o).link == null) || (link != null && link.equals(((Video) o).link)));
        }
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null link, consistent with equals treating all null-link videos alike.
        return java.util.Objects.hashCode(link);
    }
}
