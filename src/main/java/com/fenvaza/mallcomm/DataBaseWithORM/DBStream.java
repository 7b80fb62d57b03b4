/*
 * Plain holder for one stream item's id, title, description, publication date, thumbnail and image
 * url; it must be Serializable because ListItem, which wraps it, travels inside an Intent extra.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import java.io.Serializable;

/** One item of a category's stream: an RSS item, or one kept on the device. */
public class DBStream implements Serializable {

    private int id;
    private String title;
    private String description;
    private String pubDate;
    private String thumbnail;
    private String imageUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Looks only at thumbnail, not at imageUrl, so an item with an imageUrl but an empty or null
     * thumbnail answers false.
     */
    public boolean hasImage() {
        return thumbnail != null && !thumbnail.isEmpty();
    }
}
