package app.rx;

import R7.l_2;

/**
 * value is set once at construction and is visible only within this package.
 */
public abstract class ValueWrapper extends l_2 {
    final Object value;
    protected ValueWrapper(Object value){
        super();
        this.value = value;
    }
}
