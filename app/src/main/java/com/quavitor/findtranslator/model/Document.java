/*
 * Names one file, as used in the document lists of Order and User, together with the address it
 * can be downloaded from.
 */
package com.quavitor.findtranslator.model;

import java.io.Serializable;

/**
 * 文档：文件名和下载地址
 */
public class Document implements Serializable {
    /**
     * Version id for Java serialization; it must stay fixed for stored or passed copies to read
     * back.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
