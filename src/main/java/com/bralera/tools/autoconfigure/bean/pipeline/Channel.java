package com.bralera.tools.autoconfigure.bean.pipeline;

import java.util.Locale;

/**
 * Perimeter of traffic in RabbitMQ: an independent exchange per channel.
 * The value is folded into the exchange/queue name ({@code tvip.<env>.x.<channel>.<service>}).
 */
public enum Channel {
    DATA,

    NOTIFY;

    /** The token this channel contributes to names. */
    public String value() {
        // Renaming a constant renames every exchange and queue of that channel.
        return name().toLowerCase(Locale.ROOT);
    }
}
