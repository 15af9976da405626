/*
 * Mutable holder of four String parts of an error, each with a plain getter and setter. Nothing is
 * validated or defaulted, so any part not set stays null.
 */
package com.miverex.finance.open.banking.uk.consent.validation.model;

/**
 * Error of a failed validation, as sent back to the TPP.
 */
public class ErrorData {

    private String code;
    private String message;
    private String path;
    private String url;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Stores the URL as given, with no check on its format.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
