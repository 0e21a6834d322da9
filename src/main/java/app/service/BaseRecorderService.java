package app.service;

import android.app.Service;
import android.os.Binder;

/**
 * Abstract base for the recorder services: the binder that hands out the bound service, the
 * callback it reports to, and the calls a view model makes on it while bound.
 */
public abstract class BaseRecorderService extends Service {

    /**
     * A non-static inner class, so every binder instance is tied to one enclosing service
     * instance.
     */
    public abstract class LocalBinder extends Binder {

        /**
         * The service this binder belongs to.
         */
        public BaseRecorderService getService() {
            return BaseRecorderService.this;
        }
    }

    public interface Callback {

        void onRecordingStarted();

        void onRecordingCancelled();

        /**
         * The recording is complete and long enough.
         */
        void onRecordingSaved();

        /**
         * -1 recorder error, -2 microphone busy, -3 recorder not ready, -4 too short.
         */
        void onRecordingError(int errorCode);
    }

    /**
     * The callback that hears this service's recording events; null for none.
     */
    public abstract void setRecordingListener(Callback listener);

    public abstract void stopRecording();

    public abstract void stopForegroundService();
}
