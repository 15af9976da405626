package com.miverex.finance.open.banking.multiple.authorization.mgmt.util;

/**
 * One user's decision, stored by name in OB_MULTI_AUTHORIZATION_USER.STATUS.
 */
public enum MultipleAuthorizationUserStatusEnum {
    PENDING, APPROVED, REJECTED
}
