package com.bralera.tools.autoconfigure.bean.pipeline.exception;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.PossibleAuthenticationFailureException;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import reactor.rabbitmq.RabbitFluxException;

/**
 * Bounded classification of a raw RabbitMQ transport cause chain into a
 * retry-relevant decision.
 *
 * <p>Signals:
 * <ul>
 *     <li>{@link RabbitConfigException}, {@link PossibleAuthenticationFailureException}
 *         or a {@code ShutdownSignalException} with a broker rejection reply code
 *         (403 {@code ACCESS_REFUSED}, 406 {@code PRECONDITION_FAILED},
 *         530 {@code NOT_ALLOWED}, 540 {@code NOT_IMPLEMENTED}) &mdash; permanent.</li>
 *     <li>{@code RabbitFluxException}, {@link AlreadyClosedException}, I/O or timeout
 *         failures, or any other {@code ShutdownSignalException} &mdash; transient.</li>
 * </ul>
 *
 * <p>Anything outside these buckets is {@link Decision#UNKNOWN}.
 */
public final class RabbitTransportFailureClassifier {

	public enum Decision {
		PERMANENT,
		TRANSIENT,
		UNKNOWN
	}

	/**
	 * A named constant because describeDeclarationConflict matches this code alone, not the whole
	 * permanent set.
	 */
	private static final int PRECONDITION_FAILED =
			AMQP.PRECONDITION_FAILED;

	private static final Set<Integer> PERMANENT_AMQP_CODES = Set.of(
			AMQP.ACCESS_REFUSED,
			PRECONDITION_FAILED,
			AMQP.NOT_ALLOWED,
			AMQP.NOT_IMPLEMENTED
	);

	/**
	 * Caps the walk so a cause chain that loops through several throwables cannot run forever.
	 */
	private static final int MAX_CAUSE_DEPTH = 50;

	private RabbitTransportFailureClassifier() {
	}

	/**
	 * Classifies the full cause chain (bounded walk). If any node matches a
	 * permanent marker the whole chain is {@link Decision#PERMANENT}; otherwise
	 * if any node matches a transient connection marker it is
	 * {@link Decision#TRANSIENT}; otherwise {@link Decision#UNKNOWN}.
	 */
	public static Decision classify(Throwable throwable) {
		if (throwable == null) {
			return Decision.UNKNOWN;
		}
		// Permanent is tested first because a 403 ShutdownSignalException is also a transient
		// marker, so this order decides.
		if (causeChainContains(throwable, RabbitTransportFailureClassifier::isPermanentCause)) {
			return Decision.PERMANENT;
		}
		if (causeChainContains(throwable, RabbitTransportFailureClassifier::isTransientCause)) {
			return Decision.TRANSIENT;
		}
		return Decision.UNKNOWN;
	}

	/**
	 * Walks the bounded cause chain and reports whether any throwable is an
	 * instance of {@code type}.
	 */
	public static boolean hasCauseOfType(Throwable throwable, Class<? extends Throwable> type) {
		return causeChainContains(throwable, type::isInstance);
	}

	/**
	 * Returns null unless some cause is a ShutdownSignalException with reply code 406; then it
	 * returns an operator hint with the broker's reply text.
	 */
	public static String describeDeclarationConflict(Throwable throwable) {
		ShutdownSignalException exception = (ShutdownSignalException) findInCauseChain(
				throwable,
				cause -> cause instanceof ShutdownSignalException signal
						&& replyCode(signal) == PRECONDITION_FAILED
		);
		if (exception == null) {
			return null;
		}
		return "broker rejected declaration with 406 PRECONDITION_FAILED: '"
				+ replyText(exception)
				+ "'. The declared flags/x-arguments differ from the existing definition and are immutable after creation. "
				+ "Revert the configuration change (e.g. the deadLetterEnabled toggle or a queue x-argument), "
				+ "or migrate by deleting/re-creating the queue.";
	}

	private static boolean causeChainContains(Throwable throwable, Predicate<Throwable> predicate) {
		return findInCauseChain(throwable, predicate) != null;
	}

	private static Throwable findInCauseChain(Throwable throwable, Predicate<Throwable> predicate) {
		Throwable current = throwable;
		int depth = 0;
		// At most 50 nodes are tested; a match deeper than that is missed.
		while (current != null && depth < MAX_CAUSE_DEPTH) {
			if (predicate.test(current)) {
				return current;
			}
			Throwable next = current.getCause();
			// Guards against a getCause() that returns itself, which would otherwise retest the
			// same node until the depth cap.
			if (next == current) {
				break;
			}
			current = next;
			depth++;
		}
		return null;
	}

	private static boolean isPermanentCause(Throwable cause) {
		if (cause instanceof RabbitConfigException) {
			return true;
		}
		if (cause instanceof PossibleAuthenticationFailureException) {
			return true;
		}
		return cause instanceof ShutdownSignalException shutdown && hasPermanentReplyCode(shutdown);
	}

	private static boolean isTransientCause(Throwable cause) {
		// IOException is broad: any I/O failure in the chain without a permanent marker counts as
		// transient.
		return cause instanceof RabbitFluxException
				|| cause instanceof AlreadyClosedException
				|| cause instanceof IOException
				|| cause instanceof TimeoutException
				|| cause instanceof ShutdownSignalException;
	}

	private static boolean hasPermanentReplyCode(ShutdownSignalException exception) {
		return PERMANENT_AMQP_CODES.contains(replyCode(exception));
	}

	private static int replyCode(ShutdownSignalException exception) {
		Object reason = exception.getReason();
		if (reason instanceof AMQP.Channel.Close channelClose) {
			return channelClose.getReplyCode();
		}
		if (reason instanceof AMQP.Connection.Close connectionClose) {
			return connectionClose.getReplyCode();
		}
		// -1 matches no AMQP code, so a signal without a close reason is never permanent.
		return -1;
	}

	private static String replyText(ShutdownSignalException exception) {
		Object reason = exception.getReason();
		if (reason instanceof AMQP.Channel.Close channelClose) {
			return channelClose.getReplyText();
		}
		if (reason instanceof AMQP.Connection.Close connectionClose) {
			return connectionClose.getReplyText();
		}
		// Empty text keeps the word null out of the conflict message.
		return "";
	}
}
