package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries;

/**
 * SQL statements for postgre.
 */

public class PaymentsPostgreStatements extends PaymentsSQLStatements {
}
