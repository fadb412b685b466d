/*
 * Content provider that keeps the update state, the config and the current and new file lists in
 * static volatile fields, seeding them in onCreate from a SharedPreferences file keyed by client
 * version. Query returns one row for state or config and one row per entry for a file list.
 * bulkInsert replaces a whole file list, while update replaces state or config or patches one file
 * entry. File lists are persisted as strings under "fileinfo" plus a version, and every change
 * notifies observers of its URI. A config change starts CrsyncService when its isRunning flag is
 * false, and every update finishes by showing an ongoing notification while the state is
 * State_Patch or clearing all notifications otherwise.
 */
package com.fensavan.crsync;

import static com.fensavan.crsync.Constants.*;
import static com.fensavan.crsync.Crsync.State_Patch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.fensavan.crsync.CrsyncInfo.ConfigInfo;
import com.fensavan.crsync.CrsyncInfo.FileInfo;
import com.fensavan.crsync.CrsyncInfo.StateInfo;
import com.tencent.tmgp.ibd.R;
import com.tencent.tmgp.ibd.UE3JavaApp;

import java.io.File;

public class CrsyncProvider extends ContentProvider {
	
	/**
	 * Any URI outside these four paths yields NO_MATCH and reaches a default branch that throws
	 * IllegalArgumentException.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);	
	private static final int CODE_STATE = 0;
	private static final int CODE_CONFIG = 1;
	private static final int CODE_CURRENTFILE = 2;
	private static final int CODE_NEWFILE = 3;
    static {
       sURIMatcher.addURI(URIAUTHORITY, URIPATH_STATE, CODE_STATE);
       sURIMatcher.addURI(URIAUTHORITY, URIPATH_CONFIG, CODE_CONFIG);
       sURIMatcher.addURI(URIAUTHORITY, URIPATH_CURRENTFILE, CODE_CURRENTFILE);
       sURIMatcher.addURI(URIAUTHORITY, URIPATH_NEWFILE, CODE_NEWFILE);
    }
    
    private static final String SP_NAME = "sp_crsync";
    private static final String KEY_CURRENTVERSION = "currentversion";
    private static final String KEY_NEWVERSION = "newversion";
    private static final String KEY_ALLOWUPDATE = "allowupdate";
    private static final String KEY_CACHESIZE = "cachesize";
    /**
     * KEY_FILEINFO and KEY_CACHESIZE are prefixes with a version appended. For example,
     * versionName "1.2" and versionCode 34 give the version "1.2.34" and the key "fileinfo1.2.34".
     */
    private static final String KEY_FILEINFO = "fileinfo";
    
    /**
     * Updating the entry with this name, ignoring case, triggers the one-time cache size sum in
     * updateFile.
     */
    private static final String KEndFile = "data.obb";
    
    /**
     * getType reports the item type for the single-row state and config URIs and the dir type for
     * the file lists.
     */
    private static final String TYPE_ITEM = "vnd.android.cursor.item/" + URIAUTHORITY;
    private static final String TYPE_DIR = "vnd.android.cursor.dir/" + URIAUTHORITY;
    
    private static final String[] CURSOR_COLUMN_STATE = new String[] {
    	COLUMN_STATE_STATE,
    	COLUMN_STATE_CODE,
    	};
    
    private static final String[] CURSOR_COLUMN_CONFIG = new String[] {
    	COLUMN_CONFIG_CURRENTVERSION,
    	COLUMN_CONFIG_NEWVERSION,
    	COLUMN_CONFIG_FORCEUPDATE,
    	COLUMN_CONFIG_ALLOWUPDATE,
    	COLUMN_CONFIG_ALLOWGPRS,
    	COLUMN_CONFIG_FILEDIR,
    	COLUMN_CONFIG_TOTALSIZE,
    	COLUMN_CONFIG_CACHESIZE,
    	COLUMN_CONFIG_TVERSIONDESP,
    	};
    
    private static final String[] CURSOR_COLUMN_FILE = new String[] {
    	COLUMN_FILE_NAME,
    	COLUMN_FILE_HASH,
    	COLUMN_FILE_TOTALSIZE,
    	COLUMN_FILE_CACHESIZE,
    	COLUMN_FILE_COMPLETE,
    	};
    

	/**
	 * Static fields are shared by all provider instances. State and config are replaced as whole
	 * new objects on update, but file entries are changed in place by updateFile.
	 */
	private static SharedPreferences mSP = null;
	private static volatile StateInfo mState = null;
	private static volatile ConfigInfo mConfig = null;
	private static volatile FileInfo[] mCurrentFile = null;
	private static volatile FileInfo[] mNewFile = null;

	@Override
	public boolean onCreate() {
		Constants.logger.info("CrsyncProvider onCreate");
		Context ctx = getContext().getApplicationContext();

		mSP = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

		// state
		mState = new StateInfo();

		// config, into sp_crsync
		mConfig = new ConfigInfo();

		// There are three cases. If no version is stored, this is the first run: record the
		// version and load no list. If the stored version is the same, ignoring case, load its
		// saved list. If it differs, drop the old version's list and load any list saved under the
		// installed version, which saveNewFileInfo writes under the new version's name before it
		// becomes installed.
		String v0 = getClientVersion();
		String v0sp = mSP.getString(KEY_CURRENTVERSION, "");
		if(v0sp.isEmpty()) {
			// commit writes synchronously, so the stored version is on disk before the rest of
			// startup continues.
			mSP.edit().putString(KEY_CURRENTVERSION, v0).commit();
			mCurrentFile = null;
		} else if(v0sp.equalsIgnoreCase(v0)){
			String v0spinfo = mSP.getString(KEY_FILEINFO+v0sp, "");
			mCurrentFile = FileInfo.arrayFromString(v0spinfo);
			if(mCurrentFile==null) {
				Constants.logger.severe("currentVersionSP exist, but currentFileSP not exist!");
			}
		} else {
			// version change
			mSP.edit().remove(KEY_FILEINFO+v0sp).putString(KEY_CURRENTVERSION, v0).commit();
			String v0sp2 = mSP.getString(KEY_FILEINFO+v0, "");
			mCurrentFile = FileInfo.arrayFromString(v0sp2);
			if(mCurrentFile==null) {
				Constants.logger.severe("currentVersion changed, but currentFileSP not exist!");
			}
		}
		mConfig.currentVersion = v0;
		// Every process start begins with forceUpdate at 1; only a config update changes it.
		mConfig.forceUpdate = 1;
		
		// A stored new version equal to the installed one means the update has been applied, so
		// the pending keys are cleared. Its list was already picked up as the current list above.
		String v1sp = mSP.getString(KEY_NEWVERSION, "");
		if(v1sp.isEmpty()) {
			// no new version stored
			mConfig.newVersion = "";
			mSP.edit().remove(KEY_ALLOWUPDATE).commit();
			mNewFile = null;
			mConfig.allowUpdate = ALLOW_ASK;
		} else if(v1sp.equalsIgnoreCase(v0)){
			// stored new version is the installed one
			mConfig.newVersion = "";
			mSP.edit().remove(KEY_NEWVERSION).remove(KEY_ALLOWUPDATE).commit();
			mNewFile = null;
			mConfig.allowUpdate = ALLOW_ASK;
		} else {
			mConfig.newVersion = v1sp;
			String v1v0spinfo = mSP.getString(KEY_FILEINFO+mConfig.newVersion, "");
			mNewFile = FileInfo.arrayFromString(v1v0spinfo);
			// A stored allowUpdate choice is restored only when the new version's list loads;
			// otherwise it falls back to asking.
			if(mNewFile==null) {
				Constants.logger.severe("newVersionSP exist, but newFileSP not exist");
				mConfig.allowUpdate = ALLOW_ASK;
			} else {
				mConfig.allowUpdate = mSP.getInt(KEY_ALLOWUPDATE, ALLOW_ASK);
			}
		}
		
		// allowGPRS is never written to preferences, so it resets to ALLOW_ASK on every process
		// start.
		mConfig.allowGPRS = ALLOW_ASK;
		mConfig.fileDir = ctx.getExternalFilesDir(null).getAbsolutePath() + "/UnrealEngine3/SwordGame/";
		new File(mConfig.fileDir).mkdirs();

		mNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any ongoing patch notification left over from an earlier process before the state
		// is known again.
		if(mNM!=null) mNM.cancelAll();
		
		startCrsyncService();
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The state and config URIs always return exactly one row built from the current field
		// values.
		MatrixCursor result;
		switch (sURIMatcher.match(uri)) {
			case CODE_STATE:
				result = new MatrixCursor(CURSOR_COLUMN_STATE);
				result.addRow(new Object[] {
					mState.state,
					mState.code,
				});
				break;
			case CODE_CONFIG:
				result = new MatrixCursor(CURSOR_COLUMN_CONFIG);
				result.addRow(new Object[] {
					mConfig.currentVersion,
					mConfig.newVersion,
					mConfig.forceUpdate,
					mConfig.allowUpdate,
					mConfig.allowGPRS,
					mConfig.fileDir,
					mConfig.totalSize,
					mConfig.cacheSize,
					mConfig.tversionDesp,
				});
				break;
			case CODE_CURRENTFILE:
				result = queryFile(false);
				break;
			case CODE_NEWFILE:
				result = queryFile(true);
				break;
			default:
				Constants.logger.severe("Unknown URI: " + uri);
                throw new IllegalArgumentException("query Unknown URI: " + uri);
		}
		return result;
	}
	
	/**
	 * Returns an empty cursor with the file columns when the chosen list is null or has no
	 * entries.
	 */
	private MatrixCursor queryFile(boolean isNew) {
		FileInfo[] file;
		if(isNew) file = mNewFile;
		else 	  file = mCurrentFile;

		MatrixCursor mc = new MatrixCursor(CURSOR_COLUMN_FILE);
		if(file!=null && file.length!=0) {
			Constants.logger.info("queryFile length = " + file.length);
			for(FileInfo x:file){
				x.dump();
				mc.addRow(new Object[] {
					x.name,
					x.hash,
					x.totalSize,
					x.cacheSize,
					x.complete,
				});
			}
		}
		return mc;
	}

	@Override
	public String getType(Uri uri) {
		String result;
		switch (sURIMatcher.match(uri)) {
			case CODE_STATE:
				result = TYPE_ITEM;
				break;
			case CODE_CONFIG:
				result = TYPE_ITEM;
				break;
			case CODE_CURRENTFILE:
				result = TYPE_DIR;
				break;
			case CODE_NEWFILE:
				result = TYPE_DIR;
				break;
			default:
				Constants.logger.severe("Unknown URI: " + uri);
                throw new IllegalArgumentException("getType Unknown URI: " + uri);
		}
		return result;
	}
	
	


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new IllegalArgumentException("insert Unimplement URI: " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		Constants.logger.info("CrsyncProvider bulkInsert uri=" + uri);
    	int result;
		switch (sURIMatcher.match(uri)) {
			case CODE_CURRENTFILE:
				result = bulkInsertFile(false, uri, values);
				break;
			case CODE_NEWFILE:
				result = bulkInsertFile(true, uri, values);
				break;
			default:
				Constants.logger.severe("Unknown URI: " + uri);
                throw new IllegalArgumentException("bulkInsert Unknown URI: " + uri);
		}
		return result;
	}
	
    /**
     * Replaces the whole list, then sets the config total to the sum of entry totals; for example,
     * totals 100 and 250 give 350. Both file URIs write the same config fields, so the last bulk
     * insert wins. A missing size or complete key fails with NullPointerException on unboxing.
     */
    private int bulkInsertFile(boolean isNew, Uri uri, ContentValues[] values) {
    	FileInfo[] file = new FileInfo[values.length];
		long totalSize = 0;
		for (int i = 0; i < values.length; i++) {
			ContentValues v = values[i];
			FileInfo r = new FileInfo();
			r.name = v. getAsString(COLUMN_FILE_NAME);
			r.hash = v. getAsString(COLUMN_FILE_HASH);
			r.totalSize = v. getAsLong(COLUMN_FILE_TOTALSIZE);
			r.cacheSize = v. getAsLong(COLUMN_FILE_CACHESIZE);
			r.complete = v. getAsInteger(COLUMN_FILE_COMPLETE);
			file[i] = r;
			totalSize += r.totalSize;
		}
		String saveVersion;
		if(isNew)  {
			mNewFile = file;
			saveNewFileInfo() ;
			saveVersion = mConfig.newVersion;
		} else {
			mCurrentFile = file;
			saveCurrentFileInfo();
			saveVersion = mConfig.currentVersion;
		}
		mConfig.totalSize = totalSize;
		// Reloads the cache size that updateFile stored for this version, or 0 if none was stored.
		mConfig.cacheSize = mSP.getLong(KEY_CACHESIZE+saveVersion, 0);
		notifyChange(uri);
		return values.length;
	}
    
    /**
     * apply writes asynchronously. The list is stored under the current new-version name, so that
     * name must be set through a config update before new files are inserted.
     */
    private void saveNewFileInfo() {
    	String value = FileInfo.arrayToString(mNewFile);
    	mSP.edit().putString(KEY_FILEINFO + mConfig.newVersion,value).apply();
	}
    
    private void saveCurrentFileInfo() {
    	String value = FileInfo.arrayToString(mCurrentFile);
    	mSP.edit().putString(KEY_FILEINFO + mConfig.currentVersion,value).apply();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new IllegalArgumentException("delete Unimplement URI: " + uri);
	}

	/**
	 * Returns 1 for every matched URI, even when updateFile found no entry to change.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch (sURIMatcher.match(uri)) {
			case CODE_STATE:
				StateInfo si = new StateInfo();
				si.state = values.getAsInteger(COLUMN_STATE_STATE);
				si.code = values.getAsInteger(COLUMN_STATE_CODE);
				mState = si;
				notifyChange(uri);
				break;
			case CODE_CONFIG:
				ConfigInfo ci = new ConfigInfo();
				ci.currentVersion = mConfig.currentVersion;
				// Current version and file directory are kept from the existing config; every
				// other field comes from the values.
				ci.newVersion = values.getAsString(COLUMN_CONFIG_NEWVERSION);
				ci.forceUpdate = values.getAsInteger(COLUMN_CONFIG_FORCEUPDATE);
				ci.allowUpdate = values.getAsInteger(COLUMN_CONFIG_ALLOWUPDATE);
				ci.allowGPRS = values.getAsInteger(COLUMN_CONFIG_ALLOWGPRS);
				ci.fileDir = mConfig.fileDir;
				ci.tversionDesp = values.getAsString(COLUMN_CONFIG_TVERSIONDESP);
				// When the new version changes, ignoring case, the old new version's list is
				// removed from preferences unless its name is empty. The in-memory list is then
				// cleared, so a bulkInsert on the new-file URI is needed to load it again.
				if(!ci.newVersion.equalsIgnoreCase(mConfig.newVersion)) {
					// newVersionChange
					if(!mConfig.newVersion.isEmpty()) {
						mSP.edit().remove(KEY_FILEINFO + mConfig.newVersion).apply();
					}
					mSP.edit().putString(KEY_NEWVERSION, ci.newVersion).apply();
					mNewFile = null;
				}
				// allowUpdate is persisted only when it changes, and onCreate restores it only
				// together with a loaded new-file list.
				if(mConfig.allowUpdate != ci.allowUpdate) {
					// allowUpdate
					mSP.edit().putInt(KEY_ALLOWUPDATE, ci.allowUpdate) .apply();
				}
				mConfig = ci;
				notifyChange(uri);
				break;
			case CODE_CURRENTFILE:
				// The whole list is saved after the in-place change, even when no entry matched.
				updateFile(false, uri, values);
				saveCurrentFileInfo();
				break;
			case CODE_NEWFILE:
				updateFile(true, uri, values);
				saveNewFileInfo();
				break;
			default:
				Constants.logger.severe("Unknown URI: " + uri);
	            throw new IllegalArgumentException("update Unknown URI: " + uri);
		}
		// The notification follows mState after any update, including config and file updates.
		sendNotification();
		return 1;
	}
	
	/**
	 * The name match ignores case, and only the first match is updated in place. Only totalSize,
	 * cacheSize and complete are copied, so the hash is kept. Returns 0 and logs when the list is
	 * not loaded yet or no name matches.
	 */
	private int updateFile(boolean isNew, Uri uri, ContentValues values) {
		FileInfo[] file ;
		String saveVersion;
		if(isNew) {
			file = mNewFile;
			saveVersion = mConfig.newVersion;
		} else {
			file = mCurrentFile;
			saveVersion = mConfig.currentVersion;
		}
		FileInfo r = new FileInfo();
		r.name = values.getAsString(COLUMN_FILE_NAME);
		r.hash = values.getAsString(COLUMN_FILE_HASH);
		r.totalSize = values.getAsLong(COLUMN_FILE_TOTALSIZE);
		r.cacheSize = values.getAsLong(COLUMN_FILE_CACHESIZE);
		r.complete = values.getAsInteger(COLUMN_FILE_COMPLETE);
		if(file==null) {
			Constants.logger.severe("update file list not loaded : " + r.toString());
			return 0;
		}
		for(FileInfo x:file){
			if(x.name.equalsIgnoreCase(r.name)){
				x.totalSize = r.totalSize;
				x.cacheSize = r.cacheSize;
				x.complete = r.complete;
				// sum the cache sizes once, when the end file is updated
				if(x.name.equalsIgnoreCase(KEndFile)
					&& mConfig.cacheSize == 0 ) {
					long cacheSizs = 0;
					for(FileInfo y:file){
						cacheSizs += y.cacheSize;
					}
					mConfig.cacheSize = cacheSizs;
					mSP.edit().putLong(KEY_CACHESIZE+saveVersion, cacheSizs).commit();
				}
				notifyChange(uri);
				return 1;
			}
		}
		Constants.logger.severe("update resource not found : " + r.toString());
		return 0;
	}
	
	private void startCrsyncService() {
		// startService is called only when CrsyncService.isRunning is false. Its returned
		// component name, or null, is logged.
		if(!CrsyncService.isRunning) {
			Context ctx = getContext();
			ComponentName result = ctx.startService(new Intent(ctx, CrsyncService.class));
			Constants.logger.info("CrsyncProvider startService : " + result);
		}
	}
	
	private void notifyChange(Uri uri) {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(uri, null);
		// compareTo compares the whole URI, so only the exact config URI starts the service.
		if(Constants.URI_CONFIG.compareTo(uri)==0)startCrsyncService();
	}
	

	/**
	 * Notifications
	 */
	private static NotificationManager mNM = null;
	/**
	 * In State_Patch this posts an ongoing notification with id 0, so repeated updates replace it;
	 * any other state cancels every notification.
	 */
	private void sendNotification() {
		if(mNM == null) {
			Constants.logger.info("NotificationManager is null");return;
		}
		Context ctx = getContext().getApplicationContext();
		switch (mState.state) {
			case State_Patch:
				String text = ctx.getString(R.string.Action_Patch);
				Intent intent = new Intent (ctx, UE3JavaApp.class);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
				// its extras.
				PendingIntent actIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification.Builder builder = new Notification.Builder(getContext());
				builder.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(text).setContentIntent(actIntent)
				.setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.icon)
				.setOngoing(true);
				mNM.notify(0,builder.getNotification());
				break;
			default:mNM.cancelAll();
		}
	}


	/**
	 * Builds versionName, then ".", then versionCode. If the package lookup fails, nothing is
	 * appended and an empty string is returned.
	 */
	private String getClientVersion() {
		StringBuilder clientVersion = new StringBuilder();
		try {
			Context ctx = getContext().getApplicationContext();
			String pkName = ctx.getPackageName();
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(pkName, 0);
			clientVersion.append(pinfo.versionName);
			clientVersion.append("." + pinfo.versionCode);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return clientVersion.toString();
	}

}
