package com.cisco.collab.events;

/**
 * This class represents Audit type Events.
 *
 */
public class AuditEvent extends AbstractEvent {

    private static final String SYSTEM_AUDIT = "System.Audit";
    private static final String TRACKING_ID = "trackingID";

    @Override
    public String getId() {
        return SYSTEM_AUDIT;
    }

    @Override
    public EventLevel getEventLevel() {
        return EventLevel.INFORMATIONAL;
    }

    @Override
    public EventType getEventType() {
        return EventType.SecurityEvents;
    }

    /**
     *
     * This method is final and should not be overridden by subclasses.
     *
     * @param trackingId the tracking id to set, must not be null
     */
    public final void setTrackingID(final String trackingId)
    {
        // The explicit check is needed because HashMap would accept a null value silently.
        if(trackingId == null)
        {
            throw new IllegalArgumentException("trackingId must not be null");
        }
        getKeyParam().put(TRACKING_ID, trackingId);
    }

    /**
     *
     * This method is final and should not be overridden by subclasses.
     *
     * @param auditParam the audit parameters to set, must not be null
     */
    public final void setAuditParam(final AuditParam auditParam)
    {
        if(auditParam == null)
        {
            throw new IllegalArgumentException("auditParam must not be null");
        }
        // Audit entries overwrite existing keys of the same name, including the copied
        // configuration and "host".
        getDataParamObj().putAll(auditParam.toMap());

    }
}
