/*
 * Runs EventSender end to end against a fake broker bound on loopback at BROKER_PORT. An alive
 * event sent with the default sender arrives as one UDP datagram. An audit event sent through a
 * caller-built TCP SocketAppender arrives as one line on an accepted connection. With no listener,
 * a sender wrapped in ExceptionLoggingAppender logs one warning instead of throwing. parse cuts
 * the JSON body out of each received line, and Jackson then reads it.
 */
package com.cisco.collab.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.collab.events.logger.EventSender;
import com.cisco.collab.events.utils.ExceptionLoggingAppender;
import com.cisco.collab.events.utils.SocketAppenderUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.core.appender.SocketAppender;
import org.apache.logging.log4j.core.net.Protocol;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

/**
 * Sends events to a syslog listener on the loopback port that the test run sets as eventBrokerPort.
 */
class EventSenderTest {

    /**
     * The port is read once, at class load; if eventBrokerPort is unset, parseInt(null) throws
     * NumberFormatException and no test in the class can run.
     */
    private static final int BROKER_PORT = Integer.parseInt(System.getenv("eventBrokerPort"));
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void aliveEventReachesBrokerOverUdpWithDeploymentDetails() throws Exception {
        // The socket must be bound before send, because a UDP datagram sent to a port with no
        // socket bound is simply dropped.
        try (DatagramSocket broker = new DatagramSocket(BROKER_PORT, InetAddress.getLoopbackAddress())) {
            // Without this timeout, receive would block forever if nothing arrives; with it,
            // receive throws SocketTimeoutException after 5 s and the test fails.
            broker.setSoTimeout(5000);
            final AliveEvent event = new AliveEvent();
            event.setServiceState(AliveEventState.POST_STOP);
            event.setServiceStateMessage("all good");
            assertEquals("all good", event.getServiceStateMessage());

            new EventSender().send(event);

            // A datagram longer than 8192 bytes would be cut to the buffer size, which breaks the
            // JSON and makes parse fail.
            final DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            broker.receive(packet);
            // Only the first getLength() bytes hold the message; the rest of the buffer is unused.
            final String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            final JsonNode json = parse(line, "WebApp SAEVENT {");
            // A syslog message opens with its "<PRI>" priority field, so the line must begin with
            // "<".
            assertTrue(line.startsWith("<"), line);
            assertTrue(json.get("ts").asLong() > 0);
            assertEquals("ServiceHealthStatus", json.get("id").asText());
            assertEquals("info", json.get("level").asText());
            assertEquals("ApplicationEvents", json.get("type").asText());
            // The constant POST_STOP is sent as "POST-STOP", not under its Java name.
            assertEquals("POST-STOP", json.at("/dataParam/serviceState").asText());
            assertEquals("all good", json.at("/dataParam/message").asText());
            // deployment details from serviceId, appName, clusterid, VCAP_APPLICATION and CF_INSTANCE_IP
            assertEquals("security-tests", json.at("/eventSource/serviceID").asText());
            assertEquals("1.0", json.at("/eventSource/serviceVersionID").asText());
            assertEquals("instance-1", json.at("/eventSource/serviceInstanceID").asText());
            assertEquals("test-cluster", json.at("/eventSource/hostname").asText());
            assertEquals("security", json.at("/dataParam/application_name").asText());
            assertEquals("127.0.0.1", json.at("/dataParam/host").asText());
        }
    }

    @Test
    void auditEventReachesBrokerOverTcpThroughCallersAppender() throws Exception {
        // A backlog of 1 is enough, because only the appender connects.
        try (ServerSocket broker = new ServerSocket(BROKER_PORT, 1, InetAddress.getLoopbackAddress())) {
            broker.setSoTimeout(5000);
            // The appender must connect while it is being built: accept runs next on this same
            // thread, before anything is sent, so a connection opened any later would leave accept
            // to time out after 5 s.
            final SocketAppender appender = SocketAppenderUtil.getSocketAppender(Protocol.TCP);
            try (Socket connection = broker.accept()) {
                final AuditEvent event = new AuditEvent();
                event.setTrackingID("test_1");
                event.setAuditParam(new AuditParam().put("action", "login").put("attempts", 2));

                // sendAnalytics rather than send, which is why the marker below is SAEVENT_ANLY.
                new EventSender(appender).sendAnalytics(event);

                connection.setSoTimeout(5000);
                // readLine returns one newline-ended line, or null if the connection closes first;
                // parse then fails on the null.
                final String line = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                        StandardCharsets.UTF_8)).readLine();
                final JsonNode json = parse(line, "WebApp SAEVENT_ANLY {");
                assertEquals("System.Audit", json.get("id").asText());
                assertEquals("SecurityEvents", json.get("type").asText());
                assertEquals("test_1", json.at("/keyParam/trackingID").asText());
                assertEquals("login", json.at("/dataParam/action").asText());
                assertEquals(2, json.at("/dataParam/attempts").asInt());
            } finally {
                // Stopping in finally releases the appender's connection even when an assertion
                // fails.
                appender.stop();
            }
        }
    }

    @Test
    void unreachableBrokerIsLoggedNotThrown() {
        final List<String> warnings = new ArrayList<>();
        // This JDK dynamic proxy stands in for the slf4j Logger: it records the first argument of
        // each warn call and does nothing for any other method.
        final Logger logger = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Logger.class},
                (proxy, method, args) -> {
                    if ("warn".equals(method.getName())) {
                        warnings.add(String.valueOf(args[0]));
                    }
                    // Logger methods that return primitive boolean must get a Boolean back,
                    // because a proxy handler that returns null for a primitive return type throws
                    // NullPointerException.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        // Nothing listens on BROKER_PORT in this test, so this TCP appender has no broker to
        // reach.
        final SocketAppender appender = SocketAppenderUtil.getSocketAppender(Protocol.TCP);
        try {
            final AliveEvent event = new AliveEvent();
            event.setServiceState(AliveEventState.FAILED);

            // The wrapper is expected to catch the appender's failure and report it through the
            // proxy logger rather than let it reach the caller.
            new EventSender(new ExceptionLoggingAppender(appender, logger)).send(event);

            // Exactly one warning means the failure was neither rethrown nor logged more than
            // once.
            assertEquals(1, warnings.size());
        } finally {
            appender.stop();
        }
    }

    private static JsonNode parse(final String line, final String marker) throws Exception {
        // Example: for "<14>… WebApp SAEVENT {\"ts\":1}", the 16-character marker starts at start.
        // start + 16 - 1 then points at its closing "{", so the substring is the JSON object
        // through the end of the line.
        final int start = line.indexOf(marker);
        // start must be above 0, not just found, so a line with no header before the marker also
        // fails.
        assertTrue(start > 0, line);
        return MAPPER.readTree(line.substring(start + marker.length() - 1));
    }
}
