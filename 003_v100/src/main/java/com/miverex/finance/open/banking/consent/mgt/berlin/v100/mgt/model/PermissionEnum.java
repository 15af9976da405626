package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

/**
 * Account access permissions of a consent, as stored in ACCOUNT_PERMISSIONS.
 */
public enum PermissionEnum {

    ALL_PSD2("AllPsd2"),
    AVAILABLE_ACCOUNTS("AvailableAccounts"),
    AVAILABLE_ACCOUNTS_WITH_BALANCES("AvailableAccountsWithBalances"),
    DEFAULT("Default");

    private String value;

    PermissionEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the constant with the given value, or null when no constant has it.
     *
     * @param text value
     * @return matching constant or null
     */
    public static PermissionEnum fromValue(String text) {

        for (PermissionEnum item : PermissionEnum.values()) {
            if (item.value.equals(text)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
