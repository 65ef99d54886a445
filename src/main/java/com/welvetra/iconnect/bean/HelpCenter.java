/*
 * Holds a help category's name, its detail list, and a status that HelpCenterAdapter reads to hide
 * the toggle, expand the row or collapse it.
 */
package com.welvetra.iconnect.bean;

import java.util.List;

/**
 * 帮助中心的一个分类：status 0 = 没有条目，1 = 展开，2 = 收起
 */
public class HelpCenter {

    private String name;
    private int status;
    private List<HelpDetail> list;

    public HelpCenter(String name, int status, List<HelpDetail> list) {
        this.name = name;
        this.status = status;
        // The list is stored as given. HelpCenterAdapter iterates it whenever status is 1, so it
        // must not be null in that state.
        this.list = list;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status is the only mutable field; details are listed only while it is 1.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public List<HelpDetail> getList() {
        return list;
    }
}
