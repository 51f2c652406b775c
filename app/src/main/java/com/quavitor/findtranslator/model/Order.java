/*
 * Extends BaseOrder with the details of one order: source and target language codes, the two party
 * ids, pricing, deadline, industry and purpose codes, the attached source and translated
 * documents, and the customer's rating. Instances are Serializable, so every field type has to
 * stay serializable, including the Document lists.
 */
package com.quavitor.findtranslator.model;

import java.util.List;

/**
 * 订单详情
 */
public class Order extends BaseOrder {
    /**
     * A separate version id from BaseOrder's, because Java serialization versions each class in
     * the hierarchy on its own.
     */
    private static final long serialVersionUID = 1L;

    private int srcLang;
    private int desLang;
    private String translatorid;
    private String customerid;
    /**
     * price, number and totalPrice are independent fields. Nothing here computes totalPrice from
     * price times number, so changing one never updates the others. For example, setting price to
     * 2.5 and number to 4 still leaves totalPrice at 0 until it is set.
     */
    private double price;
    private double number;
    private double totalPrice;
    private int translatorLevel;
    /**
     * Kept as text; no date parsing or check against createTime happens here.
     */
    private String deadline;
    private int industry;
    private int purpose;
    private String remark;
    private int isComplaint;
    /**
     * Both lists are stored by reference and start as null, unlike User.certList, which starts
     * empty; callers must check for null before iterating.
     */
    private List<Document> srcDoc;
    private List<Document> desDoc;
    /**
     * The rating fields default to 0 until they are set, so 0 cannot be told apart from an order
     * that was never rated.
     */
    private int starLevel;
    private int translationQuality;
    private int serviceAttitude;
    private int timely;
    private String evaluation;

    public int getSrcLang() {
        return srcLang;
    }

    public void setSrcLang(int srcLang) {
        this.srcLang = srcLang;
    }

    public int getDesLang() {
        return desLang;
    }

    public void setDesLang(int desLang) {
        this.desLang = desLang;
    }

    public String getTranslatorid() {
        return translatorid;
    }

    public void setTranslatorid(String translatorid) {
        this.translatorid = translatorid;
    }

    public String getCustomerid() {
        return customerid;
    }

    public void setCustomerid(String customerid) {
        this.customerid = customerid;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getNumber() {
        return number;
    }

    public void setNumber(double number) {
        this.number = number;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public int getTranslatorLevel() {
        return translatorLevel;
    }

    public void setTranslatorLevel(int translatorLevel) {
        this.translatorLevel = translatorLevel;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public int getIndustry() {
        return industry;
    }

    public void setIndustry(int industry) {
        this.industry = industry;
    }

    public int getPurpose() {
        return purpose;
    }

    public void setPurpose(int purpose) {
        this.purpose = purpose;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setIsComplaint(int isComplaint) {
        this.isComplaint = isComplaint;
    }

    public List<Document> getSrcDoc() {
        return srcDoc;
    }

    /**
     * For an order to serialize, the list given here must itself be serializable, as an ArrayList
     * is.
     */
    public void setSrcDoc(List<Document> srcDoc) {
        this.srcDoc = srcDoc;
    }

    public List<Document> getDesDoc() {
        return desDoc;
    }

    public void setDesDoc(List<Document> desDoc) {
        this.desDoc = desDoc;
    }

    public int getStarLevel() {
        return starLevel;
    }

    public void setStarLevel(int starLevel) {
        this.starLevel = starLevel;
    }

    public int getTranslationQuality() {
        return translationQuality;
    }

    public void setTranslationQuality(int translationQuality) {
        this.translationQuality = translationQuality;
    }

    public int getServiceAttitude() {
        return serviceAttitude;
    }

    public void setServiceAttitude(int serviceAttitude) {
        this.serviceAttitude = serviceAttitude;
    }

    public int getTimely() {
        return timely;
    }

    public void setTimely(int timely) {
        this.timely = timely;
    }

    public String getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }
}
