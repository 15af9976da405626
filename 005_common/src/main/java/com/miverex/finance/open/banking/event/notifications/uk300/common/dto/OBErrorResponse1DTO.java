package com.miverex.finance.open.banking.event.notifications.uk300.common.dto;

import java.util.List;

/**
 * The Open Banking error response. The field names give the JSON names Code, Id, Message and
 * Errors under Gson's UPPER_CAMEL_CASE policy.
 */
public class OBErrorResponse1DTO {

    private String code;
    private String id;
    private String message;
    private List<OBError1DTO> errors;

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrors(List<OBError1DTO> errors) {
        this.errors = errors;
    }
}
