/*
 * Key made of a listener's type and name. Two keys built from the same pair are equal and hash
 * alike, so they can be used to look up listeners in hash-based maps and sets.
 */
package com.miverex.finance.open.banking.common.listener;

import java.util.Objects;

/**
 * Identifies a configured event listener by its type and name.
 */
public class ConfigReaderEventListenerKey {

    private final String type;
    private final String name;

    public ConfigReaderEventListenerKey(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigReaderEventListenerKey)) {
            return false;
        }
        ConfigReaderEventListenerKey that = (ConfigReaderEventListenerKey) o;
        // Objects.equals lets either part be null, so two keys whose type and name are both null
        // are equal.
        return Objects.equals(type, that.type) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }
}
