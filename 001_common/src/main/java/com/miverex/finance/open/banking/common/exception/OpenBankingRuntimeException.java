/*
 * Unchecked exception with an optional error code next to its message and cause. The static error
 * factories build instances and return them for the caller to throw; the generic ones create a
 * given subclass through reflection. When reflection fails, the factory throws an instance of this
 * class instead of returning, so the failure appears where the caller would have thrown.
 */
package com.miverex.finance.open.banking.common.exception;

import java.lang.reflect.InvocationTargetException;

/**
 * Used to throw runtime exceptions occurring in various modules.
 */
public class OpenBankingRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -5686395831712095972L;
    /**
     * Null by default. It is set only by the code-taking constructors or setErrorCode, and read
     * back through getErrorCode.
     */
    private String errorCode = null;

    /**
     * The public constructors are this one and the five-argument one. None takes a cause alone, so
     * wrapping a cause goes through error(message, cause).
     */
    public OpenBankingRuntimeException(String message) {

        super(message);
    }

    /**
     * getConstructor cannot see private constructors, so the reflective factories need subclasses
     * to declare public ones.
     */
    private OpenBankingRuntimeException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    private OpenBankingRuntimeException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    private OpenBankingRuntimeException(String errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public OpenBankingRuntimeException(String errorCode, String message, Throwable cause, boolean enableSuppression,
                                       boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.errorCode = errorCode;
    }

    public static OpenBankingRuntimeException error(String message) {
        return new OpenBankingRuntimeException(message);
    }

    public static OpenBankingRuntimeException error(String errorCode, String message) {
        return new OpenBankingRuntimeException(errorCode, message);
    }

    public static OpenBankingRuntimeException error(String message, Throwable cause) {
        // A null code is passed so the private three-argument constructor can attach the cause.
        return new OpenBankingRuntimeException(null, message, cause);
    }

    public static OpenBankingRuntimeException error(String errorCode, String message, Throwable cause) {
        return new OpenBankingRuntimeException(errorCode, message, cause);
    }

    /**
     * Requires a public constructor that takes exactly one String. A missing one raises
     * NoSuchMethodException and one that throws raises InvocationTargetException; both are turned
     * into an instance of this class thrown here.
     */
    public static <T extends OpenBankingRuntimeException> T error(Class<T> exceptionClass, String message) {
        T exception = null;

        try {
            exception = exceptionClass.getConstructor(String.class).newInstance(message);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            // Only the reflection exception's message is kept; it is not attached as the cause.
            throw new OpenBankingRuntimeException("Invalid Exception Type, " + e.getMessage());
        }

        return exception;
    }

    public static <T extends OpenBankingRuntimeException> T error(Class<T> exceptionClass, String errorCode, String message) {
        T exception = null;

        try {
            // The arguments go by position, so the target constructor's first String must be the
            // code and its second the message.
            exception = exceptionClass.getConstructor(String.class, String.class).newInstance(errorCode, message);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            throw new OpenBankingRuntimeException("Invalid Exception Type, " + e.getMessage());
        }

        return exception;
    }

    public static <T extends OpenBankingRuntimeException> T error(Class<T> exceptionClass, String message,
                                                                 Throwable cause) {
        T exception = null;

        try {
            exception = exceptionClass.getConstructor(String.class, Throwable.class).newInstance(message, cause);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            throw new OpenBankingRuntimeException("Invalid Exception Type, " + e.getMessage());
        }

        return exception;
    }

    public static <T extends OpenBankingRuntimeException> T error(Class<T> exceptionClass, String errorCode,
                                                                 String message, Throwable cause) {
        T exception = null;

        try {
            // Needs a public (String, String, Throwable) constructor in code, message, cause
            // order.
            exception = exceptionClass.getConstructor(String.class, String.class, Throwable.class).newInstance
                    (errorCode, message, cause);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            throw new OpenBankingRuntimeException("Invalid Exception Type, " + e.getMessage());
        }

        return exception;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
