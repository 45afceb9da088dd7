/*
 * Checks that a VCAP_APPLICATION value whose first character is not "{" gives an empty Cloud
 * Foundry configuration. An alive event then has no service instance id, but its host is still
 * 127.0.0.1.
 */
package com.cisco.collab.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.collab.events.utils.EventUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/**
 * Runs in its own test execution, whose VCAP_APPLICATION is not JSON.
 */
@EnabledIfEnvironmentVariable(named = "VCAP_APPLICATION", matches = "[^{].*")
class MalformedVcapApplicationTest {

    @Test
    void malformedConfigurationGivesEmptyMap() {
        assertTrue(EventUtil.getCloudFoundryConfiguration().isEmpty());
        final AliveEvent event = new AliveEvent();
        // Missing because the configuration map above is empty.
        assertNull(event.getEventSource().getServiceInstanceId());
        assertEquals("127.0.0.1", event.getDataParamObj().get("host"));
    }
}
