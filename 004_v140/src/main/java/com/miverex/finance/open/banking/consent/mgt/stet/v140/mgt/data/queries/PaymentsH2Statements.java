package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries;

/**
 * SQL statements for h2.
 */

public class PaymentsH2Statements extends PaymentsSQLStatements {
}
