/*
 * Static helpers that render a throwable as text, either in full or cut to a frame limit, and name
 * its type; each returns a non-null string even for a null throwable.
 */
package com.bralera.tools.autoconfigure.bean.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for log lines and metric tags.
 */
public final class ExceptionTokenizer {

    private static final String UNKNOWN = "Unknown";

    private ExceptionTokenizer() {
    }

    /**
     * The whole stack trace, causes included; an empty string for null.
     */
    public static String stringifyStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // printStackTrace writes into the in-memory writer, so the whole trace comes back as one
        // string using the platform line separator.
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The exception's own line and at most maxFrames of its frames.
     */
    public static String stringifyStackTrace(Throwable throwable, int maxFrames) {
        if (throwable == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(throwable.toString());
        StackTraceElement[] frames = throwable.getStackTrace();
        // A zero or negative limit leaves only the first line; with 10 frames and maxFrames 3 the
        // result is that line plus three "at" lines, and causes are never added.
        for (int i = 0; i < Math.min(maxFrames, frames.length); i++) {
            builder.append(System.lineSeparator()).append("\tat ").append(frames[i]);
        }
        return builder.toString();
    }

    /**
     * The simple class name of the exception, "Unknown" for null; never null.
     */
    public static String errorType(Throwable throwable) {
        return throwable == null ? UNKNOWN : throwable.getClass().getSimpleName();
    }
}
