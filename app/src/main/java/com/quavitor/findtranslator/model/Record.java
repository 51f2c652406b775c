/*
 * Holds one call record: the customer's id, avatar and nickname, two phone numbers, a status code,
 * the start time, the duration, the related order id and the path of the recorded audio. It
 * implements Serializable.
 */
package com.quavitor.findtranslator.model;

import java.io.Serializable;

/**
 * 通话记录
 */
public class Record implements Serializable {
    private static final long serialVersionUID = 1L;

    private String customerid;
    private String avatar;
    private String nickname;
    private String cellphone;
    private String called;
    /**
     * Defaults to 0 when never set.
     */
    private int status;
    /**
     * Kept as text; nothing here parses it.
     */
    private String startTime;
    /**
     * A plain int whose unit is not fixed in this class.
     */
    private int duration;
    private String orderid;
    /**
     * A path string taken as given; nothing here checks that the file exists.
     */
    private String audiopath;

    public String getCustomerid() {
        return customerid;
    }

    public void setCustomerid(String customerid) {
        this.customerid = customerid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public void setCalled(String called) {
        this.called = called;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getAudiopath() {
        return audiopath;
    }

    public void setAudiopath(String audiopath) {
        this.audiopath = audiopath;
    }
}
