/*
 * Creates mutexes backed by the coroutine library's MutexImpl; the $default variant forces locked
 * to false when bit 0 of mask is set. It also holds two symbols, of which only EMPTY_LOCKED is
 * exposed.
 */
package sync;

import kotlinx.coroutines.internal.Symbol;

public abstract class MutexKt {
    private static final Symbol EMPTY_LOCKED = new Symbol("NO_OWNER");
    private static final Symbol EMPTY_UNLOCKED = new Symbol("ALREADY_LOCKED_BY_OWNER");

    public static final Mutex createMutex(boolean locked) {
        return new kotlinx.coroutines.sync.MutexImpl(locked);
    }

    public static Mutex createMutex$default(boolean locked, int mask, Object handler) {
        if ((mask & 1) != 0) {
            locked = false;
        }
        return createMutex(locked);
    }

    public static final Symbol getEmptyLocked() {
        return EMPTY_LOCKED;
    }
}
