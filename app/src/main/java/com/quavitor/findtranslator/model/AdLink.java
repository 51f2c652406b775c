/*
 * Holds one banner ad: its id, a description, the image path shown in the carousel and the URL
 * opened on tap.
 */
package com.quavitor.findtranslator.model;

/**
 * 广告位：轮播图片及其链接
 */
public class AdLink {
    private int id;
    private String description;
    private String imagePath;
    private String url;

    public void setId(int id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * ImagePagerAdapter passes this path to ImageLoader to fill the page.
     */
    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * May be null or empty, in which case ImagePagerAdapter ignores taps on the ad.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
