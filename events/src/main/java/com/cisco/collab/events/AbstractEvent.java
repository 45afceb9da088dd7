package com.cisco.collab.events;

import com.cisco.collab.events.utils.EventUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Helper class for building an {@link Event} that populates some extra information automatically.
 * <p>
 * The following are automatically populated:
 * <ul>
 *     <li>Timestamp - current system time, as time since the Unix Epoch, in milliseconds.</li>
 *     <li>Event Source
 *     <ul>
 *         <li>Service ID - retrieved from {@link EventUtil#getServiceId()}</li>
 *         <li>Service Version ID - retrieved from {@link EventUtil#getServiceVersion()}</li>
 *         <li>Service instance. Retrieved from {@link EventUtil#getCloudFoundryConfiguration()}</li>
 *         <li>Hostname of the host. Retrieved from {@link EventUtil#getClusterId()}</li>
 *     </ul>
 *     </li>
 *     <li>Data parameters
 *         <ul><li>Cloud Foundry configuration - retrieved from {@link EventUtil#getCloudFoundryConfiguration()}</li></ul>
 *         <ul><li>Host - host the server is running on</li></ul>
 *     </li>
 * </ul>
 */
public abstract class AbstractEvent implements Event {
    private static final String HOST = "host";

    /**
     * Captured when the object is built, not when it is sent, so a delay between building and
     * sending is not reflected in "ts".
     */
    private final Long timeStamp = System.currentTimeMillis();
    private final Map<String, String> keyParam = new HashMap<>();
    private final Map<String, String> groupInfo = new HashMap<>();
    private final Map<String, Object> dataParam = new HashMap<>();
    private String eventMessage;
    /**
     * Field initializers run before the constructor body, so this map is already set when the
     * constructor reads "instance_id". It must not be null, because the constructor dereferences
     * it.
     */
    private final Map<String, String> cloudFoundryConfiguration = EventUtil.getCloudFoundryConfiguration();
    private final EventSource eventSource;

    public AbstractEvent() {
        this.eventSource = new EventSource(EventUtil.getServiceId());
        eventSource.setServiceVersionId(EventUtil.getServiceVersion());
        eventSource.setServiceInstanceId(cloudFoundryConfiguration.get("instance_id"));
        eventSource.setHostname(EventUtil.getClusterId());
        // The configuration is copied first and the host is written after it, so a "host" key in
        // the configuration is replaced by the host address.
        dataParam.putAll(cloudFoundryConfiguration);
        dataParam.put(HOST, EventUtil.getHostAddress());
    }

    @Override
    public Long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public Map<String, String> getKeyParam() {
        return keyParam;
    }

    @Override
    public Map<String, String> getGroupInfo() {
        return groupInfo;
    }

    @Override
    @Deprecated
    public Map<String, String> getDataParam() {
        // Builds a new map on every call, so changes to the result never reach the event. Null
        // values stay null and other values become their toString() form.
        Map<String, String> dataParamString = new HashMap<>();
        for(Map.Entry<String, Object> entry : this.dataParam.entrySet()) {
            dataParamString.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString():null);
        }
        return dataParamString;
    }

    @Override
    public Map<String, Object> getDataParamObj() {
        // This is the live map. Subclasses and callers write into it directly, and it is what gets
        // serialized as "dataParam".
        return dataParam;
    }

    @Override
    public EventSource getEventSource() {
        return eventSource;
    }

    @Override
    public String getEventMessage() {
        return eventMessage;
    }

    public void setEventMessage(String eventMessage) {
        this.eventMessage = eventMessage;
    }

    @JsonIgnore
    public Map<String, String> getCloudFoundryConfiguration() {
        return cloudFoundryConfiguration;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Event implementation can compare equal, not only subclasses. The timestamp is not
        // compared, so two events with the same content built at different times are equal.
        if (!(obj instanceof Event)) {
            return false;
        }

        Event event = (Event) obj;

        return Objects.equals(getId(), event.getId()) &&
                Objects.equals(getEventLevel(), event.getEventLevel()) &&
                Objects.equals(getEventType(), event.getEventType()) &&
                Objects.equals(getEventSource(), event.getEventSource()) &&
                Objects.equals(getEventMessage(), event.getEventMessage()) &&
                Objects.equals(getKeyParam(), event.getKeyParam()) &&
                Objects.equals(getGroupInfo(), event.getGroupInfo()) &&
                Objects.equals(getDataParamObj(), event.getDataParamObj());
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. The maps are mutable, so the hash changes whenever a
        // parameter is added.
        return Objects.hash(
                getId(),
                getEventLevel(),
                getEventType(),
                getEventSource(),
                getEventMessage(),
                getKeyParam(),
                getGroupInfo(),
                getDataParamObj()
        );
    }
}
