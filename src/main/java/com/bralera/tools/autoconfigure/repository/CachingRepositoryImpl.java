/*
 * Abstract base that combines CustomCache, parameterised as ID then T, with the CachingRepository
 * contract, and adds no members of its own.
 */
package com.bralera.tools.autoconfigure.repository;

import com.bralera.tools.autoconfigure.bean.cache.CustomCache;

public abstract class CachingRepositoryImpl<T, ID> extends CustomCache<ID, T> implements CachingRepository<T, ID> {}
