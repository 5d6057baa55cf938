package by.pellevan.med.async;

/**
 * Thrown when a promise that already resolved or rejected is finished again.
 */
public class AlreadyFinishedException extends Exception {
    /**
     * Thrown by Future.finish; deliver catches it for the next promise.
     */
    public AlreadyFinishedException() {
        super("Promise is already finished");
    }
}
