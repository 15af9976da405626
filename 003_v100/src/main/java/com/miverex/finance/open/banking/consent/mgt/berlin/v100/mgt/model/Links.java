/*
 * Mutable container of sixteen link strings returned alongside consent and payment results. Every
 * field starts as null, and each setter stores its argument unchanged with no URL or format check,
 * so a getter returns exactly what was last set, or null. Callers set only the links that apply,
 * and readers must treat null as an absent link.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

/**
 * No toString, equals or hashCode is declared, so printing a Links object, as
 * PaymentSetupResponse.toString does, yields the default class-name-and-hash text from Object.
 */
public class Links {

    /**
     * Setter parameter names differ from the field names, for example setSCARedirect takes
     * scaRedirectLink, but each setter writes only its own field.
     */
    private String scaRedirect = null;
    private String updatePsuIdentification = null;
    private String updatePsuAuthentication = null;
    private String selectAuthenticationMethod = null;
    private String authoriseTransaction = null;
    private String self = null;
    private String status = null;
    private String accountLink = null;
    private String balances = null;
    private String transactions = null;
    private String transactionDetails = null;
    /**
     * The four page-link fields are independent: nothing here keeps first, second, current and
     * last consistent, so a caller that changes currentPageLink must update the others itself if
     * they should change too.
     */
    private String firstPageLink = null;
    private String secondPageLink = null;
    private String currentPageLink = null;
    private String lastPageLink = null;
    private String scaOAuth = null;

    /**
     * Accessor names such as getSCARedirect and getSCAOAuth keep upper-case prefixes, so JavaBeans
     * introspection sees properties named SCARedirect and SCAOAuth, not the field names.
     */
    public void setSCARedirect(String scaRedirectLink) {
        this.scaRedirect = scaRedirectLink;
    }

    public void setUpdatePsuIdentification(String updatePSUIdentification) {
        this.updatePsuIdentification = updatePSUIdentification;
    }

    public void setUpdatePsuAuthentication(String updatePSUAuthentication) {
        this.updatePsuAuthentication = updatePSUAuthentication;
    }

    public void setSelectAuthenticationMethod(String selectPSUAuthenticationMethod) {
        this.selectAuthenticationMethod = selectPSUAuthenticationMethod;
    }

    public void setAuthoriseTransaction(String authoriseTransaction) {
        this.authoriseTransaction = authoriseTransaction;
    }

    public void setSelf(String self) {
        this.self = self;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAccountLink(String accountLink) {
        this.accountLink = accountLink;
    }

    public void setBalances(String balances) {
        this.balances = balances;
    }

    public void setTransactions(String transactions) {
        this.transactions = transactions;
    }

    public void setTransactionDetails(String transactionDetails) {
        this.transactionDetails = transactionDetails;
    }

    public void setFirstPageLink(String firstPageLink) {
        this.firstPageLink = firstPageLink;
    }

    public void setSecondPageLink(String secondPageLink) {
        this.secondPageLink = secondPageLink;
    }

    public void setCurrentPageLink(String currentPageLink) {
        this.currentPageLink = currentPageLink;
    }

    public void setLastPageLink(String lastPageLink) {
        this.lastPageLink = lastPageLink;
    }

    public String getSCARedirect() {
        return scaRedirect;
    }

    public String getUpdatePsuIdentification() {
        return updatePsuIdentification;
    }

    public String getUpdatePsuAuthentication() {
        return updatePsuAuthentication;
    }

    public String getSelectAuthenticationMethod() {
        return selectAuthenticationMethod;
    }

    public String getAuthoriseTransaction() {
        return authoriseTransaction;
    }

    public String getSelf() {
        return self;
    }

    public String getStatus() {
        return status;
    }

    public String getAccountLink() {
        return accountLink;
    }

    public String getBalances() {
        return balances;
    }

    public String getTransactions() {
        return transactions;
    }

    public String getTransactionDetails() {
        return transactionDetails;
    }

    public String getFirstPageLink() {
        return firstPageLink;
    }

    public String getSecondPageLink() {
        return secondPageLink;
    }

    public String getCurrentPageLink() {
        return currentPageLink;
    }

    public String getLastPageLink() {
        return lastPageLink;
    }

    public String getSCAOAuth() {
        return scaOAuth;
    }

    public void setSCAOAuth(String sCAOAuth) {

        this.scaOAuth = sCAOAuth;
    }
}
