package com.miverex.finance.open.banking.multiple.authorization.mgmt.util;

/**
 * Overall status of a multiple authorization session, stored by name in OB_MULTI_AUTHORIZATION.STATUS.
 */
public enum MultipleAuthorizationStatusEnum {
    AUTHORISED, AWAITING_FURTHER_AUTHORISATION, REJECTED
}
