/*
 * Lists 27 permission constants, each mapped to a text value. fromValue turns a text value back
 * into a constant, and toString gives the text.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.util;

/**
 * Permissions of an account-access consent: the UK permissions, and the CDR scopes of an AU consent.
 */
public enum PermissionsEnum {

    /**
     * This constant and the nineteen after it use CamelCase values with no separators.
     */
    READACCOUNTSBASIC("ReadAccountsBasic"),
    READACCOUNTSDETAIL("ReadAccountsDetail"),
    READBALANCES("ReadBalances"),
    READBENEFICIARIESBASIC("ReadBeneficiariesBasic"),
    READBENEFICIARIESDETAIL("ReadBeneficiariesDetail"),
    READDIRECTDEBITS("ReadDirectDebits"),
    READOFFERS("ReadOffers"),
    READPARTY("ReadParty"),
    READPARTYPSU("ReadPartyPSU"),
    READPRODUCTS("ReadProducts"),
    READSCHEDULEDPAYMENTSBASIC("ReadScheduledPaymentsBasic"),
    READSCHEDULEDPAYMENTSDETAIL("ReadScheduledPaymentsDetail"),
    READSTANDINGORDERSBASIC("ReadStandingOrdersBasic"),
    READSTANDINGORDERSDETAIL("ReadStandingOrdersDetail"),
    READSTATEMENTSBASIC("ReadStatementsBasic"),
    READSTATEMENTSDETAIL("ReadStatementsDetail"),
    READTRANSACTIONSBASIC("ReadTransactionsBasic"),
    READTRANSACTIONSCREDITS("ReadTransactionsCredits"),
    READTRANSACTIONSDEBITS("ReadTransactionsDebits"),
    READTRANSACTIONSDETAIL("ReadTransactionsDetail"),
    /**
     * This constant and the six after it use colon-separated values, which fromValue matches as
     * whole strings, colons included.
     */
    COMMONCUSTOMERBASICREAD("common:customer.basic:read"),
    COMMONCUSTOMERDETAILREAD("common:customer.detail:read"),
    BANKACCOUNTSBASICREAD("bank:accounts.basic:read"),
    BANKACCOUNTSDETAILREAD("bank:accounts.detail:read"),
    BANKTRANSACTIONSREAD("bank:transactions:read"),
    BANKREGULARPAYMENTSREAD("bank:regular_payments:read"),
    BANKPAYEESREAD("bank:payees:read");

    private final String value;

    PermissionsEnum(String value) {
        this.value = value;
    }

    /**
     * @param text the value as stored or sent
     * @return the constant with exactly that value, or null when there is none
     */
    public static PermissionsEnum fromValue(String text) {
        // Scans the constants in declaration order, so a lookup costs at most 27 comparisons.
        // Matching is exact and case-sensitive: "readbalances" returns null.
        for (PermissionsEnum constant : PermissionsEnum.values()) {
            // The comparison is called on the constant's value, so a null text matches nothing and
            // gives null instead of throwing.
            if (constant.value.equals(text)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Returns the text value, so passing toString's result to fromValue gives back the same
     * constant.
     */
    @Override
    public String toString() {
        return value;
    }
}
