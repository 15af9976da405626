package com.miverex.finance.open.banking.uk.consent.mgt.service;

/**
 * Common implementation for consent management service.
 */
public abstract class ConsentMgtServiceImpl implements ConsentMgtService {

}
