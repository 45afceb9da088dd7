/*
 * Reads the service account's user name and password from the serviceAccountUserName and
 * serviceAccountPassword environment variables. Each call asks the property factory again.
 */
package com.cisco.collab.token4j.config.defaults;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.EnvironmentConfig;

/**
 * Account of the service token, read from the environment; null when unset.
 */
public final class ServiceTokenConfigDefaults {

    private static final String SERVICE_ACCOUNT_USER_NAME_KEY = "serviceAccountUserName";
    private static final String SERVICE_ACCOUNT_PASSWORD_KEY = "serviceAccountPassword";
    private static final PropertyFactory PROPERTY_FACTORY = new DefaultPropertyFactory(new EnvironmentConfig());

    private ServiceTokenConfigDefaults() {
        // hide implicit constructor
    }

    public static String getServiceAccountUserName() {
        // An unset variable gives null rather than empty text, through asString(null).
        return PROPERTY_FACTORY.getProperty(SERVICE_ACCOUNT_USER_NAME_KEY).asString(null).get();
    }

    public static String getServiceAccountPassword() {
        return PROPERTY_FACTORY.getProperty(SERVICE_ACCOUNT_PASSWORD_KEY).asString(null).get();
    }
}
