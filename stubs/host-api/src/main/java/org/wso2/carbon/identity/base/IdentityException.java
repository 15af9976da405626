package org.wso2.carbon.identity.base;

/**
 * Stand-in for the identity server's base checked exception, with an optional error code.
 */
public class IdentityException extends Exception {

    private String errorCode;

    public IdentityException(String message) {
        super(message);
    }

    public IdentityException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public IdentityException(String message, Throwable cause) {
        super(message, cause);
    }

    public IdentityException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * @return the error code given to the constructor, or null
     */
    public String getErrorCode() {
        return errorCode;
    }
}
