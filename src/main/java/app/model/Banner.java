/*
 * Holds one banner as read from JSON through Gson, with the id, title, comment and link variants
 * mapped by @SerializedName and label, image and note kept as plain public fields. equals and
 * hashCode read only link, so banners sharing a link are treated as the same one whatever their
 * other fields hold.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public final class Banner {

    @SerializedName("id")
    private Integer id;

    public String label;
    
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

    public String note;
    
    public Banner() {
        
    }

    /**
     * Sets everything from the arguments except id and image, which stay null until set later.
     */
    public Banner(String label, String title, String titleEn, String comment, String commentEn, String link, String note) {
        id = null;
        this.label = label;
        this.title = title;
        this.titleEn = titleEn;
        this.comment = comment;
        this.commentEn = commentEn;
        this.link = link;
        image = null;
        this.note = note;
    }

    public String getComment() {
        return comment;
    }

    public String getCommentEn() {
        return commentEn;
    }

    public Integer getId() {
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

    public void setId(Integer id) {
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
        if (!(o instanceof Banner)) {
            return false;
        } else {
            // Null links on both sides compare equal; a null link never equals a non-null one, and
            // the string comparison is case-sensitive.
            return ((link == null && ((Banner) o).link == null) || (link != null && link.equals(((Banner) o).link)));
        }
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null link, matching equals, which groups all null-link
        // banners together.
        return java.util.Objects.hashCode(link);
    }
}
