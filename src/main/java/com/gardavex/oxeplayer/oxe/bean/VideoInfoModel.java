/*
 * Holds a cast video's title and URL, both set only in the constructor and read through the
 * getters.
 */
package com.gardavex.oxeplayer.oxe.bean;

/**
 * 投屏的视频：标题和地址
 */
public class VideoInfoModel {
    private String title;
    private String url;

    public VideoInfoModel(String title, String url) {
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
