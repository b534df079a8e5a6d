package com.bralera.tools.autoconfigure.bean.stream;

import java.util.List;
import java.util.Set;

public interface DataStreamService<T> {

    /**
     * Maximum number of items returned by one fetch.
     */
    int batchSizeLimit();

    /**
     * Maximum fetch duration, in milliseconds in AbstractDataStreamService.
     */
    long batchTimeout();

    void log();

    void addItem(T t);

    /**
     * Fetch a batch of queued entities assigning them to the set
     *
     * @param clazz type to deserialize the entities into
     * @return set of entities
     */
    Set<T> fetchUniqueItems(Class<T> clazz);

    /**
     * Fetch a batch of queued entities assigning them to the list
     *
     * @param clazz type to deserialize the entities into
     * @return list of entities
     */
    List<T> fetchItems(Class<T> clazz);

}
