package com.miverex.finance.open.banking.uk.consent.mgt.service;

/**
 * Common class for consent management service.
 */
public interface ConsentMgtService {

}
