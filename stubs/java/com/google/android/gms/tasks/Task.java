/*
 * Stand-in for Google Play services' task (com.google.android.gms.tasks.Task): an already finished
 * task holding either its result or its error.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception error;

    public Task(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (error != null) {
            if (exceptionType.isInstance(error)) {
                throw exceptionType.cast(error);
            }
            throw new IllegalStateException(error);
        }
        return result;
    }
}
