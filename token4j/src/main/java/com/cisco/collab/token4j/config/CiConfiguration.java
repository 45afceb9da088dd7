/*
 * Gives the CI address to builders such as UserTokenConfig and TokenRevocationConfig when they
 * were not given one.
 */
package com.cisco.collab.token4j.config;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.EnvironmentConfig;

/**
 * Where CI is, read from the environment.
 */
public final class CiConfiguration {

    private static final String CIS_IDB_API_SERVICE_URL_KEY = "cisIdbApiServiceUrl";
    private static final String DEFAULT_CIS_IDB_API_SERVICE_URL = "https://idbroker.webex.com/idb";
    private static final PropertyFactory PROPERTY_FACTORY = new DefaultPropertyFactory(new EnvironmentConfig());

    private CiConfiguration() {
        // hide implicit constructor
    }

    public static String getCisIdbApiServiceUrl() {
        // Reads the cisIdbApiServiceUrl environment variable on each call and falls back to the
        // public default when it is unset.
        return PROPERTY_FACTORY.getProperty(CIS_IDB_API_SERVICE_URL_KEY).asString(DEFAULT_CIS_IDB_API_SERVICE_URL).get();
    }
}
