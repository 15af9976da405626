package com.miverex.finance.open.banking.gateway.jws.models.UK300;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One error of a UK specification (v3) error response: its code and message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorListItemDTO {

    private String errorCode;
    private String message;

    /**
     * @param errorCode low-level error code, e.g. UK.OBIE.Signature.Invalid
     * @return this error
     */
    public ErrorListItemDTO code(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    @JsonProperty("ErrorCode")
    public String getErrorCode() {
        return errorCode;
    }

    @JsonProperty("Message")
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
