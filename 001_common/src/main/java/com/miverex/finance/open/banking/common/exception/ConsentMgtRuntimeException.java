/*
 * Unchecked exception that can carry an error code as well as a message and cause. Instances come
 * from the public constructors or from the static error factories, which return the exception
 * rather than throw it, so callers write throw error(...). The generic factories create a chosen
 * subclass by reflection. If reflection fails, the factory throws an instance of this class
 * itself, so the failure shows up where the intended error would have been thrown.
 */
package com.miverex.finance.open.banking.common.exception;

import java.lang.reflect.InvocationTargetException;

/**
 * Used to throw runtime exceptions occurring in the Consent Mgt module.
 */
public class ConsentMgtRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -5686395831712095972L;
    /**
     * Null unless a code-taking constructor or setErrorCode sets it, so getErrorCode may return
     * null.
     */
    private String errorCode = null;

    public ConsentMgtRuntimeException(String message) {

        super(message);
    }

    public ConsentMgtRuntimeException(Throwable cause) {

        super(cause);
    }

    /**
     * Private, so callers get instances that carry a code through the error factories. The
     * reflective factories cannot reach it, because getConstructor sees only public constructors.
     */
    private ConsentMgtRuntimeException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    private ConsentMgtRuntimeException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    private ConsentMgtRuntimeException(String errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * The only public constructor that takes a code. enableSuppression and writableStackTrace go
     * straight to RuntimeException, where passing false for writableStackTrace skips filling in
     * the stack trace.
     */
    public ConsentMgtRuntimeException(String errorCode, String message, Throwable cause, boolean enableSuppression,
                                      boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.errorCode = errorCode;
    }

    public static ConsentMgtRuntimeException error(String message) {
        return new ConsentMgtRuntimeException(message);
    }

    public static ConsentMgtRuntimeException error(String errorCode, String message) {
        return new ConsentMgtRuntimeException(errorCode, message);
    }

    public static ConsentMgtRuntimeException error(String message, Throwable cause) {
        // A null code is passed so the private three-argument constructor can attach the cause.
        return new ConsentMgtRuntimeException(null, message, cause);
    }

    public static ConsentMgtRuntimeException error(String errorCode, String message, Throwable cause) {
        return new ConsentMgtRuntimeException(errorCode, message, cause);
    }

    /**
     * Looks up a public constructor of exceptionClass that takes exactly one String. For example,
     * a subclass with only a (String, String) constructor fails with NoSuchMethodException, which
     * is rethrown as a plain instance of this class.
     */
    public static <T extends ConsentMgtRuntimeException> T error(Class<T> exceptionClass, String message) {
        T exception = null;

        try {
            exception = exceptionClass.getConstructor(String.class).newInstance(message);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            // Only the reflection exception's message text is kept; it is not attached as the
            // cause.
            throw new ConsentMgtRuntimeException("Invalid Exception Type, " + e.getMessage());
        }

        return exception;
    }

    /**
     * The arguments are passed by position, so the target needs a public constructor whose first
     * String is the code and whose second is the message.
     */
    public static <T extends ConsentMgtRuntimeException> T error(Class<T> exceptionClass, String errorCode, String message) {
        T exception = null;

        try {
            exception = exceptionClass.getConstructor(String.class, String.class).newInstance(errorCode, message);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            throw new ConsentMgtRuntimeException("Invalid Exception Type, " + e.getMessage());
        }

        return exception;
    }

    public static <T extends ConsentMgtRuntimeException> T error(Class<T> exceptionClass, String message,
                                                                 Throwable cause) {
        T exception = null;

        try {
            exception = exceptionClass.getConstructor(String.class, Throwable.class).newInstance(message, cause);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            throw new ConsentMgtRuntimeException("Invalid Exception Type, " + e.getMessage());
        }

        return exception;
    }

    public static <T extends ConsentMgtRuntimeException> T error(Class<T> exceptionClass, String errorCode,
                                                                 String message, Throwable cause) {
        T exception = null;

        try {
            // Needs a public (String, String, Throwable) constructor that takes code, message and
            // cause in that order.
            exception = exceptionClass.getConstructor(String.class, String.class, Throwable.class).newInstance
                    (errorCode, message, cause);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            throw new ConsentMgtRuntimeException("Invalid Exception Type, " + e.getMessage());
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
