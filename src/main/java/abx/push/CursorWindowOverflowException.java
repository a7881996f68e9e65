/*
 * Unchecked exception that PushEventStore throws when a query cannot allocate a cursor window.
 */
package abx.push;

class CursorWindowOverflowException extends RuntimeException {
    CursorWindowOverflowException(String detailMessage) {
        super(detailMessage);
    }
}
