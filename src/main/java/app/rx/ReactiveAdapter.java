/*
 * Abstract ConnectableObservable whose toTask wraps it in ObservableRefCount, so subscribers share
 * one connection made on the first subscription and dropped when the last leaves.
 */
package app.rx;

import io.reactivex.Observable;

import io.reactivex.functions.Consumer;

import io.reactivex.internal.operators.observable.ObservableRefCount;

public abstract class ReactiveAdapter extends io.reactivex.observables.ConnectableObservable {
	public abstract void execute(Consumer cancel);
	
	public Observable toTask(){
		return io.reactivex.plugins.RxJavaPlugins.onAssembly(new ObservableRefCount(this));
	}
}
