package com.fenlerel.msdict.viewer;

/**
 * A filter for GMS exceptions that should be ignorable because they are caused by GMS itself 
 *
 */
public class PlayServicesExceptionFilter implements Thread.UncaughtExceptionHandler {
	
	// Our logic currently relies on Thread.getDefaultUncaughtExceptionHandler()  
	// to be unchanged (otherwise the changer would take responsibility for handling of some exceptions).
 
	private final static Thread.UncaughtExceptionHandler defaultHandler =
			Thread.getDefaultUncaughtExceptionHandler();
	
	/**
	 * The thread that loads this class, which is taken to be the main thread.
	 */
	private static final long mainThreadId = Thread.currentThread().getId();
	
	private final static String[] ignoredFrames = {
		"com.google.android.gms.common.internal.zzbs.zza",
		"com.google.android.gms.common.internal.hi.J",
		"com.google.android.gms.internal.zzeb.zzb",
		"com.google.android.gms.common.internal.li.J"
	};
	
	
	/**
	 * Only exceptions off the main thread with a non-empty stack trace can be ignored.
	 */
	private static boolean isIgnorable(Thread thread, Throwable ex, long mainTreadId) {
		if(ex == null) return false;
		
		if (thread.getId() != mainTreadId && ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
			if (matchesIgnoredFrame(ex.getStackTrace()))
				return true;
		}
		return false;
	}
	
	private static boolean matchesIgnoredFrame(StackTraceElement[] trace) {
		boolean matches = false;
		
		if(!matches) matches = trace[0].toString().contains(ignoredFrames[0]);
		if(!matches) matches = trace[0].toString().contains(ignoredFrames[1]);			
		// Needs at least three frames: two readException frames followed by the listed frame.
		if(!matches && trace.length > 2){
			matches = trace[0].toString().contains("android.os.Parcel.readException") &&
							  trace[1].toString().contains("android.os.Parcel.readException") &&
							  trace[2].toString().contains(ignoredFrames[2]);							
		}
		if(!matches) matches = trace[0].toString().contains(ignoredFrames[3]);
	
		return matches;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {		
		// Ignored exceptions are dropped here. With no default handler captured, every exception
		// is dropped.
		if (defaultHandler != null && !isIgnorable(thread, ex, mainThreadId)) 
				defaultHandler.uncaughtException(thread, ex);
	}

}
