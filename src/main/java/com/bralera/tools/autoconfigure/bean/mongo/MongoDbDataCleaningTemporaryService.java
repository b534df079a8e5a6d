/*
 * Deletes up to a given number of documents from a collection in a fixed local MongoDB database
 * whose _class field starts with "ru". The constructor opens a reactive client and keeps only the
 * database handle. cleanUpOldValues first reads just the _id of matching documents and blocks
 * until that query's subscriber finishes. It then issues one deleteMany for ObjectId ids and
 * another for all other ids. Any error is logged with its message only and is not rethrown.
 */
package com.bralera.tools.autoconfigure.bean.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.reactivestreams.client.MongoClient;
import com.mongodb.reactivestreams.client.MongoClients;
import com.mongodb.reactivestreams.client.MongoCollection;
import com.mongodb.reactivestreams.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public abstract class MongoDbDataCleaningTemporaryService {

    private static final Logger logger = LogManager.getLogger(MongoDbDataCleaningTemporaryService.class);

    private final String DATABASE_NAME = "content";
    private final String CONNECTION_STRING = "mongodb://localhost:27017";
    private final String ID_FIELD = "_id";
    private final String CLASS_FIELD = "_class";
    /**
     * The pattern is anchored at the start, so a _class of "ru.a.B" matches while "a.ru.B" does
     * not.
     */
    private final String REGEX_PATTERN = "^ru";

    private final MongoDatabase mongoDatabase;

    public MongoDbDataCleaningTemporaryService() {
        // A new client is created per instance, and only the database handle is kept in a field.
        MongoClient mongoClient = MongoClients.create(CONNECTION_STRING);
        this.mongoDatabase = mongoClient.getDatabase(DATABASE_NAME);
    }

    protected void cleanUpOldValues(String collectionName, int recordLimit) {
        SubscriberHelpers.ObservableSubscriber<Document> subscriber = new SubscriberHelpers.ObservableSubscriber<>();
        MongoCollection<Document> mongoCollection = mongoDatabase.getCollection(collectionName);

        try {
            Bson regexComparison = Filters.regex(CLASS_FIELD, REGEX_PATTERN);
            // Projecting only _id keeps the read small; MongoDB treats a limit of 0 as no limit.
            mongoCollection
                    .find(regexComparison)
                    .projection(Projections.include(ID_FIELD))
                    .limit(recordLimit)
                    .subscribe(subscriber);

            // Blocks until the find subscriber completes, so getReceived() holds every matched
            // document before the ids are split.
            subscriber.await();

            List<ObjectId> objectIds = new ArrayList<>();
            List<String> stringIds = new ArrayList<>();
            subscriber.getReceived().forEach(document -> {
                Object id = document.get(ID_FIELD);
                // ObjectId values are kept as they are because $in compares by type as well as
                // value, so their string form would not match stored ObjectIds. Any other id is
                // passed as its toString() text.
                if (id instanceof ObjectId objectId) {
                    objectIds.add(objectId);
                } else {
                    stringIds.add(id.toString());
                }
            });

            // Each delete runs only if its list is non-empty; this method does not call await on
            // the delete subscribers.
            if (!objectIds.isEmpty()) {
                mongoCollection
                        .deleteMany(new Document(ID_FIELD, new Document("$in", objectIds)))
                        .subscribe(new SubscriberHelpers.OperationSubscriber<>());
            }

            if (!stringIds.isEmpty()) {
                mongoCollection
                        .deleteMany(new Document(ID_FIELD, new Document("$in", stringIds)))
                        .subscribe(new SubscriberHelpers.OperationSubscriber<>());
            }
        } catch (Throwable e) {
            // Catching Throwable means driver and subscriber errors end here, and the caller sees
            // no failure.
            logger.error("Error while cleaning data in MongoDb: {}", e.getMessage());
        }
    }
}
