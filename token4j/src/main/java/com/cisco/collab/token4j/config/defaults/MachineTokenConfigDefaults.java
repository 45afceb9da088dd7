/*
 * Reads the machine account's org, user name and password from environment variables. Each getter
 * asks the property factory on every call. The org is the only value converted, turning its text
 * into a UUID.
 */
package com.cisco.collab.token4j.config.defaults;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.EnvironmentConfig;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Account of the machine token, read from the environment; null when unset.
 */
public final class MachineTokenConfigDefaults {

    private static final String MACHINE_ACCOUNT_ORG_ID_KEY = "machineAccountOrgId";
    private static final String MACHINE_ACCOUNT_USER_NAME_KEY = "machineAccountUserName";
    private static final String MACHINE_ACCOUNT_PASSWORD_KEY = "machineAccountPassword";
    private static final PropertyFactory PROPERTY_FACTORY = new DefaultPropertyFactory(new EnvironmentConfig());

    private MachineTokenConfigDefaults() {
        // hide implicit constructor
    }

    /**
     * @return the org of the machine account, or null when unset
     */
    public static UUID getMachineAccountOrgId() {
        final String orgId = PROPERTY_FACTORY.getProperty(MACHINE_ACCOUNT_ORG_ID_KEY).asString(null).get();
        // Both unset and empty give null. Any other text must be a UUID, or UUID.fromString throws
        // IllegalArgumentException: "" gives null, while "abc" throws.
        return StringUtils.isEmpty(orgId) ? null : UUID.fromString(orgId);
    }

    public static String getMachineAccountUserName() {
        // Unlike the org, the user name and password are returned as read, so empty text stays
        // empty.
        return PROPERTY_FACTORY.getProperty(MACHINE_ACCOUNT_USER_NAME_KEY).asString(null).get();
    }

    public static String getMachineAccountPassword() {
        return PROPERTY_FACTORY.getProperty(MACHINE_ACCOUNT_PASSWORD_KEY).asString(null).get();
    }
}
