package com.miverex.finance.open.banking.multiple.authorization.mgmt.util;

import com.miverex.finance.open.banking.multiple.authorization.mgmt.data.MultipleAuthorizationDAO;
import com.miverex.finance.open.banking.multiple.authorization.mgmt.data.constants.MultipleAuthorizationSQLStatements;

/**
 * Util methods for multiple authorization management.
 */
public class MultipleAuthorizationMgtUtil {

    /**
     * Return a MultipleAuthorizationDAO over the common statements.
     *
     * @return MultipleAuthorizationDAO
     */
    public static MultipleAuthorizationDAO getMultipleAuthorizationDAO() {
        return new MultipleAuthorizationDAO(new MultipleAuthorizationSQLStatements());
    }
}
