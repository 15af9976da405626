/*
 * Abstract base for ConsentDAO implementations; it adds no members.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.data;

public abstract class AbstractConsentDAO implements ConsentDAO {}
