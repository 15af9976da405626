package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.data;

/**
 * Base interface for consent data access objects.
 */
public interface ConsentDAO {
}
