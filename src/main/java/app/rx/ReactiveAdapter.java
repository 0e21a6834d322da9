package app.rx;

import R7.l_2;

import U7.f_2;

import a8.I0_2;

/**
 * Subclasses supply execute; toTask wraps this instance in a new I0_2 on each call.
 */
public abstract class ReactiveAdapter extends l_2 {
	public abstract void execute(f_2 cancel);
	
	public l_2 toTask(){
		return j8.a_2.n(new I0_2(this));
	}
}
