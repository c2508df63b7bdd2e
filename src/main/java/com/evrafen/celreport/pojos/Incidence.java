/*
 * Holds one report type in one language as a plain bean, so the same code can appear once per
 * language with its own description and icon; nothing here checks the language.
 */
package com.evrafen.celreport.pojos;

/**
 * A report type in one language. The type is "D", "L", "O" or "T".
 */
public class Incidence {

    private String mCode;
    private String mDescription;
    private String mIcon;
    private String mLang;
    private int mOrder;
    /**
     * Any string is accepted; the four letters named above are not enforced by the setter.
     */
    private String mType;

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public String getLang() {
        return mLang;
    }

    public void setLang(String lang) {
        this.mLang = lang;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }
}
