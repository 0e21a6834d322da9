/*
 * Stand-in for Google Sign-In and Identity (com.google.android.gms:play-services-auth and
 * play-services-tasks, not used here): only the members the app calls. Sign-in never succeeds:
 * every task fails with an ApiException.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

/** An already finished task: it holds a result or the exception that ended it. */
public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** A task that failed with the given exception. */
    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    /** Calls the listener at once when the task succeeded. */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    /** Calls the listener at once when the task failed. */
    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    /** The result; a failure of the given type is thrown as it is, any other is wrapped. */
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception == null) {
            return result;
        }
        if (type.isInstance(exception)) {
            throw type.cast(exception);
        }
        throw new IllegalStateException(exception);
    }
}
