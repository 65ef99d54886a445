/*
 * Holds one notice's id, title, content, creation time string, publisher name and optional image
 * URL, all fixed at construction. Serializable lets it go into an intent extra, and toString
 * prints every field.
 */
package com.welvetra.iconnect.bean;

import java.io.Serializable;

/**
 * 公告（app/listNotice 的一项）
 */
public class NoticeItem implements Serializable {

    private int id;
    private String title;
    private String content;
    /**
     * Kept as the server's string and shown unformatted by NoticeAdapter.
     */
    private String createTime;
    private String createAdminName;
    /**
     * May be null or empty; NoticeAdapter treats both as no image.
     */
    private String imageUrl;

    public NoticeItem(int id, String title, String content, String createTime, String createAdminName, String imageUrl) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.createTime = createTime;
        this.createAdminName = createAdminName;
        this.imageUrl = imageUrl;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getCreateAdminName() {
        return createAdminName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and a null one prints as the word null, as
        // in imageUrl='null'.
        return "NoticeItem{id=" + id + ", title='" + title + "', content='" + content + "', createTime='" + createTime
                + "', createAdminName='" + createAdminName + "', imageUrl='" + imageUrl + "'}";
    }
}
