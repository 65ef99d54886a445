/*
 * Holds a manual's id, name and URL. The id has no getter, and IntroductionsAdapter shows only the
 * name.
 */
package com.welvetra.iconnect.bean;

/**
 * 说明书（app/instructionsList 的一项）
 */
public class Introductions {

    private int id;
    private String name;
    private String url;

    public Introductions(int id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
