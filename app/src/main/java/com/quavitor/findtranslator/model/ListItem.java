/*
 * Holds one row of a list screen: an int id, a label and content, an optional Bitmap, a detail
 * flag and a URL. Unlike the other models it is not Serializable and carries a Bitmap, so it
 * cannot be passed through an Intent as a Serializable extra.
 */
package com.quavitor.findtranslator.model;

import android.graphics.Bitmap;

/**
 * 列表行：图标或资料编号、标签、内容等
 */
public class ListItem {
    private int id;
    private String label;
    private String content;
    /**
     * Held by reference, so the bitmap stays in memory for as long as the row is reachable.
     */
    private Bitmap bitmap;
    /**
     * A plain flag that defaults to false; nothing in this class acts on it.
     */
    private boolean detail;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
