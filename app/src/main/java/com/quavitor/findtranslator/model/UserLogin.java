/*
 * Holds one logged-in user's session as a plain mutable bean: the back-end token, the chat token,
 * identity and profile fields, account numbers and three version counters. Fields keep Java's
 * defaults (null or 0) until a setter fills them. Nothing here checks, converts or copies values.
 * Ui.token and Ui.connect read getToken and getTokenRongcloud right after login.
 */
package com.quavitor.findtranslator.model;

/**
 * 登录用户的会话信息
 */
public class UserLogin {
    /**
     * Session token issued by the back end at login; Ui.token hands it to Ui.call, which sends it
     * as the first parameter of every back-end call.
     */
    private String token;
    private int userid;
    /**
     * Held as a String while userid is an int; the field, getter and setter all use the spelling
     * cusomterid.
     */
    private String cusomterid;
    private String translatorid;
    private String nickname;
    private String translatorLevel;
    /**
     * Plain ints; this class applies no unit, scale or range to priceFix or balance.
     */
    private int priceFix;
    private int balance;
    private String avatar;
    private int age;
    private int sex;
    private int status;
    /**
     * cityVersion, langVersion and industryVersion are only stored here; no comparison happens in
     * this class.
     */
    private int cityVersion;
    private int langVersion;
    private int industryVersion;
    /**
     * Chat token that Ui.connect passes unchanged to RongIM.connect.
     */
    private String tokenRongcloud;
    private String cellphone;
    private String caller;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getCusomterid() {
        return cusomterid;
    }

    public void setCusomterid(String cusomterid) {
        this.cusomterid = cusomterid;
    }

    public void setTranslatorid(String translatorid) {
        this.translatorid = translatorid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setTranslatorLevel(String translatorLevel) {
        this.translatorLevel = translatorLevel;
    }

    public int getPriceFix() {
        return priceFix;
    }

    public void setPriceFix(int priceFix) {
        this.priceFix = priceFix;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCityVersion(int cityVersion) {
        this.cityVersion = cityVersion;
    }

    public void setLangVersion(int langVersion) {
        this.langVersion = langVersion;
    }

    public void setIndustryVersion(int industryVersion) {
        this.industryVersion = industryVersion;
    }

    public String getTokenRongcloud() {
        return tokenRongcloud;
    }

    public void setTokenRongcloud(String tokenRongcloud) {
        this.tokenRongcloud = tokenRongcloud;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }
}
