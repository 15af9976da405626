package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data.queries;

/**
 * SQL statements for our default MsSQL.
 */

public class AccountsMsSQLStatements extends AccountsSQLStatements {
}
