/*
 * A checked exception with a message; the second constructor also keeps the underlying exception
 * as its cause.
 */
package fr.raltara.segur.lps;

/**
 * Raised when the PS assertion, or the card certificate it rests on, cannot be had.
 */
public class AssertionException extends Exception {

    private static final long serialVersionUID = 1L;

    public AssertionException(String message) {
        super(message);
    }

    public AssertionException(String message, Throwable cause) {
        super(message, cause);
    }
}
