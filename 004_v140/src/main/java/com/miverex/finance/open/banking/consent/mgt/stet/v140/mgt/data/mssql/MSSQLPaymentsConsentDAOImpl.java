package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.mssql;

import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.PaymentsConsentDAOImpl;
import com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries.PaymentsSQLStatements;

/**
 * Implementation of consent management data layer for MS SQL database.
 */

public class MSSQLPaymentsConsentDAOImpl extends PaymentsConsentDAOImpl {

    /**
     * Adds no MS SQL specific behaviour. All dialect differences come from the
     * PaymentsSQLStatements instance passed in.
     */
    public MSSQLPaymentsConsentDAOImpl (PaymentsSQLStatements sqlStatements) {

        super(sqlStatements);
    }
}
