/*
 * Abstract Observable base holding one value, set once at construction, for subclasses.
 */
package app.rx;

import io.reactivex.Observable;

public abstract class ValueWrapper extends Observable {
    final Object value;
    protected ValueWrapper(Object value){
        super();
        this.value = value;
    }
}
