/*
 * Holds the answer returned after an account consent is created: its id and status, the SCA
 * methods offered or the one chosen, any challenge data, links and a message for the PSU. It only
 * stores what the setters put in; every field stays null until set, and the getters hand back the
 * same list and objects that were set, without copying them.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.ConsentStatusEnum;

import java.util.List;

/**
 * Response to an account consent creation.
 */
public class AccountConsentResponse {

    private String consentId;
    /**
     * ConsentStatusEnum's toString gives the stored code, so VALID prints valid and REVOKED prints
     * revokedByPsu.
     */
    private ConsentStatusEnum consentStatus;
    private List<Authentication> scaMethods;
    private Authentication chosenScaMethod;
    private Challenge challengeData;
    private Links links;
    /**
     * Text to be displayed to the PSU
     */
    private String psuMessage;

    public String getConsentId() {
        return consentId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    public ConsentStatusEnum getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(ConsentStatusEnum consentStatus) {
        this.consentStatus = consentStatus;
    }

    /**
     * The field is scaMethods but the accessor is getSCAMethods, so JavaBeans introspection names
     * this property SCAMethods.
     */
    public List<Authentication> getSCAMethods() {
        return scaMethods;
    }

    public void setSCAMethods(List<Authentication> scaMethods) {
        this.scaMethods = scaMethods;
    }

    public Authentication getChosenSCAMethod() {
        return chosenScaMethod;
    }

    public void setChosenSCAMethod(Authentication chosenScaMethod) {
        this.chosenScaMethod = chosenScaMethod;
    }

    public Challenge getChallengeData() {
        return challengeData;
    }

    public void setChallengeData(Challenge challengeData) {
        this.challengeData = challengeData;
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public String getPSUMessage() {
        return psuMessage;
    }

    public void setPSUMessage(String psuMessage) {
        this.psuMessage = psuMessage;
    }
}
