/*
 * Reports whether an account consent operation succeeded. The package-private flag defaults to
 * false until it is set.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.model;

public class AccountConsentResponse {
    boolean successful;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
}
