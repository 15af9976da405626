/*
 * Plain mutable holder for the subject of a notifier event: a subject type, two string fields and
 * a list of NotifierEventLink entries. Each is read and written through a getter and setter, and
 * toString prints all four one per line.
 */
package com.miverex.finance.open.banking.event.notifications.uk300.mgt.model.notifier;

import java.util.ArrayList;
import java.util.List;

/**
 * NotifierEventSubject
 *
 */
public class NotifierEventSubject {

    private String subjectType = null;
    private String httpopenbankingOrgUkrid = null;
    private String httpopenbankingOrgUkrty = null;
    /**
     * Starts as an empty list, so the getter returns null only after the setter is given null. The
     * getter hands back the list itself, so callers can add links to it directly.
     */
    private List<NotifierEventLink> httpopenbankingOrgUkrlk = new ArrayList<NotifierEventLink>();


    public String getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }


    public String getHttpopenbankingOrgUkrid() {
        return httpopenbankingOrgUkrid;
    }

    public void setHttpopenbankingOrgUkrid(String httpopenbankingOrgUkrid) {
        this.httpopenbankingOrgUkrid = httpopenbankingOrgUkrid;
    }

    /**
     * The resource type name as registered on the event resource types registry. [registry scope resource-types]
     **/
    public String getHttpopenbankingOrgUkrty() {
        return httpopenbankingOrgUkrty;
    }

    public void setHttpopenbankingOrgUkrty(String httpopenbankingOrgUkrty) {
        this.httpopenbankingOrgUkrty = httpopenbankingOrgUkrty;
    }

    /**
     * Relevant resource access paths. [UKCA]
     **/
    public List<NotifierEventLink> getHttpopenbankingOrgUkrlk() {
        return httpopenbankingOrgUkrlk;
    }

    public void setHttpopenbankingOrgUkrlk(List<NotifierEventLink> httpopenbankingOrgUkrlk) {
        // Stores the passed list reference as it is, replacing the default empty list.
        this.httpopenbankingOrgUkrlk = httpopenbankingOrgUkrlk;
    }


    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("class NotifierEventSubject {\n");
        sb.append("  subjectType: ").append(subjectType).append("\n");
        sb.append("  httpopenbankingOrgUkrid: ").append(httpopenbankingOrgUkrid).append("\n");
        sb.append("  httpopenbankingOrgUkrty: ").append(httpopenbankingOrgUkrty).append("\n");
        // The list is appended using its own toString, and a null list prints as null.
        sb.append("  httpopenbankingOrgUkrlk: ").append(httpopenbankingOrgUkrlk).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
