/*
 * Java side of the native "crsync" library: loads it, declares its entry points, parses sum
 * strings into Sum records and forwards native progress and diff callbacks to one registered
 * observer. The State_ and Code_ ints are compile-time constants, so other classes that read them,
 * such as CrsyncProvider with State_Patch, get the values inlined and do not trigger this class's
 * initializer.
 */
package com.fensavan.crsync;

import java.util.Vector;

public class Crsync {
	public static final int State_Idle = 0;
	public static final int State_Magnet = 1;
	public static final int State_Diff = 2;
	public static final int State_ConfirmUpdate = 3;
	public static final int State_ConfirmNetwork = 4;
	public static final int State_Patch = 5;
	public static final int State_Done = 100;

	public static final int Code_OK = 0;
	public static final int Code_Init_Error = 1;
	public static final int Code_Param_Error = 2;
	public static final int Code_File_Error = 3;
	public static final int Code_HTTP_Error = 4;
	public static final int Code_Storage_Error = 5;
	public static final int Code_Cancel = 6;
	public static final int Code_Bug = 100;


	private static final String libName = "crsync";
	
	static
	{
		// Runs on first real use of the class, such as a native call. A load failure throws
		// UnsatisfiedLinkError from the initializer.
		System.loadLibrary(libName);
	}

	
	
	public static native int JNI_crsync_init(String dir, String baseUrl);
	public static native void JNI_crsync_set_magnet(String magnet);
	public static native int JNI_crsync_perform_magnet();
	public static native int JNI_crsync_perform_diff();
	public static native int JNI_crsync_perform_patch();
	public static native String JNI_crsync_get_magnet();
	public static native void JNI_crsync_cleanup();
	

	public static class Sum
	{
		public String name = "";
		public String hash = "";
		public long size= 0;
		
		/**
		 * Returns null unless the string contains ';' and splits into a positive multiple of three
		 * fields. For example, "a;h1;10;b;h2;20" gives two Sums. String.split drops trailing
		 * empties, so "a;h1;10;" still gives three fields. A non-numeric size throws
		 * NumberFormatException.
		 */
		public static Vector<Sum> fromString(String s)
		{
			Vector<Sum> result = null;
			//filter
			if(s==null || s.isEmpty() || !s.contains(";"))
				return result;
			//split
			String[] split = s.split(";");
			if(split.length<3 || split.length%3!=0)
				return result;
			result = new Vector<Sum>();
			for(int i=0;i<split.length;) {
				Sum r = new Sum();
				r.name = split[i++];
				r.hash = split[i++];
				r.size = Long.parseLong(split[i++]);
				result.add(r);
			}
			return result;
		}
		
	}

	
	/**
	 * There is a single static slot, so registering replaces any earlier observer.
	 */
	private static CrsyncObserver progressObserver = null;
	public static void registerProgressObserver(CrsyncObserver observer) {
		progressObserver = observer;
	}
	public static void unregisterProgressObserver() {
		progressObserver = null;
	}
	/**
	 * Returns the observer's result, or 0 when none is registered.
	 */
	public static int java_onProgress(String file,long progress,int total) {
		if(progressObserver!= null)
			return progressObserver.onCrsyncProgress(file, progress, total);
		return 0;
	}
	/**
	 * The report is dropped when no observer is registered.
	 */
	public static void java_onDiff(String file,long cacheSize,int complete) {
		if(progressObserver!= null)
			progressObserver.onCrsyncDiff(file, cacheSize, complete);
	}

}
