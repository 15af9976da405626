package com.miverex.finance.open.banking.uk.consent.mgt.model;

/**
 * Links section of a consent response.
 */
public class Links {

    private String self;

    public String getSelf() {
        return self;
    }

    public void setSelf(String self) {
        this.self = self;
    }
}
