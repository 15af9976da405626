package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.service;

/**
 * Parent class for child consent service implementations.
 */
public abstract class ConsentMgtServiceImpl implements ConsentMgtService {
}
