package app.res;

public abstract class IdConstants {
	
	/**
	 * Assigned in a static block, so it is not a compile-time constant and is not inlined by
	 * callers.
	 */
	public static final int resourceId;
	
	static{
		// view id resource
		resourceId = 2131363331;
	}
    
}
