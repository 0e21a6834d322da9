package sync;

import coroutines.CoroutineContext;
import internal.Segment;
import internal.Symbol;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends Segment {
    /**
     * Length comes from the same getSegmentSize as getSize, so any index below getSize is valid
     * here.
     */
    private final AtomicReferenceArray slots = new AtomicReferenceArray(SemaphoreKt.getSegmentSize());

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int getSize() {
        return SemaphoreKt.getSegmentSize();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        // The slot is overwritten with the cancelled marker first. Only then is the segment told
        // that one of its slots was cleaned.
        Symbol cancelled = SemaphoreKt.getCancelled();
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
