package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.notifier;

/**
 * NotifierEventResourceUpdate: the resource-update event of a NotifierEvent.
 */
public class NotifierEventResourceUpdate {
}
