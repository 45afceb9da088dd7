package com.cisco.collab.events;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Alive event object that represents whether the server is alive.
 * <p>
 * A parameter of the state of the server must be included. The instantiated class must be populated with an
 * {@link AliveEventState}. Additional data parameter of the service state message is available.
 */
public class AliveEvent extends AbstractEvent {
    private static final String SERVICE_HEALTH_STATUS = "ServiceHealthStatus";
    private static final String SERVICE_STATE = "serviceState";
    private static final String CUSTOM_SERVICE_STATUS_MESSAGE = "message";

    private AliveEventState eventState;

    /**
     * Sets the service state of the event. This is required.
     *
     * @param aliveEventState State of the server to set.
     */
    public void setServiceState(AliveEventState aliveEventState) {
        this.eventState = aliveEventState;
        // Stores the enum text, so POST_STOP becomes "POST-STOP". A null state throws
        // NullPointerException here, after the field has already been assigned.
        getDataParamObj().put(SERVICE_STATE, aliveEventState.toString());
    }

    /**
     * Gets the event state for this object.
     *
     * @return Event state set at creation.
     */
    @JsonIgnore
    public AliveEventState getServiceState() {
        return eventState;
    }

    /**
     * Gets the event state message for this object.
     *
     * @return Event state message from data parameter.
     */
    @JsonIgnore
    public String getServiceStateMessage() {
        // Reads the custom "message" entry; null if setServiceStateMessage was never called.
        return (String) getDataParamObj().get(CUSTOM_SERVICE_STATUS_MESSAGE);
    }

    /**
     * Sets the service state message of the event. This is optional.
     *
     * @param serviceStateMessage A custom message to send along with the service state.
     */
    public void setServiceStateMessage(String serviceStateMessage) {
        // Kept under a separate "message" key. Null is accepted, because HashMap allows null
        // values.
        getDataParamObj().put(CUSTOM_SERVICE_STATUS_MESSAGE, serviceStateMessage);
    }

    @Override
    public String getId() {
        // Every alive event shares this id. The state is what tells them apart.
        return SERVICE_HEALTH_STATUS;
    }

    @Override
    public EventLevel getEventLevel() {
        return EventLevel.INFORMATIONAL;
    }

    @Override
    public EventType getEventType() {
        return EventType.ApplicationEvents;
    }
}
