/*
 * Stand-in for the provisioner library, which no registry serves: only the members that FunctionalTestSetup calls,
 * creating CI customers and users through the CI stand-in (stubs/ci-server).
 */
package com.cisco.collab.provisioner.cis.binding;

import com.cisco.collab.provisioner.core.DefaultProvisionerConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Creates one kind of bean in CI by a JSON POST to its collection.
 *
 * @param <T> the bean type
 */
public abstract class CisBinding<T> {

    private static final int HTTP_CREATED = 201;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final DefaultProvisionerConfig config;
    private final String path;

    protected CisBinding(final DefaultProvisionerConfig config, final String path) {
        this.config = config;
        this.path = path;
    }

    /**
     * @param bean the bean to create
     * @throws IOException when CI can't be reached or does not answer 201 Created
     */
    public void create(final T bean) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(config.getCisIdbApiServiceUrl() + path)
                .openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            MAPPER.writeValue(out, bean);
        }
        final int status = connection.getResponseCode();
        if (status != HTTP_CREATED) {
            throw new IOException("POST " + path + " failed: HTTP " + status + " " + read(connection.getErrorStream()));
        }
    }

    private static String read(final InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}
