package com.cisco.collab.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Named audit values that a caller fills and that {@link AuditEvent#setAuditParam(AuditParam)} copies into the
 * event's data parameters.
 */
public class AuditParam {

    private final Map<String, Object> params = new HashMap<>();

    /**
     * Adds an audit value, replacing any earlier value of the same name.
     *
     * @param name  name of the audit value
     * @param value the audit value
     * @return this object for fluent API usage
     */
    public AuditParam put(final String name, final Object value) {
        params.put(name, value);
        return this;
    }

    /**
     * @return the audit values by name
     */
    public Map<String, Object> toMap() {
        return params;
    }
}
