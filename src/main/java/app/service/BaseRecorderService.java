package app.service;

import android.app.Service;
import android.os.Binder;

/**
 * Abstract base for the recorder services; it declares only a binder type and a callback
 * interface.
 */
public abstract class BaseRecorderService extends Service {

    /**
     * A non-static inner class, so every binder instance is tied to one enclosing service
     * instance.
     */
    public abstract class LocalBinder extends Binder {

    }

    public interface Callback {

    }
}
