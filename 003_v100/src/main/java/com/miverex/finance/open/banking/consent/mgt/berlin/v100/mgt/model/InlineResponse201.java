package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;

/**
 * Carries only a status and a PSU message. Both stay null until set.
 */
public class InlineResponse201 {

    private ConsentStatusEnum transactionStatus = null;
    /**
     * Text to be displayed to the PSU
     */
    private String psuMessage = null;

    /**
     * @param status Consent status
     */
    public void setTransactionStatus(ConsentStatusEnum status) {

        // Takes a ConsentStatusEnum, the same type AccountResource uses for consent status.
        this.transactionStatus = status;
    }

    /**
     * @param message PSU message
     */
    public void setPSUMessage(String message) {

        this.psuMessage = message;
    }

    /**
     * @return Consent status
     */
    public ConsentStatusEnum getTransactionStatus() {

        return transactionStatus;
    }

    /**
     * @return PSU message
     */
    public String getPSUMessage() {

        return psuMessage;
    }
}
