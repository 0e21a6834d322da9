/*
 * Stores a non-null value in an atomic reference and passes it to onDispose on the first dispose;
 * a null reference means disposed.
 */
package disposables;

import io.reactivex.internal.functions.ObjectHelper;

import java.util.concurrent.atomic.AtomicReference;

abstract class ReferenceDisposable extends AtomicReference implements io.reactivex.disposables.Disposable {
    ReferenceDisposable(Object value) {
        super(ObjectHelper.requireNonNull(value, "value is null"));
    }

    public final boolean isDisposed() {
        return get() == null;
    }

    @Override
    public final void dispose() {
        Object value;
        // getAndSet(null) lets only one of several racing callers receive the value, so onDispose
        // runs at most once.
        if (get() != null && (value = getAndSet(null)) != null) {
            // Null check prevents unnecessary operations after disposal
            onDispose(value);
        }
    }

    protected abstract void onDispose(Object value);
}
