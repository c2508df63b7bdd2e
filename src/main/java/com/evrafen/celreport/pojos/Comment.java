/*
 * Holds one comment of a report as a plain bean filled and read by other code; it validates
 * nothing, and every field starts at 0, false or null.
 */
package com.evrafen.celreport.pojos;

/**
 * A comment on a report. An id of 0 means the comment was not sent to the server yet.
 */
public class Comment {

    private int mId;
    /**
     * The id of the report this comment belongs to; nothing here checks that such a report exists.
     */
    private int mReportId;
    private String mText;
    /**
     * The timestamp is kept as the text it was given, with no parsing or format check.
     */
    private String mTimestamp;
    private boolean mOwn;
    private boolean mRead;
    private boolean mNew;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getReportId() {
        return mReportId;
    }

    public void setReportId(int reportId) {
        this.mReportId = reportId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp) {
        this.mTimestamp = timestamp;
    }

    public boolean isOwn() {
        return mOwn;
    }

    public void setOwn(boolean own) {
        this.mOwn = own;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        this.mRead = read;
    }

    public boolean isNew() {
        return mNew;
    }
}
