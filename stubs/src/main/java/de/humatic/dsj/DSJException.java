/*
 * Stand-in for dsj (de.humatic.dsj), DirectShow for Java, which exists only for Windows: its
 * unchecked exception.
 */
package de.humatic.dsj;

public class DSJException extends RuntimeException {
    public DSJException(String message) {
        super(message);
    }
}
