package com.miverex.finance.open.banking.event.notifications.uk300.common.exception;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Event Notification RuntimeException Class.
 */
public class EventNotificationRuntimeException extends RuntimeException {

    /**
     * ID for serialization
     */
    private static final long serialVersionUID = -5686395831712095972L;
    /**
     * Error Code of the Exception.
     */
    private String errorCode = null;

    /**
     * Creates an EventNotificationRuntimeException with the given message.
     *
     * @param message the exception message
     */
    public EventNotificationRuntimeException(String message) {

        super(message);
    }

    /**
     * Creates an EventNotificationRuntimeException with the given nested error.
     *
     * @param cause the nested exception
     */
    public EventNotificationRuntimeException(Throwable cause) {

        super(cause);
    }

    /**
     * Creates an EventNotificationRuntimeException with the given error code and message.
     *
     * @param errorCode the error code
     * @param message   the message to embed inside the exception
     */
    private EventNotificationRuntimeException(String errorCode, String message) {

        // Private, so the reflective error(Class, ...) factories can never reach this signature
        // through getConstructor, which sees only public constructors.
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Creates an EventNotificationRuntimeException with the given message and error cause.
     *
     * @param errorCode the error code of the exception
     * @param message   the descriptive error message that explains what has gone wrong
     * @param cause     the error or exception that occurred to trigger this error
     */
    private EventNotificationRuntimeException(String errorCode, String message, Throwable cause) {

        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Cause-only variant with a code. The message comes from the cause, as the
     * Throwable(Throwable) constructor does.
     */
    private EventNotificationRuntimeException(String errorCode, Throwable cause) {

        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Full constructor of EventNotificationRuntimeException.
     *
     * @param errorCode            Error Code
     * @param message              Error Message
     * @param cause                The nested {@link Throwable}
     * @param enableSuppression    {@code true} if enabled, {@code false} otherwise
     * @param writableStackTrace   {@code true} if a stack trace should be written, {@code false} otherwise
     */
    public EventNotificationRuntimeException(String errorCode, String message, Throwable cause,
                                             boolean enableSuppression, boolean writableStackTrace) {

        // Lets callers turn off suppression or stack trace capture, for example to make exceptions
        // cheaper to build when no trace is needed.
        super(message, cause, enableSuppression, writableStackTrace);
        this.errorCode = errorCode;
    }

    /**
     * Creates an EventNotificationRuntimeException with the given message.
     *
     * @param message the description of the error that occurred.
     * @return EventNotificationRuntimeException instance
     */
    public static EventNotificationRuntimeException error(String message) {

        return new EventNotificationRuntimeException(message);
    }

    /**
     * Creates an EventNotificationRuntimeException with the error code and message.
     *
     * @param errorCode error code
     * @param message   error message
     * @return EventNotificationRuntimeException instance
     */
    public static EventNotificationRuntimeException error(String errorCode, String message) {

        return new EventNotificationRuntimeException(errorCode, message);
    }

    /**
     * Creates an EventNotificationRuntimeException with the message and the nested error.
     *
     * @param message the description of the error that occurred.
     * @param cause   the nested exception
     * @return EventNotificationRuntimeException instance
     */
    public static EventNotificationRuntimeException error(String message, Throwable cause) {

        // The error code is passed as null explicitly, so getErrorCode returns null for exceptions
        // built here.
        return new EventNotificationRuntimeException(null, message, cause);
    }

    /**
     * Creates an EventNotificationRuntimeException with the given message and error cause.
     *
     * @param errorCode Error Code
     * @param message   the descriptive error message that explains what has gone wrong
     * @param cause     the error or exception that occurred to trigger this error
     * @return EventNotificationRuntimeException instance
     */
    public static EventNotificationRuntimeException error(String errorCode, String message, Throwable cause) {

        return new EventNotificationRuntimeException(errorCode, message, cause);
    }

    /**
     * Creates an EventNotificationRuntimeException with the given exception class and message.
     *
     * @param exceptionClass The class of Exception unto which the ErrorCode has to be instantiated
     * @param message        the description of the error that occurred.
     * @param <T>            the exception type that needs to be instantiated to throw
     * @return EventNotificationRuntimeException instance
     */
    public static <T extends EventNotificationRuntimeException> T error(Class<T> exceptionClass, String message) {

        // Null only until the reflective call succeeds. On any failure the method throws instead
        // of returning.
        T exception = null;

        try {
            // exceptionClass must declare a public (String) constructor. getConstructor ignores
            // non-public ones.
            Constructor<T> con = exceptionClass.getConstructor(String.class);
            exception = con.newInstance(message);

        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {

            // Reflection failures, including an exception thrown inside the target constructor,
            // are thrown here as a plain EventNotificationRuntimeException. The exception is
            // thrown, not returned, so the caller never receives an instance of the requested
            // type.
            throw new EventNotificationRuntimeException("Invalid Exception Type, " + e.getMessage());
        }
        return exception;
    }

    /**
     * Creates an EventNotificationRuntimeException with the error code and message.
     *
     * @param exceptionClass The class of Exception unto which the ErrorCode has to be instantiated
     * @param errorCode      error code
     * @param message        error message
     * @param <T>            the exception type that needs to be instantiated to throw
     * @return EventNotificationRuntimeException instance
     */
    public static <T extends EventNotificationRuntimeException> T error(Class<T> exceptionClass, String errorCode,
                                                                        String message) {

        T exception = null;

        try {
            // Needs a public (String, String) constructor taking errorCode then message, in that
            // order.
            Constructor<T> con = exceptionClass.getConstructor(String.class,
                    String.class);
            exception = con.newInstance(errorCode, message);

        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {

            throw new EventNotificationRuntimeException("Invalid Exception Type, " + e.getMessage());
        }
        return exception;
    }

    /**
     * Creates an EventNotificationRuntimeException with the given exception class and message, error cause.
     *
     * @param exceptionClass The class of Exception unto which the ErrorCode has to be instantiated
     * @param message        the description of the error that occurred.
     * @param cause          the nested exception
     * @param <T>            the exception type that needs to be instantiated to throw
     * @return EventNotificationRuntimeException instance
     */
    public static <T extends EventNotificationRuntimeException> T error(Class<T> exceptionClass, String message,
                                                                        Throwable cause) {

        T exception = null;

        try {
            // Needs a public (String, Throwable) constructor taking message then cause.
            Constructor<T> con = exceptionClass.getConstructor(String.class,
                    Throwable.class);
            exception = con.newInstance(message, cause);

        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {

            throw new EventNotificationRuntimeException("Invalid Exception Type, " + e.getMessage());
        }
        return exception;
    }

    /**
     * Creates an EventNotificationRuntimeException with the error code, message and error cause.
     *
     * @param exceptionClass The class of Exception unto which the ErrorCode has to be instantiated
     * @param errorCode      error code
     * @param message        error message
     * @param cause          the nested exception
     * @param <T>            the exception type that needs to be instantiated to throw
     * @return EventNotificationRuntimeException instance
     */
    public static <T extends EventNotificationRuntimeException> T error(Class<T> exceptionClass, String errorCode,
                                                                        String message, Throwable cause) {

        T exception = null;

        try {
            // Needs a public (String, String, Throwable) constructor taking errorCode, message,
            // cause.
            Constructor<T> con = exceptionClass.getConstructor(String.class, String.class,
                    Throwable.class);
            exception = con.newInstance(errorCode, message, cause);

        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {

            throw new EventNotificationRuntimeException("Invalid Exception Type, " + e.getMessage());
        }
        return exception;
    }

    /**
     * Returns the error code of the exception.
     *
     * @return errorCode
     */
    public String getErrorCode() {

        return this.errorCode;
    }

    /**
     * The error code stays mutable after construction, so a thrown instance can be relabelled by
     * whoever catches it.
     */
    public void setErrorCode(String errorCode) {

        this.errorCode = errorCode;
    }


}
