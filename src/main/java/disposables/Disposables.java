/*
 * Wraps a Runnable in a disposable that runs it when disposed, and rejects a null runnable up
 * front.
 */
package disposables;

import io.reactivex.internal.functions.ObjectHelper;

public abstract class Disposables {
    public static io.reactivex.disposables.Disposable fromRunnable(Runnable run) {
        ObjectHelper.requireNonNull(run, "run is null");
        return new RunnableDisposable(run);
    }
}
