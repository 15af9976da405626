/*
 * Checked exception for event notification errors, built on the identity framework's base
 * exception. Each constructor passes its arguments unchanged to the matching superclass
 * constructor. The four public string constants hold short error-kind names.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.common.exception;

import org.wso2.carbon.identity.base.IdentityException;

/**
 * Event Notification Exception class.
 */
public class EventNotificationException extends IdentityException {

    public static final String BAD_REQUEST = "BadRequest";
    public static final String NOT_FOUND = "NotFound";
    public static final String CONFLICT = "Conflict";
    public static final String FORBIDDEN = "Forbidden";

    public EventNotificationException(String message) {

        super(message);
    }

    /**
     * Keeps an error code beside the message through IdentityException, unlike the message-only
     * constructor.
     */
    public EventNotificationException(String errorCode, String message) {

        super(errorCode, message);
    }

    public EventNotificationException(String message, Throwable e) {

        super(message, e);
    }

    public EventNotificationException(String errorCode, String message, Throwable e) {

        super(errorCode, message, e);
    }
}
