package com.cisco.collab.events;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Represents the different levels of event severities.
 *
 * The event levels follow the standard syslog disposition levels.
 */
public enum EventLevel {
    EMERGENCY("emerg"),
    ALERT("alert"),
    CRITICAL("crit"),
    ERROR("error"),
    WARNING("warning"),
    NOTICE("notice"),
    INFORMATIONAL("info"),
    DEBUG("debug");

    private final String text;

    EventLevel(final String text) {
        this.text = text;
    }

    /**
     * Jackson writes the short text, e.g. INFORMATIONAL is serialized as "info".
     */
    @JsonValue
    @Override
    public String toString() {
        return text;
    }

}
