/*
 * Turns events into JSON with Jackson and writes them, with a prefix, through a log4j logger at a
 * level that matches the event's severity. Each appender gets its own logger, built on first use
 * by a Guava loading cache. The cache loader registers a new logger config in the current log4j
 * configuration and attaches the appender to it. The no-argument constructor wraps a socket
 * appender in an exception-logging appender, starts it and uses it as the key. If the event can't
 * be serialized, the failure is logged locally and the event is not sent.
 */
package com.cisco.collab.events.logger;

import com.cisco.collab.events.Event;
import com.cisco.collab.events.EventLevel;
import com.cisco.collab.events.utils.ExceptionLoggingAppender;
import com.cisco.collab.events.utils.SocketAppenderUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSender {
    private static final Logger LOG = LoggerFactory.getLogger( EventSender.class );
    // Mutex to lock all logger modification operations.
    private static final Object LOGGER_LOCK = new Object();
    private static final String SA_EVENT = "SAEVENT";
    private static final String SA_EVENT_ANALYTICS = SA_EVENT + "_ANLY";
    private static final String BASE_LOGGER_NAME = "EVENT_SENDER";
    private static final String FORMAT_STRING = "{} {}";
    /**
     * Shared by every sender and only used to write values, never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Cache to hold one event sender logger per unique appender.
     * Builds and initializes logger and adds appender upon first time load.
     */
    private static final LoadingCache<Appender, org.apache.logging.log4j.core.Logger> LOGGER_CACHE = CacheBuilder.newBuilder().build(
            new LoggerAppenderLoader() );
    /**
     * Comes from LOGGER_CACHE, so senders built with the same appender key share one logger.
     */
    private final org.apache.logging.log4j.core.Logger eventLogger;

    public EventSender() {
        this.eventLogger = getEventLogger();
    }

    public EventSender( final Appender appender ) {
        this.eventLogger = getEventLogger( appender );
    }

    /**
     * Send the object to the specified endpoint.
     */
    public void send( final Event event ) {
        // The logged prefix becomes "WebApp SAEVENT".
        send( event, SA_EVENT );
    }

    public void sendAnalytics( final Event event ) {
        // The logged prefix becomes "WebApp SAEVENT_ANLY", which sets analytics events apart from
        // regular ones.
        send( event, SA_EVENT_ANALYTICS );
    }


    public void send( final Event event, final String prefix ) {
        final String actualPrefix = "WebApp " + prefix;
        try {
            // The level must not be null, because a switch on null throws NullPointerException,
            // which the catch below does not handle.
            final EventLevel eventLevel = event.getEventLevel();

            // EMERGENCY, ALERT, CRITICAL and ERROR all map to error, and NOTICE shares info. The
            // event is serialized only inside the chosen branch.
            switch ( eventLevel ) {
                case EMERGENCY:
                case ALERT:
                case CRITICAL:
                case ERROR:
                    eventLogger.error( FORMAT_STRING, actualPrefix, MAPPER.writeValueAsString( event ) );
                    break;
                case DEBUG:
                    eventLogger.debug( FORMAT_STRING, actualPrefix, MAPPER.writeValueAsString( event ) );
                    break;
                case INFORMATIONAL:
                case NOTICE:
                    eventLogger.info( FORMAT_STRING, actualPrefix, MAPPER.writeValueAsString( event ) );
                    break;
                case WARNING:
                    eventLogger.warn( FORMAT_STRING, actualPrefix, MAPPER.writeValueAsString( event ) );
                    break;
                // Reached by none of the current EventLevel constants; if it were, the event would
                // be dropped silently.
                default:
                    break;
            }
        } catch ( IOException ioException ) {
            // Jackson's serialization exceptions extend IOException, so they land here.
            LOG.error( "Unable to write event JSON.", ioException );
        }
    }

    private org.apache.logging.log4j.core.Logger getEventLogger() {
        final ExceptionLoggingAppender appender = new ExceptionLoggingAppender( SocketAppenderUtil.getSocketAppender() );
        // Started before it reaches the cache, so the logger can write through it right away.
        appender.start();
        return getEventLogger( appender );
    }

    private org.apache.logging.log4j.core.Logger getEventLogger( final Appender appender ) {
        // Exceptions thrown by the loader come back wrapped in an unchecked exception.
        return LOGGER_CACHE.getUnchecked( appender );
    }

    private static final class LoggerAppenderLoader extends CacheLoader<Appender, org.apache.logging.log4j.core.Logger> {
        @Override
        public org.apache.logging.log4j.core.Logger load( final Appender appender ) throws Exception {
            final LoggerContext ctx = ( LoggerContext ) LogManager.getContext( false );
            final Configuration config = ctx.getConfiguration();
            // For example, an appender named "sock" with hash code 42 gives "EVENT_SENDERsock42".
            final String loggerName = BASE_LOGGER_NAME + appender.getName() + appender.hashCode();

            // Additivity is "false" and the appender refs are empty, so events go only to the
            // appender added below and not to parent loggers.
            final LoggerConfig loggerConfig = LoggerConfig.createLogger( false, Level.ALL, loggerName, Boolean.FALSE.toString(), new AppenderRef[] {}, null, config, null );

            loggerConfig.addAppender( appender, null, null );

            // Serializes changes to the shared configuration among concurrent cache loads.
            synchronized ( LOGGER_LOCK ) {
                config.addLogger( loggerName, loggerConfig );
            }

            return ctx.getLogger( loggerName );
        }
    }
}
