/*
 * Stand-in for the provisioner library, which no registry serves: only the members that FunctionalTestSetup calls,
 * creating CI customers and users through the CI stand-in (stubs/ci-server).
 */
package com.cisco.collab.provisioner.cis;

import com.cisco.collab.provisioner.cis.binding.CisBinding;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Loads beans from a classpath XML resource (a root element holding one element a bean) and creates them in CI.
 *
 * @param <T> the bean type
 */
public abstract class CisProvisioner<T> {

    private static final XmlMapper XML_MAPPER = new XmlMapper();

    private final CisBinding<T> binding;
    private final Class<T> type;

    protected CisProvisioner(final CisBinding<T> binding, final Class<T> type) {
        this.binding = binding;
        this.type = type;
    }

    /**
     * @param resource the classpath resource, e.g. /cisUsers.xml
     * @return the beans it holds
     * @throws IOException when the resource is missing or malformed
     */
    public List<T> loadAll(final String resource) throws IOException {
        try (InputStream in = CisProvisioner.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("resource not found: " + resource);
            }
            return XML_MAPPER.readValue(in, XML_MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        }
    }

    /**
     * Creates the beans in order, stopping at the first failure.
     *
     * @param beans the beans to create
     * @throws IOException when one can't be created
     */
    public void createAll(final List<T> beans) throws IOException {
        for (final T bean : beans) {
            binding.create(bean);
        }
    }
}
