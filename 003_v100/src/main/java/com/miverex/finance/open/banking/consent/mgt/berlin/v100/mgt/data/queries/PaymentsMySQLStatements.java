/*
 * Takes all payment consent queries from PaymentsSQLStatements with none overridden.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.data.queries;

public class PaymentsMySQLStatements extends PaymentsSQLStatements {
}
