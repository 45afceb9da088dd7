/*
 * Reads the org OAuth client, as an id and secret, and the org admin account, as a user name and
 * password, from environment variables. UserTokenGeneratorTest reads the orgClientId and
 * orgClientSecret variables directly.
 */
package com.cisco.collab.token4j.config.defaults;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.EnvironmentConfig;

/**
 * OAuth client and admin account of the org token, read from the environment; null when unset.
 */
public final class OrgTokenConfigDefaults {

    private static final String ORG_CLIENT_ID_KEY = "orgClientId";
    private static final String ORG_CLIENT_SECRET_KEY = "orgClientSecret";
    private static final String ORG_ACCOUNT_USER_NAME_KEY = "orgAccountUserName";
    private static final String ORG_ACCOUNT_PASSWORD_KEY = "orgAccountPassword";
    private static final PropertyFactory PROPERTY_FACTORY = new DefaultPropertyFactory(new EnvironmentConfig());

    private OrgTokenConfigDefaults() {
        // hide implicit constructor
    }

    /**
     * The client id and secret are read separately, so one may be set while the other is null.
     */
    public static String getOrgClientId() {
        return PROPERTY_FACTORY.getProperty(ORG_CLIENT_ID_KEY).asString(null).get();
    }

    public static String getOrgClientSecret() {
        return PROPERTY_FACTORY.getProperty(ORG_CLIENT_SECRET_KEY).asString(null).get();
    }

    /**
     * The account user name and password are the second pair, read from their own variables and
     * null when unset.
     */
    public static String getOrgAccountUserName() {
        return PROPERTY_FACTORY.getProperty(ORG_ACCOUNT_USER_NAME_KEY).asString(null).get();
    }

    public static String getOrgAccountPassword() {
        return PROPERTY_FACTORY.getProperty(ORG_ACCOUNT_PASSWORD_KEY).asString(null).get();
    }
}
