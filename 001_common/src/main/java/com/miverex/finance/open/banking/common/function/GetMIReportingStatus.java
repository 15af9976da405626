/*
 * Status check that returns the MA flag from the UK spec config parser singleton, read afresh on
 * every call.
 */
package com.miverex.finance.open.banking.common.function;

import com.miverex.finance.open.banking.common.config.uk.UKSpecConfigParser;

public class GetMIReportingStatus implements GetStatusFunction {

    @Override
    public boolean getStatus() {

        return UKSpecConfigParser.getInstance().isMAEnabled();
    }
}
