package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries;

/**
 * SQL statements for our default DB2.
 */

public class PaymentsDB2Statements extends PaymentsSQLStatements {
}
