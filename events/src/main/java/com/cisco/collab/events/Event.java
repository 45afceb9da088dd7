package com.cisco.collab.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Base interface for events. All events must implement this interface.
 * The metadata required for serialization/deserialization is annotated below.
 */

public interface Event {

    /**
     * Gets the timestamp of the event.
     *
     * @return time of when the event was created (in epoch milliseconds)
     */
    @JsonProperty("ts")
    Long getTimeStamp();

    /**
     * Gets the ID/type of the event.
     * <p>
     * The ID/type represents the "name" of the event. This represents the type of
     * event but does not necessarily contain any specific metadata relevant to this
     * instance of the event object.
     * <p>
     * The id should only uniquely identify the event type.
     * @return tag representing the type of the event.
     */
    @JsonProperty("id")
    String getId();

    /**
     * Gets the level of the event. The event levels follow the standard Syslog
     * disposition levels.
     *
     * @return level of the event.
     */
    @JsonProperty("level")
    EventLevel getEventLevel();

    /**
     * Gets the event type.
     *
     * {@see com.cisco.collab.events.EventType} for the list of supported types.
     *
     * @return type of the event.
     */
    @JsonProperty("type")
    EventType getEventType();

    /**
     * Gets the event source.
     *
     * {@see com.cisco.collab.events.EventSource} for the available source object.
     *
     * @return details about event source.
     */
    @JsonProperty("eventSource")
    EventSource getEventSource();

    /**
     * Gets the event reason.
     *
     * @return reason of the event.
     */
    @JsonProperty("eventReason")
    String getEventMessage();

    /**
     * Gets the each key param with each key disposition as type.
     *
     * @return step to identify the key param so that proper key and value can be used for all events.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    Map<String, String> getKeyParam();

    /**
     * Gets the group info for the events.
     *
     * @return collection of grouped info about event.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    Map<String, String> getGroupInfo();

    /**
     * Gets the data param for the events.
     *
     * @return collection of data param to use for each event.
     */
    @JsonIgnore
    Map<String, String> getDataParam();

    /**
     * Gets the data params for the events.
     * The values of the map can be primitves, strings or objects.
     * They can be identified differently by using @see <code>instanceof</code>
     * @return collection of data param
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("dataParam")
    Map<String, Object> getDataParamObj();


}
