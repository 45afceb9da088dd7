/*
 * Runs a token client against a CI server that startCi launches once for the whole class, loaded
 * with client id and secret pairs from environment variables and then provisioned by the
 * functional test setup. Each test gets, refreshes or revokes tokens through CiTokenClient, or
 * checks config defaults and builder validation. Some tests add their own listeners: a UDP socket
 * that catches the event sent for an expiring password, and a local HTTP server that returns
 * chosen error statuses. Every test shares the one CI server, and stopCi shuts it down after the
 * last test.
 */
package com.cisco.collab.token4j.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.collab.stubs.ci.CiServer;
import com.cisco.collab.test.token4j.FunctionalTestSetup;
import com.cisco.collab.token4j.MachineTokenConfig;
import com.cisco.collab.token4j.TokenAuthDefaults;
import com.cisco.collab.token4j.TokenAuthImpl;
import com.cisco.collab.token4j.TokenRevocationConfig;
import com.cisco.collab.token4j.TokenScope;
import com.cisco.collab.token4j.beans.BearerTokenResponse;
import com.cisco.collab.token4j.beans.TokenResponse;
import com.cisco.collab.token4j.beans.TokenResponse.BeanType;
import com.cisco.collab.token4j.exceptions.Token4jException;
import com.cisco.collab.token4j.exceptions.Token4jRetryAfterException;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs token4j against the CI stand-in, started on the port of the cisIdbApiServiceUrl that the test run sets and
 * provisioned with the functional test accounts that the test run's settings name.
 */
class CiTokenClientTest {

    /**
     * These are read once, when the class loads; an unset variable leaves its constant null, and
     * URI.create in startCi then fails before any test runs.
     */
    private static final String CI_URL = System.getenv("cisIdbApiServiceUrl");
    private static final String ORG_ID = System.getenv("machineAccountOrgId");
    private static final String SERVICE_USER = System.getenv("serviceAccountUserName");
    private static final String SERVICE_PASSWORD = System.getenv("serviceAccountPassword");
    private static CiServer ci;

    @BeforeAll
    static void startCi() throws Exception {
        // Maps client id to secret for the two client pairs the server accepts; if both ids were
        // equal, the later put would replace the admin secret.
        final Map<String, String> clients = new HashMap<>();
        clients.put(System.getenv("adminClientId"), System.getenv("adminClientSecret"));
        clients.put(System.getenv("orgClientId"), System.getenv("orgClientSecret"));
        // Only the port of the configured URL is used, so configs that point at CI_URL reach this
        // server only when that URL's host is this machine.
        ci = CiServer.start(URI.create(CI_URL).getPort(), clients);
        // Runs after start so that the accounts it provisions land on the running server.
        FunctionalTestSetup.main(new String[0]);
    }

    @AfterAll
    static void stopCi() {
        ci.stop();
    }

    @Test
    void tokenForCredentialsWithAndWithoutOrgId() throws Exception {
        // The default service credentials must yield a NEW bean with both tokens and the Bearer
        // type.
        final CiTokenClient client = new CiTokenClient(MachineTokenConfig.SERVICE_TOKEN_CONFIG);
        final TokenResponse token = client.getToken(TokenAuthDefaults.DEFAULT_SERVICE_TOKEN_AUTH);
        assertEquals(BeanType.NEW, token.getBeanType());
        assertNotNull(token.getAccessToken());
        assertNotNull(token.getRefreshToken());
        assertEquals("Bearer", token.getTokenType());

        // The same user with an explicit org id succeeds when the id matches ORG_ID, while a
        // random org id makes getToken throw.
        final TokenAuthImpl inOrg = new TokenAuthImpl(SERVICE_USER, SERVICE_PASSWORD);
        inOrg.setOrgId(UUID.fromString(ORG_ID));
        assertEquals(BeanType.NEW, client.getToken(inOrg).getBeanType());
        inOrg.setOrgId(UUID.randomUUID());
        assertThrows(Token4jException.class, () -> client.getToken(inOrg));
    }

    @Test
    void tokenIsRefreshedAndRevokedOnce() throws Exception {
        final CiTokenClient client = new CiTokenClient(MachineTokenConfig.SERVICE_TOKEN_CONFIG);
        final TokenResponse token = client.getToken(TokenAuthDefaults.DEFAULT_SERVICE_TOKEN_AUTH);

        // Passing the earlier response back into getToken refreshes it: the REFRESH result keeps
        // the refresh token but carries a new access token.
        final TokenResponse refreshed = client.getToken(token);
        assertEquals(BeanType.REFRESH, refreshed.getBeanType());
        assertEquals(token.getRefreshToken(), refreshed.getRefreshToken());
        assertNotEquals(token.getAccessToken(), refreshed.getAccessToken());

        // Revocation authenticates with the admin client pair, and the second revoke of the same
        // token must throw, so a token can be revoked only once.
        final TokenRevocationConfig revocation = TokenRevocationConfig.newBuilder()
                .token(refreshed.getAccessToken())
                .clientId(System.getenv("adminClientId"))
                .clientSecret(System.getenv("adminClientSecret"))
                .build();
        client.revokeToken(revocation);
        assertThrows(Token4jException.class, () -> client.revokeToken(revocation));
        // A BearerTokenResponse built with no fields cannot be refreshed; the third argument is
        // only the failure message.
        assertThrows(Token4jException.class,
                () -> client.getToken(new BearerTokenResponse()), "empty bearer token");
    }

    @Test
    void expiringPasswordSendsEvent() throws Exception {
        // Bound on loopback at eventBrokerPort before getToken runs, so the datagram the client
        // sends is not lost to an unopened port.
        try (DatagramSocket broker = new DatagramSocket(Integer.parseInt(System.getenv("eventBrokerPort")),
                InetAddress.getLoopbackAddress())) {
            // Without the timeout a missing event would block receive forever; after 5000 ms it
            // throws and fails the test.
            broker.setSoTimeout(5000);
            final TokenResponse token = new CiTokenClient(MachineTokenConfig.MACHINE_TOKEN_CONFIG)
                    .getToken(TokenAuthDefaults.DEFAULT_MACHINE_TOKEN_AUTH);
            assertNotNull(token.getAccessToken());

            // A datagram longer than 8192 bytes would be cut short and could lose the asserted
            // fields; only getLength bytes are decoded.
            final DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            broker.receive(packet);
            final String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // A WebApp SAEVENT line is expected, with a warning-level Security.PasswordExpiration
            // event for the machine account and accountExpiration 7.
            assertTrue(line.contains("WebApp SAEVENT {"), line);
            assertTrue(line.contains("\"id\":\"Security.PasswordExpiration\""), line);
            assertTrue(line.contains("\"level\":\"warning\""), line);
            assertTrue(line.contains("\"userName\":\"machine-account@security.test\""), line);
            assertTrue(line.contains("\"accountExpiration\":7"), line);
        }
    }

    @Test
    void errorsCarryCiMessageTrackingIdAndRetryAfter() throws Exception {
        // A wrong password must give a message holding the HTTP status, CI's error text and the
        // request's TrackingID with the token4j_ prefix.
        final Token4jException wrongPassword = assertThrows(Token4jException.class,
                () -> new CiTokenClient(MachineTokenConfig.SERVICE_TOKEN_CONFIG)
                        .getToken(new TokenAuthImpl(SERVICE_USER, "wrong")));
        assertTrue(wrongPassword.getMessage().contains("HTTP 401 - The account name or password is incorrect"),
                wrongPassword.getMessage());
        assertTrue(wrongPassword.getMessage().contains("TrackingID: token4j_"), wrongPassword.getMessage());

        // These hand values between the test thread and the server's handler thread, and the
        // status is read on each request, so one server covers both cases.
        final AtomicReference<String> status = new AtomicReference<>();
        final AtomicReference<String> trackingId = new AtomicReference<>();
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            trackingId.set(exchange.getRequestHeaders().getFirst("TrackingID"));
            exchange.getResponseHeaders().set("Retry-After", "30");
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(Integer.parseInt(status.get()), -1);
            exchange.close();
        });
        server.start();
        try {
            // Copies the service config and changes only the URL, so the client talks to the local
            // server.
            final CiTokenClient client = new CiTokenClient(MachineTokenConfig.from(MachineTokenConfig.SERVICE_TOKEN_CONFIG)
                    .cisIdbApiServiceUrl("http://127.0.0.1:" + server.getAddress().getPort()).build());
            // A 429 status with Retry-After 30 must yield Token4jRetryAfterException holding 30,
            // and the request must have carried a TrackingID header starting with token4j_.
            status.set("429");
            final Token4jRetryAfterException retry = assertThrows(Token4jRetryAfterException.class,
                    () -> client.getToken(TokenAuthDefaults.DEFAULT_SERVICE_TOKEN_AUTH));
            assertEquals(Integer.valueOf(30), retry.getRetryAfter());
            assertTrue(trackingId.get().startsWith("token4j_"), trackingId.get());

            // A 500 status sends the same Retry-After header yet must give a plain
            // Token4jException, so the retry type follows the status and not the header.
            status.set("500");
            final Token4jException plain = assertThrows(Token4jException.class,
                    () -> client.getToken(TokenAuthDefaults.DEFAULT_SERVICE_TOKEN_AUTH));
            assertFalse(plain instanceof Token4jRetryAfterException);
        } finally {
            // Stops at once, with no grace period, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    void defaultsComeFromSettingsAndBuilderRefusesMissingClientOrScope() {
        // The static defaults must come from the same environment variables the test reads.
        assertEquals(CI_URL, MachineTokenConfig.MACHINE_TOKEN_CONFIG.getCisIdbApiServiceUrl());
        assertEquals(System.getenv("orgClientId"), MachineTokenConfig.ORG_TOKEN_CONFIG.getClientId());
        assertEquals(System.getenv("adminClientSecret"), MachineTokenConfig.SERVICE_TOKEN_CONFIG.getClientSecret());
        assertEquals(UUID.fromString(ORG_ID), TokenAuthDefaults.DEFAULT_MACHINE_TOKEN_AUTH.getOrgId());
        assertTrue(TokenAuthDefaults.DEFAULT_ORG_TOKEN_AUTH.isAdminUser());

        // The builder must refuse a missing client id, a missing secret and a missing scope, in
        // that order.
        assertThrows(IllegalArgumentException.class,
                () -> MachineTokenConfig.newBuilder().clientSecret("s").scope(TokenScope.CISCOUC_ADMIN).build());
        assertThrows(IllegalArgumentException.class,
                () -> MachineTokenConfig.newBuilder().clientId("c").scope(TokenScope.CISCOUC_ADMIN).build());
        assertThrows(IllegalArgumentException.class,
                () -> MachineTokenConfig.newBuilder().clientId("c").clientSecret("s").build());
    }
}
