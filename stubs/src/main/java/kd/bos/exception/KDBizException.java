/*
 * Stand-in for the business platform (not the platform): its business exception.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
