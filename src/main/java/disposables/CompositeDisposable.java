/*
 * Holds a set of disposables that can all be disposed together, guarded by the object's monitor
 * and a volatile disposed flag. add keeps an item until the container is disposed, and after that
 * it disposes any newly added item at once. delete takes an item out without disposing it, while
 * remove takes it out and then disposes it. dispose sets the flag once, detaches the set under the
 * lock and disposes the items afterwards. From then on, add, delete and size behave as if the set
 * were empty and closed.
 */
package disposables;

import io.reactivex.internal.disposables.DisposableContainer;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.internal.util.OpenHashSet;

import java.util.ArrayList;
import java.util.List;

public final class CompositeDisposable implements io.reactivex.disposables.Disposable, DisposableContainer {
    /**
     * Created on the first add and set back to null by dispose, so null means nothing was added
     * yet or the container is disposed.
     */
    OpenHashSet pending;
    /**
     * Read without the lock as a fast path, but only ever written inside synchronized (this),
     * where it is checked again.
     */
    volatile boolean disposed;

    @Override
    public boolean remove(io.reactivex.disposables.Disposable disposable) {
        // Only an item this container actually held is disposed; an item it never held is left
        // alone and false is returned.
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean add(io.reactivex.disposables.Disposable d) {
        ObjectHelper.requireNonNull(d, "d is null");
        if (!this.disposed) {
            synchronized (this) {
                if (!this.disposed) {
                    OpenHashSet list = this.pending;
                    if (list == null) {
                        list = new OpenHashSet();
                        this.pending = list;
                    }
                    list.add(d);
                    return true;
                }
            }
        }
        // Reached once the container is disposed, so the item is disposed instead of kept, and
        // false tells the caller it was not stored.
        d.dispose();
        return false;
    }

    @Override
    public boolean delete(io.reactivex.disposables.Disposable d) {
        ObjectHelper.requireNonNull(d, "Disposable item is null");
        if (this.disposed) {
            return false;
        }
        synchronized (this) {
            if (!this.disposed) {
                OpenHashSet list = this.pending;
                if (list != null && list.remove(d)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    void disposeResources(OpenHashSet resources) {
        if (resources == null) {
            return;
        }
        List<Throwable> errors = null;
        // Every item is disposed even if an earlier one throws. Non-fatal errors are collected:
        // one error is rethrown through wrapOrThrow, and two or more are rethrown as a
        // CompositeException.
        for (Object obj : resources.keys()) {
            if (obj instanceof io.reactivex.disposables.Disposable) {
                try {
                    ((io.reactivex.disposables.Disposable) obj).dispose();
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public void dispose() {
        // Fast path: already disposed
        if (this.disposed) {
            return;
        }

        OpenHashSet resources = null;
        synchronized (this) {
            // Check again inside synchronization
            if (this.disposed) {
                return;
            }
            this.disposed = true;
            resources = this.pending;
            this.pending = null;
        }
        // Runs after the synchronized block, so the items' dispose code runs without holding this
        // container's monitor.
        disposeResources(resources);
    }

    public boolean isDisposed() {
        return this.disposed;
    }

    public int size() {
        // Fast path: if already disposed, size is always 0
        if (this.disposed) {
            return 0;
        }

        synchronized (this) {
            // Double-check inside synchronized block
            if (this.disposed) {
                return 0;
            }

            // Safely get size from pending list
            return (this.pending != null) ? this.pending.size() : 0;
        }
    }
}
