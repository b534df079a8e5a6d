package com.bralera.tools.autoconfigure.bean.logger;

/**
 * Returns true only for the 1st, 10th, 100th and every 1000th occurrence
 * (1, 10, 100, 1000, 2000, 3000 ...)
 * in order to limit log spam.
 */
public final class LogThrottle {

    private LogThrottle() {
    }

    /**
     * Occurrence 0 also passes, since 0 % 1000 == 0.
     */
    public static boolean shouldLog(long occurrence) {
        return isEarly(occurrence) || isLate(occurrence);
    }

    public static boolean isEarly(long occurrence) {
        return occurrence == 1 || occurrence == 10;
    }

    public static boolean isLate(long occurrence) {
        // Negative multiples of 1000 pass too; the remainder check has no lower bound.
        return occurrence == 100 || occurrence % 1000 == 0;
    }

}
