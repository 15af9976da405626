/*
 * Lists the SCA authentication types; toString returns the stored value, which equals the
 * constant's name, so SMS_OTP prints SMS_OTP.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util;

/**
 * SCA authentication types.
 */
public enum AuthenticationTypeEnum {

    SMS_OTP("SMS_OTP"),
    CHIP_OTP("CHIP_OTP"),
    PHOTO_OTP("PHOTO_OTP"),
    PUSH_OTP("PUSH_OTP");

    private String value;

    AuthenticationTypeEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
