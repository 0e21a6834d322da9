/*
 * Runs a Command on a new thread for each execute() call and reports its result to a weakly held
 * listener, passing the path on success or the code on failure.
 */
package com.RK.voiceover.MediaTool;

import java.lang.ref.WeakReference;

public class AsyncCommandExecutor {
    private final Command command;

    /**
     * The listener can be garbage collected while the command runs; the result is then dropped.
     */
    private final WeakReference<ProcessingListener> listenerWeakReference;

    public AsyncCommandExecutor(Command command, ProcessingListener processingListener) {
        this.command = command;
        this.listenerWeakReference = new WeakReference<>(processingListener);
    }

    public void execute() {
        new Thread(executionRunnable).start();
    }

    private final Runnable executionRunnable = new Runnable() {

        @Override
        public void run() {
            VideoProcessingResult result = command.execute();
            // Read once into a local, so the listener cannot vanish between the null check and the
            // callback.
            ProcessingListener listenerReference = listenerWeakReference.get();
            if (listenerReference != null) {
                if (result.isSuccessful()) {
                    listenerReference.onSuccess(result.getPath());
                } else {
                    listenerReference.onFailure(result.getCode());
                }
            }
        }
    };
}
