/*
 * Fixes Cacheable's key type to Long for image info caches.
 */
package com.bralera.tools.autoconfigure.bean.cache.image;

import com.bralera.tools.autoconfigure.bean.cache.Cacheable;

public interface ImageInfoCacheable<V> extends Cacheable<Long, V> {

}
