package com.cisco.collab.events;

/**
 * This class is an enum representation of the possible server states for an AliveEvent.
 */

public enum AliveEventState {

    STARTING("STARTING"),
    INITIALIZED("INITIALIZED"),
    DEGRADED("DEGRADED"),
    STOPPING("STOPPING"),
    RUNNING("RUNNING"),
    PAUSED("PAUSED"),
    FAILED("FAILED"),
    /**
     * Text differs from the constant name here, so valueOf("POST-STOP") fails. Convert through the
     * text, not the name.
     */
    POST_STOP("POST-STOP"),
    CRITICAL("CRITICAL"),
    WARNING("WARNING"),
    UNKNOWN("UNKNOWN"),
    PRE_START("PRE-START"),
    POST_START("POST-START"),
    SPAWNED("SPAWNED"),
    PRE_STOP("PRE-STOP");

    private final String text;

    private AliveEventState(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
