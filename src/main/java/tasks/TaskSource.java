package tasks;

/** A pending task that is settled once, with a result or an exception. */
public class TaskSource {
    private boolean done;
    private Exception exception;

    /** Fails the task unless it is settled already; true when this call settled it. */
    public synchronized boolean trySetException(Exception e) {
        if (done) return false;
        done = true;
        exception = e;
        return true;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
