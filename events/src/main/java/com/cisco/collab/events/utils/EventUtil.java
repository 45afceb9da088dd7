/*
 * Reads deployment details from process environment variables. getCloudFoundryConfiguration parses
 * the JSON in VCAP_APPLICATION with Jackson and flattens its top-level entries into a string map.
 * isCloudEnvironment reports whether that variable is non-empty. The other getters return a single
 * variable unchanged, or null when it is unset. The class keeps no state, so every call reads the
 * environment again. The VCAP_APPLICATION_KEY_* constants name keys of that JSON for callers; none
 * of them is read here.
 */
package com.cisco.collab.events.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventUtil {

    private static final Logger LOG = LoggerFactory.getLogger(EventUtil.class);
    public static final String VCAP_APPLICATION = "VCAP_APPLICATION";
    public static final String SERVICE_ID = "serviceId";
    public static final String SERVICE_VERSION = "appName";
    public static final String CLUSTER_ID = "clusterid";
    public static final String VCAP_APPLICATION_KEY_LIMITS = "limits";
    public static final String VCAP_APPLICATION_KEY_APPLICATION_VERSION = "application_version";
    public static final String VCAP_APPLICATION_KEY_APPLICATION_NAME = "application_name";
    public static final String VCAP_APPLICATION_KEY_APPLICATION_URIS = "application_uris";
    public static final String VCAP_APPLICATION_KEY_VERSION = "version";
    public static final String VCAP_APPLICATION_KEY_NAME = "name";
    public static final String VCAP_APPLICATION_KEY_SPACE_NAME = "space_name";
    public static final String VCAP_APPLICATION_KEY_SPACE_ID = "space_id";
    public static final String VCAP_APPLICATION_KEY_URIS = "uris";
    public static final String VCAP_APPLICATION_KEY_USERS = "users";
    public static final String VCAP_APPLICATION_KEY_INSTANCE_ID = "instance_id";
    public static final String VCAP_APPLICATION_KEY_INSTANCE_INDEX = "instance_index";
    public static final String VCAP_APPLICATION_KEY_HOST = "host";
    public static final String VCAP_APPLICATION_KEY_PORT = "port";
    public static final String VCAP_APPLICATION_KEY_STARTED_AT = "started_at";
    public static final String VCAP_APPLICATION_KEY_STARTED_AT_TIMESTAMP = "started_at_timestamp";
    public static final String VCAP_APPLICATION_KEY_START = "start";
    public static final String VCAP_APPLICATION_KEY_STATE_TIMESTAMP = "state_timestamp";
    /**
     * Private, and read only by getHostAddress.
     */
    private static final String CF_INSTANCE_IP = "CF_INSTANCE_IP";

    private EventUtil() {
        // hide implicit public constructor
    }

    /**
     * Always returns a new map, never null. The map is empty when the variable is unset, not a
     * JSON object, or the literal null; parse errors are logged rather than thrown.
     */
    public static Map<String, String> getCloudFoundryConfiguration() {
        String vcapApplicationValue = System.getenv(VCAP_APPLICATION);
        LOG.debug("Value of {} env variable: {}", VCAP_APPLICATION, vcapApplicationValue);

        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> vcapApplicationMap = null;

            if (vcapApplicationValue != null) {
                try {
                    // The UTF-8 bytes become a HashMap of Object values, in which nested objects
                    // turn into maps, arrays into lists, and numbers and booleans into their boxed
                    // types.
                    vcapApplicationMap = mapper.readValue(vcapApplicationValue.getBytes(StandardCharsets.UTF_8),
                            new TypeReference<HashMap<String, Object>>() {
                            });
                } catch (IOException e) {
                    LOG.error("An error occured when trying to read cloud configuration from env variable {}.", VCAP_APPLICATION, e);
                }
            }

        Map<String, String> cloudFoundryConfiguration = new HashMap<>();

        if (vcapApplicationMap != null) {
            // Only top-level keys are kept and nested values are flattened with toString; for
            // example {"limits":{"mem":512}} gives limits -> "{mem=512}", and a JSON null value
            // becomes "".
            for (Map.Entry<String, Object> entry : vcapApplicationMap.entrySet()) {
                    /* note: toString is not returning valid json, ie. the values will not be quoted. */
                cloudFoundryConfiguration.put(entry.getKey(),
                        entry.getValue() != null ? entry.getValue().toString() : "");
            }
        }

        return cloudFoundryConfiguration;
    }

    /**
     * True only when the variable is set and non-empty; an empty value counts as not cloud.
     */
    public static boolean isCloudEnvironment() {
        if(StringUtils.isNotEmpty(System.getenv(VCAP_APPLICATION))) {
            return true;
        }

        return false;
    }

    /**
     * Each of these getters returns the raw variable, with no trimming and no default.
     */
    public static String getServiceId() {
        return System.getenv(SERVICE_ID);
    }

    /**
     * Reads the variable named by SERVICE_VERSION, whose value is appName.
     */
    public static String getServiceVersion() {
        return System.getenv(SERVICE_VERSION);
    }

    public static String getClusterId() {
        return System.getenv(CLUSTER_ID);
    }

    public static String getHostAddress() {
        return System.getenv(CF_INSTANCE_IP);
    }
}
