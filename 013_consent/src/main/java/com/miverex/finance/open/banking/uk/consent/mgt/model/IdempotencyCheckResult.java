package com.miverex.finance.open.banking.uk.consent.mgt.model;

import com.miverex.finance.open.banking.uk.consent.mgt.util.OpenBankingConstants;

/**
 * IdempotencyCheckResult class used to store the resource returned from idempotency check
 * */
public class IdempotencyCheckResult {
    /**
     * Null until set; subclasses add the resource that goes with this outcome.
     */
    OpenBankingConstants.CheckIdempotency isNewResource;

    public OpenBankingConstants.CheckIdempotency getIsNewResource() {
        return isNewResource;
    }

    public void setIsNewResource(OpenBankingConstants.CheckIdempotency isNewResource) {
        this.isNewResource = isNewResource;
    }
}
