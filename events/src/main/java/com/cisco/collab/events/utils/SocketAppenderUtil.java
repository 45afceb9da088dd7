/*
 * Builds and starts Log4j SocketAppenders that send RFC 5424 syslog lines to an event broker. The
 * broker's host, port, protocol and client key store are read from environment variables through
 * an Archaius property factory. getSocketAppender(protocol) assembles the layout, the socket
 * options and, for SSL only, an SslConfiguration, then starts the appender before returning it. A
 * default appender is built once during class initialization with the configured protocol, and
 * every getSocketAppender() call shares it; the overload with a protocol builds a new appender on
 * each call. PROPERTY_FACTORY must stay declared above DEFAULT_APPENDER, because static
 * initializers run in textual order.
 */
package com.cisco.collab.events.utils;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.Property;
import com.netflix.archaius.api.PropertyFactory;
import com.netflix.archaius.config.EnvironmentConfig;

import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.SocketAppender;
import org.apache.logging.log4j.core.layout.Rfc5424Layout;
import org.apache.logging.log4j.core.net.Facility;
import org.apache.logging.log4j.core.net.Protocol;
import org.apache.logging.log4j.core.net.SocketOptions;
import org.apache.logging.log4j.core.net.ssl.KeyStoreConfiguration;
import org.apache.logging.log4j.core.net.ssl.SslConfiguration;
import org.apache.logging.log4j.core.net.ssl.StoreConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SocketAppenderUtil {

    private static final Logger LOG = LoggerFactory.getLogger(SocketAppenderUtil.class);

    private static final String UNDERSCORE = "_";
    private static final String EVENT_BROKER_HOST_KEY = "eventBrokerHost";
    private static final String EVENT_BROKER_PORT_KEY = "eventBrokerPort";
    private static final String EVENT_BROKER_PROTOCOL_KEY = "eventBrokerProtocol";
    private static final String EVENT_KEYSTORE_KEY = "eventBrokerClientKeyStoreEncodedBytes";
    private static final String EVENT_KEYSTORE_PASSWORD_KEY = "eventBrokerClientKeyStorePassword";

    /**
     * Used when the matching variable is unset, giving UDP to localhost on port 514.
     */
    private static final String DEFAULT_HOST = "localhost";
    private static final Protocol DEFAULT_PROTOCOL = Protocol.UDP;
    private static final int DEFAULT_PORT = 514;

    private static final String TLS_PROTOCOL_VERSION = "TLSv1.2";
    private static final boolean INCLUDE_NEW_LINE = true;
    private static final boolean INCLUDE_MDC = true;
    private static final String MDC_ID = "EVENT_SYSLOG_APPENDER_MDC";
    private static final String SYSLOG_APPENDER_ID = "EVENT_SYSLOG_APPENDER";
    private static final String SYSLOG_APPENDER_NAME = "EVENT_SYSLOG_APPENDER";
    private static final int SOCKET_TIMEOUT_MS = 5 * 1000;
    private static final PropertyFactory PROPERTY_FACTORY = new DefaultPropertyFactory(new EnvironmentConfig());
    /**
     * Built last among the statics. An unrecognised protocol name makes Protocol.valueOf throw
     * here, which fails class initialization.
     */
    private static final SocketAppender DEFAULT_APPENDER = initSocketAppender();

    private SocketAppenderUtil() {
        // hide implicit constructor
    }

    private static SocketAppender initSocketAppender() {
        return getSocketAppender(getEventBrokerProtocol());
    }
    public static SocketAppender getSocketAppender() {
        return DEFAULT_APPENDER;
    }

    public static SocketAppender getSocketAppender(final Protocol protocol) {
        // The arguments are positional, so their order must match createLayout's signature. The
        // SSL-dependent boolean is the TLS message format flag, true only for Protocol.SSL, and
        // the nulls leave the other options at the layout's defaults.
        final Layout<?> layout = Rfc5424Layout.createLayout(
            Facility.LOCAL0,
            SYSLOG_APPENDER_ID,
            18060,
            INCLUDE_NEW_LINE,
            MDC_ID,
            null,
            null,
            INCLUDE_MDC,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            Protocol.SSL.equals(protocol),
            null,
            null);

        // Keep-alive is on, and reads time out after 5 * 1000 = 5000 ms.
        final SocketOptions socketOptions = new SocketOptions();
        socketOptions.setKeepAlive(true);
        socketOptions.setSoTimeout(SOCKET_TIMEOUT_MS);

        // immediateFail together with ignoreExceptions false makes a send on a down connection
        // throw instead of waiting, which a wrapper such as ExceptionLoggingAppender can catch.
        // The name gets the protocol appended, for example EVENT_SYSLOG_APPENDER_UDP.
        final SocketAppender appender = SocketAppender.newBuilder()
            .withHost(getEventBrokerHost())
            .withPort(getEventBrokerPort())
            .withProtocol(protocol)
            .withSslConfiguration(getSslConfiguration(protocol))
            .withConnectTimeoutMillis(AppenderConst.CONNECT_TIMEOUT_MS)
            .withReconnectDelayMillis(AppenderConst.RECONNECTION_DELAY_MS)
            .withImmediateFail(true)
            .withImmediateFlush(true)
            .withIgnoreExceptions(false)
            .withAdvertise(false)
            .withLayout(layout)
            .withName(SYSLOG_APPENDER_NAME + UNDERSCORE + protocol)
            .withSocketOptions(socketOptions)
            .build();

        // Started here so callers receive an appender that is ready for events; stopping it is up
        // to them.
        appender.start();
        return appender;
    }

    /**
     * Returns null for non-SSL protocols, and also when the key store configuration fails, after
     * logging which variables to check. For SSL it fixes TLSv1.2, uses the JVM's default key
     * manager algorithm and passes null for the trust store configuration.
     */
    private static SslConfiguration getSslConfiguration(final Protocol protocol) {
        try {
            if(!Protocol.SSL.equals(protocol)) {
                return null;
            }
            final String eventClientKeyStorePassword = getEventClientKeyStorePassword();
            // The password property defaults to "", so an unset password becomes an empty char
            // array, and the null branch applies only if get() returns null.
            final KeyStoreConfiguration keystoreConfig = new DynamicClientKeyStoreConfigurationFactory(
                EVENT_KEYSTORE_KEY,
                eventClientKeyStorePassword != null ? eventClientKeyStorePassword.toCharArray() : null,
                KeyManagerFactory.getDefaultAlgorithm(),
                PROPERTY_FACTORY).getKeyStoreConfiguration();

            return SslConfiguration.createSSLConfiguration(TLS_PROTOCOL_VERSION, keystoreConfig, null);
        } catch (StoreConfigurationException e) {
            LOG.error("An error occurred when trying to create KeyStoreConfiguration. Check {} and {} environment variables.",
                EVENT_KEYSTORE_KEY, EVENT_KEYSTORE_PASSWORD_KEY, e);
        }
        return null;
    }

    private static String getEventBrokerHost() {
        final Property<String> eventBrokerHost = PROPERTY_FACTORY.getProperty(EVENT_BROKER_HOST_KEY).asString(DEFAULT_HOST);
        return eventBrokerHost.get();
    }

    private static Protocol getEventBrokerProtocol() {
        final Property<String> eventBrokerProtocol = PROPERTY_FACTORY.getProperty(EVENT_BROKER_PROTOCOL_KEY).asString(DEFAULT_PROTOCOL.name());
        // Upper-casing lets "ssl" or "Tcp" map to SSL or TCP, while any name outside the Protocol
        // enum throws IllegalArgumentException.
        return Protocol.valueOf(StringUtils.upperCase(eventBrokerProtocol.get()));
    }

    private static int getEventBrokerPort() {
        final Property<Integer> eventBrokerPort = PROPERTY_FACTORY.getProperty(EVENT_BROKER_PORT_KEY).asInteger(DEFAULT_PORT);
        return eventBrokerPort.get();
    }

    private static String getEventClientKeyStorePassword() {
        final Property<String> keyStorePassword = PROPERTY_FACTORY.getProperty(EVENT_KEYSTORE_PASSWORD_KEY).asString("");
        return keyStorePassword.get();
    }
}
