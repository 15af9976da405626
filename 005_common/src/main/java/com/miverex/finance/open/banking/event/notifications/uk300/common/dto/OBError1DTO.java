package com.miverex.finance.open.banking.event.notifications.uk300.common.dto;

/**
 * One item of the Open Banking error response. The field names give the JSON names ErrorCode,
 * Message, Path and Url under Gson's UPPER_CAMEL_CASE policy.
 */
public class OBError1DTO {

    private String errorCode;
    private String message;
    private String path;
    private String url;

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
