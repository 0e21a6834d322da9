/*
 * Stand-in for Google Sign-In and Identity (com.google.android.gms:play-services-auth and
 * play-services-tasks, not used here): only the members the app calls. Sign-in never succeeds:
 * every task fails with an ApiException.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;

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
            // The listener runs before this method returns and the activity is ignored; the Tasks
            // library posts listeners to the main thread and drops activity-scoped ones when that
            // activity stops.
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

    /**
     * The result; a failure is thrown as the ApiException it is (the only type the app asks
     * for), any other failure is wrapped.
     */
    public T getResult(Class<ApiException> type) throws ApiException {
        if (exception == null) {
            return result;
        }
        if (type.isInstance(exception)) {
            throw type.cast(exception);
        }
        throw new IllegalStateException(exception);
    }
}
