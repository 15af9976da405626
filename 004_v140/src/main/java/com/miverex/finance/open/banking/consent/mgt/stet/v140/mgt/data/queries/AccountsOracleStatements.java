package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries;

/**
 * SQL statements for our default oracle.
 */

public class AccountsOracleStatements extends AccountsSQLStatements {
}
