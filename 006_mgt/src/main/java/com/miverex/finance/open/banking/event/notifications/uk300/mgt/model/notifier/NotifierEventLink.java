package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.notifier;

/**
 * NotifierEventLink: one resource access path of a NotifierEventSubject.
 */
public class NotifierEventLink {
}
