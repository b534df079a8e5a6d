/*
 * Holds the latest StatsValue for each StatsTypes entry in a concurrent map; createStatsValue
 * builds a value keyed by the enum's name, and updateServiceStatsValue stores it, replacing any
 * earlier value.
 */
package com.bralera.tools.autoconfigure.bean.system.stats;

import com.bralera.api.stats.v1.dto.StatsValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatsService {

    private static final Logger logger = LogManager.getLogger(StatsService.class);
    private final Map<StatsTypes, StatsValue> stats = new ConcurrentHashMap<>();

    public StatsValue fetchServiceHealthStatus(StatsTypes statsType) {
        return stats.get(statsType);
    }

    public StatsValue createStatsValue(StatsTypes statsType, Long value) {
        StatsValue statsValue = new StatsValue();
        statsValue.setKey(statsType.name());
        statsValue.setValue(value);
        return statsValue;
    }

    /**
     * A null value is ignored and the previous entry stays; the statsType argument, not the
     * value's key, decides where it is stored.
     */
    public void updateServiceStatsValue(StatsTypes statsType, StatsValue statsValue) {
        if (statsValue == null) {
            return;
        }
        stats.put(statsType, statsValue);
    }

    public Map<StatsTypes, StatsValue> getStats() {
        return stats;
    }
}
