/*
 * Holds one resource-update payload for a notifier event and prints it in a multi-line toString
 * for logging.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.notifier;

/**
 * NotifierEvent
 *
 */
public class NotifierEvent {

    /**
     * Starts as null and stays so until the setter runs, in which case toString prints the literal
     * text null for it.
     */
    private NotifierEventResourceUpdate urnukorgopenbankingeventsresourceUpdate = null;

    public NotifierEventResourceUpdate getUrnukorgopenbankingeventsresourceUpdate() {
        return urnukorgopenbankingeventsresourceUpdate;
    }

    public void setUrnukorgopenbankingeventsresourceUpdate(NotifierEventResourceUpdate urnukorgopenbankingeventsresourceUpdate) {
        this.urnukorgopenbankingeventsresourceUpdate = urnukorgopenbankingeventsresourceUpdate;
    }


    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("class NotifierEvent {\n");

        sb.append("  urnukorgopenbankingeventsresourceUpdate: ").append(urnukorgopenbankingeventsresourceUpdate).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
