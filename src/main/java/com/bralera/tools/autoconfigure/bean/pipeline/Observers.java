/*
 * Runs an action on each observer in list order, so that one observer's failure does not stop the
 * others. Fatal errors are rethrown through Reactor's Exceptions.throwIfFatal. Any other throwable
 * is logged at warn level with the caller's label, the observer's class name and the result of
 * ExceptionTokenizer.errorType.
 */
package com.bralera.tools.autoconfigure.bean.pipeline;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.util.List;
import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;

import reactor.core.Exceptions;

public final class Observers {

    private Observers() {
    }

    public static <T> void notifyEach(List<T> observers, Consumer<T> action, Logger logger, String observerLabel) {
        for (T observer : observers) {
            try {
                // Catching Throwable rather than Exception also keeps non-fatal Errors thrown by
                // an observer from reaching the caller.
                action.accept(observer);
            } catch (Throwable throwable) {
                // A fatal error such as VirtualMachineError escapes here and ends the loop, so the
                // remaining observers are skipped.
                Exceptions.throwIfFatal(throwable);
                logger.warn("[RMQ] {} failed. observer={}, errorType={}", observerLabel, observer.getClass().getSimpleName(), ExceptionTokenizer.errorType(throwable));
            }
        }
    }
}
