/*
 * Builds a new DAO bound to the default SQL statements on every call; no instance is cached.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.metadata.data;

import com.miverex.finance.open.banking.uk.consent.mgt.metadata.constants.ConsentMetadataSQLStatementsImpl;

public class ConsentMetadataDAOFactory {


    public static ConsentMetadataDAO getDAO() {

        return new ConsentMetadataDAOImpl(new ConsentMetadataSQLStatementsImpl());
    }
}
