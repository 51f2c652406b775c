/*
 * Describes one entry in a file list: a title, an info string and an image value, all
 * serializable.
 */
package com.quavitor.findtranslator.model;

import java.io.Serializable;

/**
 * 文件浏览中的一项：标题、路径和图标
 */
public class FileNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String info;
    /**
     * Stored as a plain int; no resource lookup or check happens in this class.
     */
    private int image;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }
}
