/*
 * Carries the fields shared by every order: a string id, integer type and status codes, and the
 * creation time as a string. Order extends it with the full details.
 */
package com.quavitor.findtranslator.model;

import java.io.Serializable;

/**
 * 订单列表项：编号、类型、状态和创建时间
 */
public class BaseOrder implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private int type;
    private int status;
    /**
     * Kept as the text it was given; no date parsing happens here.
     */
    private String createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
