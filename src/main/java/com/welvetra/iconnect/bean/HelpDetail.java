/*
 * Holds one help entry's title and URL. HelpCenterAdapter shows the title and appends cen and t
 * parameters to the URL before opening it.
 */
package com.welvetra.iconnect.bean;

/**
 * 帮助中心分类下的一条：标题和页面地址
 */
public class HelpDetail {

    private String title;
    private String url;

    public HelpDetail(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
