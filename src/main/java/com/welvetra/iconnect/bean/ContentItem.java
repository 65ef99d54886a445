/*
 * Holds one content entry: a title, an image, a page URL, a description, counts, flags and an
 * optional video URL. The ten-argument constructor delegates to the nine-argument one and then
 * sets videoUrl. Items built without it therefore have a null video URL. Only the title, image,
 * URL, description and video URL have getters.
 */
package com.welvetra.iconnect.bean;

/**
 * 内容（文章或视频）
 */
public class ContentItem {

    private String title;
    private String imageUrl;
    private String url;
    private String description;
    private int commentNum;
    private int favouriteNum;
    private int reviewNum;
    private boolean hasCollect;
    private boolean hasFavourite;
    /**
     * Is null unless the ten-argument constructor was used.
     */
    private String videoUrl;

    public ContentItem(String title, String imageUrl, String url, String description, int commentNum,
                       int favouriteNum, int reviewNum, boolean hasCollect, boolean hasFavourite) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.url = url;
        this.description = description;
        this.commentNum = commentNum;
        this.favouriteNum = favouriteNum;
        this.reviewNum = reviewNum;
        this.hasCollect = hasCollect;
        this.hasFavourite = hasFavourite;
    }

    public ContentItem(String title, String imageUrl, String url, String description, int commentNum,
                       int favouriteNum, int reviewNum, boolean hasCollect, boolean hasFavourite, String videoUrl) {
        // Delegating keeps the nine shared fields assigned in one place.
        this(title, imageUrl, url, description, commentNum, favouriteNum, reviewNum, hasCollect, hasFavourite);
        this.videoUrl = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
