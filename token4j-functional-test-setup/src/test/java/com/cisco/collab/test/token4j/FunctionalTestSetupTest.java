/*
 * Checks FunctionalTestSetup against a local CiServer. The server listens on the port of the
 * cisIdbApiServiceUrl environment setting, and the setup posts to that same address. The one test
 * relies on the server keeping state between calls. The first setup run creates the accounts. Each
 * loaded user must then get a bearer token. A second run must fail with HTTP 409 on /customers.
 * Once the server is stopped, a third run must fail to connect.
 */
package com.cisco.collab.test.token4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.collab.provisioner.cis.UserCisProvisioner;
import com.cisco.collab.provisioner.cis.beans.ProvisionCisUser;
import com.cisco.collab.provisioner.cis.binding.UsersProvisionerCisBinding;
import com.cisco.collab.provisioner.core.DefaultProvisionerConfig;
import com.cisco.collab.stubs.ci.CiServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Provisions the CI stand-in, started on the port of the cisIdbApiServiceUrl that the test run sets.
 */
class FunctionalTestSetupTest {

    /**
     * Comes from the environment and is null when unset. URI.create then throws
     * NullPointerException before any server starts.
     */
    private static final String CI_URL = System.getenv("cisIdbApiServiceUrl");

    @Test
    void provisionsOnceThenFailsOnDuplicateAndWithoutCi() throws Exception {
        // Unlike the generator test, this passes an empty map as the second argument.
        final CiServer ci = CiServer.start(URI.create(CI_URL).getPort(), Collections.emptyMap());
        try {
            // Runs on a freshly started server, so nothing it posts exists yet.
            FunctionalTestSetup.main(new String[0]);

            final DefaultProvisionerConfig config = new DefaultProvisionerConfig();
            // Reads the same resource that the setup posted, so the list names exactly the users
            // that were just created.
            final List<ProvisionCisUser> users = new UserCisProvisioner(new UsersProvisionerCisBinding(config), config)
                    .loadAll(FunctionalTestSetup.CIS_USER_RESOURCE);
            assertEquals(6, users.size());
            for (final ProvisionCisUser user : users) {
                // The email is the failure message, so an assertion names the user that could not
                // get a token.
                assertEquals(200, bearerTokenStatus(user), user.getEmail());
            }

            // The repeat run posts the same customers again, and CisBinding turns the non-201
            // answer into an IOException. Matching /customers shows that a customer post is the
            // first to fail.
            final IOException duplicate = assertThrows(IOException.class, () -> FunctionalTestSetup.main(new String[0]));
            assertTrue(duplicate.getMessage().contains("POST /customers failed: HTTP 409"), duplicate.getMessage());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            ci.stop();
        }
        // Nothing listens on the port any more, so opening the connection fails with
        // ConnectException instead of returning an HTTP status.
        assertThrows(ConnectException.class, () -> FunctionalTestSetup.main(new String[0]));
    }

    private static int bearerTokenStatus(final ProvisionCisUser user) throws IOException {
        // The user's org id is part of the token path, so each user is checked inside its own org.
        final HttpURLConnection connection = (HttpURLConnection) new URL(CI_URL + "/token/" + user.getOrgId()
                + "/v2/actions/GetBearerToken/invoke").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Sends the name and password fields that BearerTokenRequest also carries, leaving out
            // adminUser.
            out.write(("{\"name\":\"" + user.getEmail() + "\",\"password\":\"" + user.getPassword() + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and returns the status, including 4xx codes, without
        // throwing.
        return connection.getResponseCode();
    }
}
