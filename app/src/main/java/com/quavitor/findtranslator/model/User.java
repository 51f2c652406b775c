/*
 * Holds one user profile for either a translator or a customer: ids, contact data, location codes,
 * personal details, three prices, bank data and certificates. Fields not filled for a given role
 * keep their defaults, null for strings and 0 for numbers, so callers must check them before use.
 * It implements Serializable, so a whole profile, including its Document list, is written out in
 * one piece.
 */
package com.quavitor.findtranslator.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户资料（译员或客户）
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * userid is an int while customerid and translatorid are strings. The three are separate
     * fields, and nothing here keeps them consistent with each other.
     */
    private int userid;
    private String customerid;
    private String translatorid;
    private String avatar;
    private String nickname;
    private String state;
    private String cellphone;
    private String name;
    /**
     * language and industry are strings here, while Order holds its language and industry values
     * as ints, so the two cannot be compared directly.
     */
    private String language;
    private int translatorLevel;
    /**
     * province, city and bank are int codes that default to 0 when never set.
     */
    private int province;
    private int city;
    private String sex;
    private int age;
    private String address;
    /**
     * The three prices are doubles, so values such as 0.1 are not exact and sums of them can show
     * small rounding errors.
     */
    private double writtenPrice;
    private double telephonePrice;
    private double sitePrice;
    private String industry;
    private String idcard;
    private int bank;
    private String bankcode;
    private String experience;
    private String certification;
    /**
     * Starts as an empty ArrayList, so getCertList returns null only after setCertList(null).
     */
    private List<Document> certList = new ArrayList<Document>();

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getCustomerid() {
        return customerid;
    }

    public void setCustomerid(String customerid) {
        this.customerid = customerid;
    }

    public String getTranslatorid() {
        return translatorid;
    }

    public void setTranslatorid(String translatorid) {
        this.translatorid = translatorid;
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

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getTranslatorLevel() {
        return translatorLevel;
    }

    public void setTranslatorLevel(int translatorLevel) {
        this.translatorLevel = translatorLevel;
    }

    public int getProvince() {
        return province;
    }

    public void setProvince(int province) {
        this.province = province;
    }

    public int getCity() {
        return city;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getWrittenPrice() {
        return writtenPrice;
    }

    public void setWrittenPrice(double writtenPrice) {
        this.writtenPrice = writtenPrice;
    }

    public double getTelephonePrice() {
        return telephonePrice;
    }

    public void setTelephonePrice(double telephonePrice) {
        this.telephonePrice = telephonePrice;
    }

    public double getSitePrice() {
        return sitePrice;
    }

    public void setSitePrice(double sitePrice) {
        this.sitePrice = sitePrice;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public int getBank() {
        return bank;
    }

    public void setBank(int bank) {
        this.bank = bank;
    }

    public String getBankcode() {
        return bankcode;
    }

    public void setBankcode(String bankcode) {
        this.bankcode = bankcode;
    }

    public String getExperience() {
        return experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public String getCertification() {
        return certification;
    }

    public void setCertification(String certification) {
        this.certification = certification;
    }

    public List<Document> getCertList() {
        // Returns the live list rather than a copy, so adding to it changes this user.
        return certList;
    }

    public void setCertList(List<Document> certList) {
        // Replaces the list by reference; passing null makes getCertList return null.
        this.certList = certList;
    }
}
