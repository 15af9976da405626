package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries;

/**
 * SQL statements for mysql.
 */

public class AccountsMySQLStatements extends AccountsSQLStatements {
}
