package com.miverex.finance.open.banking.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds one callback URL that accepts each of several redirect URIs, in the regular expression
 * form "regexp=(uri1|uri2)" of the identity server.
 */
public class RegexRedirectURIBuilder {

    private final List<String> uris = new ArrayList<>();

    /**
     * @param uriList redirect URIs to accept
     * @return this builder
     */
    public RegexRedirectURIBuilder addURIList(List<String> uriList) {

        uris.addAll(uriList);
        return this;
    }

    /**
     * @return the callback URL that accepts exactly the added URIs
     */
    public String build() {

        List<String> quoted = new ArrayList<>();
        for (String uri : uris) {
            quoted.add(Pattern.quote(uri));
        }
        return "regexp=(" + String.join("|", quoted) + ")";
    }
}
