/*
 * Declares a lock keyed by owner whose lock call takes a coroutine continuation. The
 * default-argument helper passes a null owner when bit 0 of mask is set and rejects any non-null
 * handler.
 */
package sync;

import kotlin.coroutines.Continuation;

public interface Mutex {

    boolean isLocked();

    Object lock(Object owner, Continuation continuation);

    void unlock(Object owner);

    abstract class DefaultImpls {
        public static void unlock$default(Mutex mutex, Object owner, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: unlock");
            }
            if ((mask & 1) != 0) {
                owner = null;
            }
            mutex.unlock(owner);
        }
    }
}
