package eu.alnerio.android.os;

/**
 * Outcome of a reader task: either its result or the exception that stopped it.
 */
public class AsyncTaskResult<T> {
    private T result;
    private Exception error;

    public AsyncTaskResult(T result) {
        this.result = result;
    }

    public AsyncTaskResult(Exception error) {
        this.error = error;
    }

    /**
     * An instance built from a null exception reads as success, with a null result.
     */
    public boolean isError() {
        return error != null;
    }

    public T getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }
}
