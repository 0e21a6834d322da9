package disposables;

import functions.ObjectHelper;

public abstract class Disposables {
    /**
     * A null runnable fails here rather than later. The runnable runs on the first dispose only.
     */
    public static Disposable fromRunnable(Runnable run) {
        ObjectHelper.requireNonNull(run, "run is null");
        return new RunnableDisposable(run);
    }
}
