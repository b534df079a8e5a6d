package com.bralera.tools.autoconfigure.bean.network.trace;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.logging.LogLevel;

/**
 * Simple logger for incomes and outcomes requests.
 * Only <code>TRACE</code> is logged at its own level; every other level is logged as <code>INFO</code>.
 */
public class TracingLogger {
    /**
     * Every message goes to the logger named after this class, whichever class calls these
     * methods.
     */
    private final static Logger logger = LogManager.getLogger(TracingLogger.class);

    public TracingLogger() {
    }

    /**
     * Start level <code>INFO</code>
     *
     * @param requestId       request ID (or request UUID)
     * @param remoteAddress   remote address
     * @param host            target host
     * @param applicationPath desired application path
     */
    public void logIncomeRequest(String requestId,
                                 String remoteAddress,
                                 String host,
                                 String applicationPath) {
        // "empty" fills the internal request id slot when the caller has none.
        logIncomeRequest(requestId, "empty", remoteAddress, host, applicationPath, LogLevel.INFO);
    }

    /**
     * @param requestId       request ID (or request UUID)
     * @param remoteAddress   remote address
     * @param host            target host
     * @param applicationPath desired application path
     * @param logLevel        desired log level
     */
    public void logIncomeRequest(String requestId,
                                 String remoteAddress,
                                 String host,
                                 String applicationPath,
                                 LogLevel logLevel) {
        logIncomeRequest(requestId, "empty", remoteAddress, host, applicationPath, logLevel);
    }

    /**
     * Start level <code>INFO</code>
     *
     * @param requestId         request ID (or request UUID)
     * @param internalRequestId internal request ID
     * @param remoteAddress     remote address
     * @param host              target host
     * @param applicationPath   desired application path
     */
    public void logIncomeRequest(String requestId,
                                 String internalRequestId,
                                 String remoteAddress,
                                 String host,
                                 String applicationPath) {
        logIncomeRequest(requestId, internalRequestId, remoteAddress, host, applicationPath, LogLevel.INFO);
    }

    /**
     * @param requestId         request ID (or request UUID)
     * @param internalRequestId internal request ID
     * @param remoteAddress     remote address
     * @param host              target host
     * @param applicationPath   desired application path
     * @param logLevel          desired log level
     */
    public void logIncomeRequest(String requestId,
                                 String internalRequestId,
                                 String remoteAddress,
                                 String host,
                                 String applicationPath,
                                 LogLevel logLevel) {
        // Only TRACE keeps its own level; any other LogLevel, OFF included, is written at INFO. A
        // null logLevel makes this switch throw NullPointerException.
        switch (logLevel) {
            // The placeholder order differs from the parameter order: internalRequestId is printed
            // last.
            case TRACE -> logger.trace("Income request {} from {} to {} {}, internal request {}.",
                    requestId, remoteAddress, host, applicationPath, internalRequestId);
            default -> logger.info("Income request {} from {} to {} {}, internal request {}.",
                    requestId, remoteAddress, host, applicationPath, internalRequestId);
        }
    }

    /**
     * Start level <code>INFO</code>
     *
     * @param requestId request ID (or request UUID)
     * @param uri       target URI
     */
    public void logOutcomeRequest(String requestId, URI uri) {
        // Delegates through the URI overload, so a null uri is logged as "empty" rather than
        // "null".
        logOutcomeRequest(requestId, "empty", uri, LogLevel.INFO);
    }

    /**
     * @param requestId request ID (or request UUID)
     * @param uri       target URI
     * @param logLevel  desired log level
     */
    public void logOutcomeRequest(String requestId, URI uri, LogLevel logLevel) {
        logOutcomeRequest(requestId, "empty", uri, logLevel);
    }

    /**
     * Start level <code>INFO</code>
     *
     * @param requestId       request ID (or request UUID)
     * @param applicationPath target application path
     */
    public void logOutcomeRequest(String requestId, String applicationPath) {
        // A null applicationPath is not replaced here and appears as "null" in the message.
        logOutcomeRequest(requestId, "empty", applicationPath, LogLevel.INFO);
    }

    /**
     * @param requestId       request ID (or request UUID)
     * @param applicationPath target application path
     * @param logLevel        desired log level
     */
    public void logOutcomeRequest(String requestId, String applicationPath, LogLevel logLevel) {
        logOutcomeRequest(requestId, "empty", applicationPath, logLevel);
    }

    /**
     * Start level <code>INFO</code>
     *
     * @param requestId         request ID (or request UUID)
     * @param internalRequestId internal request ID
     * @param uri               target URI
     */
    public void logOutcomeRequest(String requestId, String internalRequestId, URI uri) {
        logOutcomeRequest(requestId, internalRequestId, uri == null ? "empty" : uri.getRawPath(),
                LogLevel.INFO);
    }

    /**
     * @param requestId         request ID (or request UUID)
     * @param internalRequestId internal request ID
     * @param uri               target URI
     * @param logLevel          desired log level
     */
    public void logOutcomeRequest(String requestId, String internalRequestId, URI uri, LogLevel logLevel) {
        logOutcomeRequest(requestId, internalRequestId, uri == null ? "empty" : uri.getRawPath(),
                logLevel);
    }

    /**
     * Start level <code>INFO</code>
     *
     * @param requestId         request ID (or request UUID)
     * @param internalRequestId internal request ID
     * @param applicationPath   target application path
     */
    public void logOutcomeRequest(String requestId, String internalRequestId, String applicationPath) {
        logOutcomeRequest(requestId, internalRequestId, applicationPath, LogLevel.INFO);
    }

    /**
     * @param requestId         request ID (or request UUID)
     * @param internalRequestId internal request ID
     * @param applicationPath   target application path
     * @param logLevel          desired log level
     */
    public void logOutcomeRequest(String requestId, String internalRequestId, String applicationPath, LogLevel logLevel) {
        // Same level mapping as the income log: TRACE stays at trace and everything else goes to
        // INFO. A null logLevel throws.
        switch (logLevel) {
            case TRACE -> logger.trace("Outcome request {} to {}, internal request {}.", requestId, applicationPath,
                    internalRequestId);
            default -> logger.info("Outcome request {} to {}, internal request {}.", requestId, applicationPath,
                    internalRequestId);
        }
    }
}
