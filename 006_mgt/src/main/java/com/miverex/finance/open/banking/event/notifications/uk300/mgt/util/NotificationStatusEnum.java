package com.miverex.finance.open.banking.event.notifications.uk300.mgt.util;

/**
 * Statuses of a stored notification (PENDING, SENT, FAILED) and results of the callback URL
 * operations (CREATED, OK, REJECTED, NOT_FOUND, NO_CONTENT).
 */
public enum NotificationStatusEnum {
    PENDING, SENT, FAILED, CREATED, OK, REJECTED, NOT_FOUND, NO_CONTENT
}
