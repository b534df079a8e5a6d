/*
 * Subscribers that let blocking code wait on reactive-streams publishers: items land in a
 * synchronized list, and a one-count latch is released by either completion or error, after which
 * the stored error is rethrown to the waiting caller.
 */
package com.bralera.tools.autoconfigure.bean.mongo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Subscribers for the reactive-streams MongoDB driver.
 */
public final class SubscriberHelpers {

    private SubscriberHelpers() {
    }

    /**
     * Collects every item; await() requests them all and blocks until the publisher completes,
     * rethrowing its error.
     */
    public static class ObservableSubscriber<T> implements Subscriber<T> {

        private final List<T> received = Collections.synchronizedList(new ArrayList<>());
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Set only in onSubscribe, so await must be called after subscription or the request call
         * fails on a null reference.
         */
        private volatile Subscription subscription;
        private volatile Throwable error;

        @Override
        public void onSubscribe(Subscription subscription) {
            this.subscription = subscription;
        }

        @Override
        public void onNext(T item) {
            received.add(item);
        }

        @Override
        public void onError(Throwable throwable) {
            this.error = throwable;
            latch.countDown();
        }

        @Override
        public void onComplete() {
            latch.countDown();
        }

        /**
         * Returns the live synchronized list, not a copy; iterate it while holding its lock if
         * items may still arrive.
         */
        public List<T> getReceived() {
            return received;
        }

        /**
         * Requesting Long.MAX_VALUE applies no backpressure, so every item the publisher emits is
         * buffered in memory before await returns.
         */
        public ObservableSubscriber<T> await() throws Throwable {
            subscription.request(Long.MAX_VALUE);
            latch.await();
            if (error != null) {
                throw error;
            }
            return this;
        }
    }

    /**
     * Requests everything as soon as it is subscribed, since nobody awaits it.
     */
    public static class OperationSubscriber<T> extends ObservableSubscriber<T> {

        @Override
        public void onSubscribe(Subscription subscription) {
            super.onSubscribe(subscription);
            // Demand is signalled right away so the operation runs even if no one ever calls
            // await.
            subscription.request(Long.MAX_VALUE);
        }
    }
}
