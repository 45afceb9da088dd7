/*
 * Stand-in for the provisioner library, which no registry serves: only the members that FunctionalTestSetup calls,
 * creating CI customers and users through the CI stand-in (stubs/ci-server).
 */
package com.cisco.collab.provisioner.core;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.EnvironmentConfig;

/**
 * Provisioning settings. Names are always used as given and nothing is deleted, so the two flags change nothing.
 */
public class DefaultProvisionerConfig {

    private static final String CIS_IDB_API_SERVICE_URL_KEY = "cisIdbApiServiceUrl";
    private static final String DEFAULT_CIS_IDB_API_SERVICE_URL = "https://idbroker.webex.com/idb";
    private static final PropertyFactory PROPERTY_FACTORY = new DefaultPropertyFactory(new EnvironmentConfig());

    private boolean autoDelete;
    private boolean uniqueNames;

    public void setAutoDelete(final boolean autoDelete) {
        this.autoDelete = autoDelete;
    }

    public void setUniqueNames(final boolean uniqueNames) {
        this.uniqueNames = uniqueNames;
    }

    /**
     * @return CI's address, from the setting cisIdbApiServiceUrl
     */
    public String getCisIdbApiServiceUrl() {
        return PROPERTY_FACTORY.getProperty(CIS_IDB_API_SERVICE_URL_KEY).asString(DEFAULT_CIS_IDB_API_SERVICE_URL).get();
    }
}
