/*
 * Wraps another Log4j appender so that failures while appending are logged through SLF4J instead
 * of reaching the caller. It copies the delegate's filter and layout, takes a name built from the
 * delegate's, and forwards each event to the delegate.
 */
package com.cisco.collab.events.utils;

import org.apache.logging.log4j.LoggingException;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExceptionLoggingAppender extends AbstractAppender {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionLoggingAppender.class);

    private final AbstractAppender delegate;
    private final Logger logger;

    public ExceptionLoggingAppender(final AbstractAppender delegate) {
        this(delegate, LOG);
    }

    public ExceptionLoggingAppender(final AbstractAppender delegate, final Logger logger) {
        // super runs before any check, so a null delegate fails here. The name joins this class's
        // simple name with the delegate's, for example
        // ExceptionLoggingAppenderEVENT_SYSLOG_APPENDER_UDP.
        super(
                ExceptionLoggingAppender.class.getSimpleName() + delegate.getName(),
                delegate.getFilter(),
                delegate.getLayout());
        if (logger == null) {
            throw new IllegalArgumentException("Logger must not be null");
        }
        this.delegate = delegate;
        this.logger = logger;
    }

    @Override
    public void append(final LogEvent event) {
        // LoggingException is a RuntimeException, so its catch must come first. It is logged at
        // warn and any other RuntimeException at error, while Errors still propagate.
        try {
            delegate.append(event);
        } catch (final LoggingException e) {
            logger.warn("Failed to send event '{}'", event.getMessage(), e); // Log exception and don't propagate further
        } catch (final RuntimeException e) {
            logger.error("Unexpected exception while sending event '{}'", event.getMessage(), e);
        }
    }
}
