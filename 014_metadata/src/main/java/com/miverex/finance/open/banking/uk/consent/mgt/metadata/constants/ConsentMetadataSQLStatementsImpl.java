/*
 * Supplies fixed SQL for the OB_CONSENT_METADATA table, where each row holds one metadata key and
 * value for a consent id and consent type pair.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.metadata.constants;

public class ConsentMetadataSQLStatementsImpl implements ConsentMetadataSQLStatements {

    @Override
    public String getConsentMetadataMapInsertQuery() {

        return "INSERT INTO OB_CONSENT_METADATA (CONSENT_ID,CONSENT_TYPE,METADATA_KEY,METADATA_VALUE) VALUES(?,?,?," +
                "?)";
    }

    @Override
    public String getConsentMetadataMapRetrieveQuery() {

        return "SELECT CONSENT_ID,CONSENT_TYPE,METADATA_KEY,METADATA_VALUE FROM OB_CONSENT_METADATA WHERE "
                + "CONSENT_ID = ? " + "AND " + "CONSENT_TYPE = ?";
    }

    @Override
    public String getConsentMetadataMapUpdateQuery() {

        // The new value is the first placeholder, ahead of the three match columns; the DAO's
        // update binds its indexes in exactly this order, so reordering the placeholders here
        // means changing that binding too.
        return "UPDATE OB_CONSENT_METADATA SET METADATA_VALUE = ? WHERE " + "CONSENT_ID = ? " + "AND "
                + "CONSENT_TYPE = ? AND METADATA_KEY = ?";
    }

    @Override
    public String getConsentMetadataMapDeleteQuery() {

        return "DELETE FROM OB_CONSENT_METADATA WHERE " + "CONSENT_ID = ? " + "AND " + "CONSENT_TYPE = ?";
    }
}
