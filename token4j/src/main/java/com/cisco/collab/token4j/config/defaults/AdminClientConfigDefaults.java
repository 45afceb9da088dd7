/*
 * Reads the admin OAuth client id and secret from the adminClientId and adminClientSecret
 * environment variables. Nothing is cached here: each getter asks the property factory when it is
 * called.
 */
package com.cisco.collab.token4j.config.defaults;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.EnvironmentConfig;

/**
 * OAuth client of the service token, read from the environment; null when unset.
 */
public final class AdminClientConfigDefaults {

    private static final String ADMIN_CLIENT_ID_KEY = "adminClientId";
    private static final String ADMIN_CLIENT_SECRET_KEY = "adminClientSecret";
    private static final PropertyFactory PROPERTY_FACTORY = new DefaultPropertyFactory(new EnvironmentConfig());

    private AdminClientConfigDefaults() {
        // hide implicit constructor
    }

    public static String getAdminClientId() {
        // asString(null) makes an unset variable come back as null, so callers must check for it.
        return PROPERTY_FACTORY.getProperty(ADMIN_CLIENT_ID_KEY).asString(null).get();
    }

    public static String getAdminClientSecret() {
        return PROPERTY_FACTORY.getProperty(ADMIN_CLIENT_SECRET_KEY).asString(null).get();
    }
}
