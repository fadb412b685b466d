/*
 * Receives the progress and diff reports that Crsync forwards.
 */
package com.fensavan.crsync;

public interface CrsyncObserver   {
	int onCrsyncProgress(String file,long progress,int total);
	void onCrsyncDiff(String file,long cacheSize,int complete);
}
