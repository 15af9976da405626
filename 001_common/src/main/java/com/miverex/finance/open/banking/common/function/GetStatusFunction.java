package com.miverex.finance.open.banking.common.function;

/**
 * Functional interface to determine enablement of different use cases
 */
@FunctionalInterface
public interface GetStatusFunction {

    /**
     * Get status whether the Open Banking use case is enabled
     *
     * @return true if enabled
     */
    boolean getStatus();
}
