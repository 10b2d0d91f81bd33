/*
 * Holds one article as read from JSON through Gson, where the @SerializedName keys map the id, two
 * title variants, two comment variants and the link, while category, reference, image, summary and
 * tags are plain public fields. Identity is decided by link alone: equals and hashCode both read
 * only that field, so two articles with the same link count as one in sets and maps whatever their
 * other fields hold.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public final class Article {

    @SerializedName("id")
    private Integer id;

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

    public Category category;
    public String reference;
    public byte[] image;

    public String summary;
    public String tags;
    /**
     * Leaves every field at its Java default, so summary and tags are null here rather than empty.
     */
    public Article() {

    }

    /**
     * Builds an article that has no id yet; image stays null and summary and tags start as empty
     * strings.
     */
    public Article(String reference, Category category, String title, String titleEn, String comment, String commentEn, String link) {
        id = null;
        this.reference = reference;
        this.category = category;
        this.title = title;
        this.titleEn = titleEn;
        this.comment = comment;
        this.commentEn = commentEn;
        this.link = link;
        image = null;
        summary = "";
        tags = "";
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
        if (!(o instanceof Article)) {
            return false;
        } else {
            // True when both links are null or both are equal strings; an article with a null link
            // never equals one whose link is set.
            return ((link == null && ((Article) o).link == null) || (link != null && link.equals(((Article) o).link)));
        }
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(link);
    }
}
