/*
 * Throwable subclass that carries an ad error category string along with the usual message and
 * cause.
 */
package com.valrolin.ads;

public class AdException extends Throwable {
    public final String errorType;

    public AdException(String errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }
}
