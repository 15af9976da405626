/*
 * Groups the hypertext references returned with a payment request: consent approval, self and
 * confirmation. Each starts null and stays null unless set, so a response can carry any subset of
 * them.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

public class Links {

    private HypertextReference consentApproval = null;
    private HypertextReference self = null;
    private HypertextReference confirmation = null;

    public HypertextReference getConsentApproval() {
        return consentApproval;
    }

    public void setConsentApproval(HypertextReference consentApproval) {
        this.consentApproval = consentApproval;
    }

    public HypertextReference getSelf() {
        return self;
    }

    public void setSelf(HypertextReference self) {
        this.self = self;
    }

    public HypertextReference getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(HypertextReference confirmation) {
        this.confirmation = confirmation;
    }
}
