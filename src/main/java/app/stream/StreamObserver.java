package app.stream;

/**
 * Receives the subscription handle, then emitted items and finally an error
 * or the completion signal.
 */
public interface StreamObserver {
    /**
     * onSubscribe comes first; then onNext repeats until one terminal call.
     */
    void onSubscribe(io.reactivex.disposables.Disposable subscription);
    void onComplete();
    void onError(Throwable e);
    void onNext( Object o);

}
