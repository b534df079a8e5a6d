/*
 * Runs a cleanup service against an in-memory MongoDB and checks which documents it deletes. A
 * one-time setup binds the in-memory server and opens a reactive client that every test shares.
 * The test seeds a collection, calls the cleanup twice with different limits and polls the
 * document count after each call.
 */
package com.bralera.tools.autoconfigure.data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.bralera.tools.autoconfigure.bean.mongo.MongoDbDataCleaningTemporaryService;
import com.mongodb.client.model.Filters;
import com.mongodb.reactivestreams.client.MongoClient;
import com.mongodb.reactivestreams.client.MongoClients;
import com.mongodb.reactivestreams.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.time.Duration;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

class MongoDbDataCleaningTest {

    /**
     * Static so the server and client live for the whole class, from start to stop.
     */
    private static MongoServer server;
    private static MongoClient client;

    /**
     * Exists only to let the test call cleanUpOldValues with a collection name and a limit.
     */
    static class Cleaner extends MongoDbDataCleaningTemporaryService {
        void clean(String collection, int limit) {
            cleanUpOldValues(collection, limit);
        }
    }

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 27017);
        client = MongoClients.create("mongodb://127.0.0.1:27017");
    }

    @AfterAll
    static void stop() {
        client.close();
        server.shutdownNow();
    }

    @Test
    void deletesRuDocumentsOfEveryIdTypeUpToTheLimit() {
        MongoCollection<Document> items = client.getDatabase("content").getCollection("items");
        // Three ru.tvip documents whose _id is an ObjectId, a 24-hex-digit string and a plain
        // string, plus one com.tvip document that must survive both runs.
        Mono.from(items.insertMany(List.of(
                new Document("_id", new ObjectId()).append("_class", "ru.tvip.Channel"),
                new Document("_id", "0123456789abcdef01234567").append("_class", "ru.tvip.Channel"),
                new Document("_id", "plain-id").append("_class", "ru.tvip.Channel"),
                new Document("_id", "kept").append("_class", "com.tvip.Channel")))).block();
        Cleaner cleaner = new Cleaner();

        cleaner.clean("items", 2);
        // The count is polled rather than checked once, because the test does not rely on deletion
        // having finished when clean returns; limit 2 takes the four documents down to two.
        await().atMost(Duration.ofSeconds(5)).until(() -> count(items) == 2);

        // Limit 0 is expected to remove the last ru.tvip document too, so it does not mean delete
        // nothing.
        cleaner.clean("items", 0);
        await().atMost(Duration.ofSeconds(5)).until(() -> count(items) == 1);
        assertThat(Flux.from(items.find(Filters.eq("_id", "kept"))).count().block()).isEqualTo(1);
    }

    private static long count(MongoCollection<Document> items) {
        return Mono.from(items.countDocuments()).block();
    }
}
