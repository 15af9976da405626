package com.miverex.finance.open.banking.gateway.jws.models.UK300;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Error response of the UK specification (v3): a high-level code and message with the list of
 * errors found.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorDTO {

    private String code;
    private String message;
    private final List<ErrorListItemDTO> error = new ArrayList<>();

    /**
     * @return code, starting with the HTTP status, e.g. "400 BadRequest"
     */
    @JsonProperty("Code")
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @JsonProperty("Message")
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @JsonProperty("Errors")
    public List<ErrorListItemDTO> getError() {
        return error;
    }

    /**
     * @param errorItem error to add
     */
    public void addErrorItem(ErrorListItemDTO errorItem) {
        error.add(errorItem);
    }
}
