/*
 * Carries a web-service error as a checked exception and keeps the server's code apart from its
 * text, so callers can log or branch on the code alone.
 */
package com.evrafen.celreport.exceptions;

/**
 * An error answered by the web service as {"error": {"code": ..., "description": ...}}. The code
 * is the server's error code, for example "ERR_024", and the description its text for the user.
 */
public class ErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String mCode;
    private final String mDescription;

    public ErrorException(String code, String description) {
        // The message joins both parts, so code "ERR_024" with description "No access" reads
        // "ERR_024: No access".
        super(code + ": " + description);
        this.mCode = code;
        this.mDescription = description;
    }

    public String getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
