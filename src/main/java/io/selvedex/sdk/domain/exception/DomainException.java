package io.selvedex.sdk.domain.exception;

/**
 * Thrown by a controller that cannot run a call in its current state.
 */
public class DomainException extends RuntimeException {
}
