/*
 * Declares an empty supertype that the account and payment consent service interfaces both extend.
 */
package com.miverex.finance.open.banking.consent.mgt.stet.v140.mgt.service;

public interface ConsentMgtService {
}
