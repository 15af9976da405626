/*
 * Value object for a funds-confirmation request body, holding the debtor account and an expiry
 * date-time as text. equals, hashCode and toString each cover both fields, so equal instances hash
 * alike.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.model;

import java.util.Objects;

public class FundsConfirmationData {

    private DebtorAccount debtorAccount;
    /**
     * Compared as text by equals, so the same instant written in two formats counts as different.
     */
    private String expirationDateTime;

    public DebtorAccount getDebtorAccount() {
        return debtorAccount;
    }

    public void setDebtorAccount(DebtorAccount debtorAccount) {
        this.debtorAccount = debtorAccount;
    }

    public String getExpirationDateTime() {
        return expirationDateTime;
    }

    public void setExpirationDateTime(String expirationDateTime) {
        this.expirationDateTime = expirationDateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FundsConfirmationData that = (FundsConfirmationData) o;
        // Delegates to DebtorAccount.equals for the account; Objects.equals treats two nulls as
        // equal.
        return Objects.equals(debtorAccount, that.debtorAccount) &&
                Objects.equals(expirationDateTime, that.expirationDateTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(debtorAccount, expirationDateTime);
    }

    @Override
    public String toString() {
        return "FundsConfirmationData{" +
                "debtorAccount=" + debtorAccount +
                ", expirationDateTime='" + expirationDateTime + '\'' +
                '}';
    }

}
