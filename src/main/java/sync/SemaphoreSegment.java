package sync;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * One segment of a semaphore's waiter queue, with one atomic slot per position. When a waiter is
 * cancelled, its slot is overwritten with the library's cancelled marker and onSlotCleaned is
 * called so the base Segment can count it.
 */
final class SemaphoreSegment extends Segment {
    /**
     * Sized from the same getSegmentSize value that getNumberOfSlots reports, so slot indices run
     * from 0 to that size minus one.
     */
    private final AtomicReferenceArray slots = new AtomicReferenceArray(kotlinx.coroutines.sync.SemaphoreKt.getSegmentSize());

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int getNumberOfSlots() {
        return kotlinx.coroutines.sync.SemaphoreKt.getSegmentSize();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        Symbol cancelled = kotlinx.coroutines.sync.SemaphoreKt.getCancelled();
        // The slot is marked first and then reported as cleaned through onSlotCleaned.
        getSlots().set(index, cancelled);
        onSlotCleaned();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + "]";
    }
}
