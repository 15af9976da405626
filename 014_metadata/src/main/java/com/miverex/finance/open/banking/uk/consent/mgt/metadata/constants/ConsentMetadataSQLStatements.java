/*
 * Declares the four SQL statements, for insert, retrieve, update and delete, that the consent
 * metadata DAO runs.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.metadata.constants;

public interface ConsentMetadataSQLStatements {

    String getConsentMetadataMapInsertQuery();

    String getConsentMetadataMapRetrieveQuery();

    String getConsentMetadataMapUpdateQuery();

    String getConsentMetadataMapDeleteQuery();
}
