package com.bralera.tools.autoconfigure.bean.network;

import com.bralera.tools.autoconfigure.bean.cache.CustomCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base class for services backed by a local cache.
 */
public abstract class LocalService<K, V> extends CustomCache<K, V> {

    /**
     * Static, so every subclass logs under the LocalService category.
     */
    private static final Logger logger = LogManager.getLogger(LocalService.class);

}
