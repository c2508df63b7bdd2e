/*
 * Holds one operator notification as a plain bean with no checks of its own.
 */
package com.evrafen.celreport.pojos;

/**
 * A notification from the operator. Type 1 is back office, type 2 is Twitter.
 */
public class Notification {

    private int mId;
    /**
     * The date and time stay as the given text, unparsed.
     */
    private String mDatetime;
    private String mText;
    private boolean mRead;
    /**
     * Any int is accepted; nothing here restricts it to the two types named above.
     */
    private int mType;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getDatetime() {
        return mDatetime;
    }

    public void setDatetime(String datetime) {
        this.mDatetime = datetime;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        this.mRead = read;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }
}
