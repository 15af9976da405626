package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.callback;

/**
 * Links section of a callback URL response.
 */
public class Links {

    private String self;


    public void setSelf(String self) {
        this.self = self;
    }
}
