package com.bralera.tools.autoconfigure.bean.pipeline.subscriber.settlement;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.util.List;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.Exceptions;

/**
 * Resilient dispatcher over all registered {@link DeliveryOutcomeObserver}s. A throwing
 * observer is logged and the rest of the observers still receive the notification.
 * <p>
 * Notifications run synchronously on the calling thread; observers should therefore be
 * cheap and non-blocking.
 */
public final class DeliveryOutcomeObservers {

    private static final Logger logger = LogManager.getLogger(DeliveryOutcomeObservers.class);

    private final List<DeliveryOutcomeObserver> observers;

    /**
     * List.copyOf throws NullPointerException on a null list or a null observer. Later changes to
     * the caller's list have no effect here.
     */
    public DeliveryOutcomeObservers(List<DeliveryOutcomeObserver> observers) {
        this.observers = List.copyOf(observers);
    }

    public void onAck(String queueName) {
        notifyEach(observer -> observer.onAck(queueName));
    }

    public void onNack(String queueName, Throwable cause) {
        notifyEach(observer -> observer.onNack(queueName, cause));
    }

    public void onDrop(String queueName, Throwable cause) {
        notifyEach(observer -> observer.onDrop(queueName, cause));
    }

    public void onPrepareFailure(String queueName, Throwable cause) {
        notifyEach(observer -> observer.onPrepareFailure(queueName, cause));
    }

    public void onSettlementTransportFailure(String operation, Throwable cause) {
        notifyEach(observer -> observer.onSettlementTransportFailure(operation, cause));
    }

    /**
     * Observers are called in list order, each in its own try, so one failure does not skip the
     * rest.
     */
    private void notifyEach(Consumer<DeliveryOutcomeObserver> event) {
        for (DeliveryOutcomeObserver observer : observers) {
            try {
                event.accept(observer);
            } catch (Throwable e) {
                // Fatal errors, as Reactor classifies them, are rethrown and stop dispatch to the
                // remaining observers. All other failures are logged and swallowed.
                Exceptions.throwIfFatal(e);
                // Only the error type is logged, never the exception message.
                logger.warn(
                        "[RMQ] delivery outcome observer failed. observer={}, errorType={}",
                        observer.getClass().getSimpleName(),
                        ExceptionTokenizer.errorType(e)
                );
            }
        }
    }
}
