/*
 * Holds one interface text, looked up by code within a language, as a plain bean with no checks.
 */
package com.evrafen.celreport.pojos;

/**
 * A text of the interface, by code and language.
 */
public class Resource {

    private String mCode;
    /**
     * The text shown for this code in mLang.
     */
    private String mDescription;
    private String mLang;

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

    public String getLang() {
        return mLang;
    }

    public void setLang(String lang) {
        this.mLang = lang;
    }
}
