/*
 * Holds the package-wide constants: the shared logger, the content URIs and path segments that
 * CrsyncProvider matches on, the column names used both as cursor headers and as ContentValues
 * keys, and the three-way allow values. The URIs are built from the same authority and path
 * strings that the provider registers with its UriMatcher, so changing a path here changes both
 * sides together.
 */
package com.fensavan.crsync;

import android.net.Uri;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Constants {
	
	private static final String LoggerName = "crsync_java";
	private static final String LoggerExt = ".log";
	
	private static final boolean mDebug = false;
	
	/**
	 * Every class in the package logs through this one named logger, and its level is set only in
	 * the static block below.
	 */
	public static final Logger logger = Logger.getLogger(LoggerName);
	
    static {	
    	// With the level OFF, all info and severe calls across the package produce no output until
    	// the level is raised.
    	logger.setLevel(Level.OFF);
    }
    
    public static final String URIAUTHORITY = "com.fensavan.crsync.CrsyncProvider";
    public static final String URIPATH_STATE = "state";
    public static final String URIPATH_CONFIG = "config";
    public static final String URIPATH_CURRENTFILE = "currentfile";
    public static final String URIPATH_NEWFILE = "newfile";
    public static final Uri URI_BASE = Uri.parse("content://" + URIAUTHORITY);
    public static final Uri URI_CONFIG = Uri.parse("content://" + URIAUTHORITY + "/" + URIPATH_CONFIG);
    public static final Uri URI_STATE = Uri.parse("content://" + URIAUTHORITY + "/" + URIPATH_STATE);
    public static final Uri URI_CURRENTFILE = Uri.parse("content://" + URIAUTHORITY + "/" + URIPATH_CURRENTFILE);
    public static final Uri URI_NEWFILE = Uri.parse("content://" + URIAUTHORITY + "/" + URIPATH_NEWFILE);


    // states colume
    public static final String COLUMN_STATE_STATE = "state_state";
    public static final String COLUMN_STATE_CODE = "state_code";
    
    
    // config column
    public static final String COLUMN_CONFIG_CURRENTVERSION = "config_currentversion";
    /**
     * An update on the config URI reads only the new version, force update, allow update, allow
     * GPRS and version description keys. The other config columns are only returned by query.
     */
    public static final String COLUMN_CONFIG_NEWVERSION = "config_newversion";
    public static final String COLUMN_CONFIG_FORCEUPDATE = "config_forceupdate";
    public static final String COLUMN_CONFIG_ALLOWUPDATE = "config_allowupdate";
    public static final String COLUMN_CONFIG_ALLOWGPRS = "config_allowgprs";
    public static final String COLUMN_CONFIG_FILEDIR = "config_filedir";
    public static final String COLUMN_CONFIG_TVERSIONDESP = "config_tversiondesp";
    public static final String COLUMN_CONFIG_TOTALSIZE = "config_totalsize";
    public static final String COLUMN_CONFIG_CACHESIZE = "config_cachesize";
    

    // file column
    public static final String COLUMN_FILE_NAME = "file_name";
    /**
     * These five names are the columns of file cursors and the keys that bulkInsert and update
     * read. Update matches an existing entry by the name value, ignoring case.
     */
    public static final String COLUMN_FILE_HASH = "file_hash";
    public static final String COLUMN_FILE_TOTALSIZE = "file_totalSize";
    public static final String COLUMN_FILE_CACHESIZE = "file_cacheSize";
    public static final String COLUMN_FILE_COMPLETE = "file_complete";

    // allow colume
    public static final int ALLOW_ASK = -1;
    /**
     * ALLOW_ASK (-1) is the provider's default for allowUpdate and allowGPRS whenever nothing is
     * stored.
     */
    public static final int ALLOW_NO = 0;
    public static final int ALLOW_YES = 1;

}
