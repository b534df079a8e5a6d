/*
 * Declares two read operations: a lookup by id that returns an Optional, and a full listing.
 */
package com.bralera.tools.autoconfigure.repository;

import java.util.Optional;

public interface CachingRepository<T, ID> {

    Optional<T> findByIdCacheable(ID id);

    Iterable<T> findAllCacheable();
}
