/*
 * Moves update state, update config and per-file records between a ContentProvider and plain
 * holder objects. Each query method reads provider rows through a Cursor into holders, returns
 * null when the cursor is null or has no rows, and closes the cursor it opened. Each update method
 * writes every field of a holder back to the same URI with no selection. FileInfo also has a text
 * form, with fields joined by "#" and records joined by "@", which toString/arrayToString produce
 * and fromString/arrayFromString parse back.
 */
package com.fensavan.crsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

public class CrsyncInfo {
	public static class StateInfo {
		/**
		 * These defaults only last until queryState overwrites them from the provider row.
		 */
		public int state = Crsync.State_Idle;
		public int code = Crsync.Code_OK;
		
		public void dump() {
			Constants.logger.info("StateInfo state " + state + " code " + code);
		}
	}
	
	/*
	 * 	ContentProvider query by URI_STATE will fill this struct.
	 * 	ContentProvider update by URI_STATE will accept this struct.
	 */
	public static StateInfo queryState(ContentResolver cr) {
		// Stays null when the cursor is null or empty, so callers must check for null before
		// reading fields.
		StateInfo state = null;
		
		Cursor cursor = cr.query(Constants.URI_STATE, null, null, null, null);
		// moveToFirst returns false on an empty cursor, and only the first row is read, so any
		// further rows are ignored.
		if (cursor != null && cursor.moveToFirst()) {
			// getColumnIndex gives -1 when a column is absent, so the provider's result must
			// include both state columns.
			int col_state = cursor.getColumnIndex(Constants.COLUMN_STATE_STATE);
			int col_code = cursor.getColumnIndex(Constants.COLUMN_STATE_CODE);
			
			state = new StateInfo();
			state.state = cursor.getInt(col_state);
			state.code = cursor.getInt(col_code);
		}
		else {
			Constants.logger.severe("StateInfo query URI fail");
		}
		// Runs on both paths, so a non-null but empty cursor is still closed.
		if (cursor != null) {
			cursor.close();
		}
		
		return state;
	}

	/*
	 *  update the record into database, the record must be already exists.
	 */
	static public void updateState(ContentResolver cr, StateInfo state) {
    	// The selection is null, so the provider decides which row URI_STATE updates, and the
    	// returned row count is not checked.
    	ContentValues content = new ContentValues();
		content.put(Constants.COLUMN_STATE_STATE, state.state);
		content.put(Constants.COLUMN_STATE_CODE, state.code);
		cr.update(Constants.URI_STATE, content, null, null);
	}

	public static class ConfigInfo {
		public String currentVersion = "";
		public String newVersion = "";
		/**
		 * Unlike the other defaults, forceUpdate starts at 1 and not at a Constants value.
		 */
		public int forceUpdate = 1;
		public int allowUpdate = Constants.ALLOW_ASK;
		public int allowGPRS = Constants.ALLOW_ASK;
		public String fileDir = "";
		public long totalSize = 0L;
		public long cacheSize = 0L;
		public String tversionDesp = "";
		
		public void dump() {
			Constants.logger.info("ConfigInfo current=" + currentVersion + " new=" + newVersion +
					" forceUpdate=" + forceUpdate + " allowUpdate=" + allowUpdate + " allowGPRS=" + allowGPRS +
					"\nfileDir=" + fileDir + "\ntotalSize=" + totalSize + "\ncacheSize=" + cacheSize +
					"\ntversionDesp=" + tversionDesp);
		}
	}
	
	/*
	 * 	ContentProvider query by URI_CONFIG will fill this struct.
	 * 	ContentProvider update by URI_CONFIG will accept this struct.
	 */
	public static ConfigInfo queryContent(ContentResolver cr) {
		// Follows the same first-row, null-on-empty, always-close pattern as queryState, over nine
		// columns.
		ConfigInfo config = null;
		
		Cursor cursor = cr.query(Constants.URI_CONFIG, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int col_cur = cursor.getColumnIndex(Constants.COLUMN_CONFIG_CURRENTVERSION);
			int col_new = cursor.getColumnIndex(Constants.COLUMN_CONFIG_NEWVERSION);
			int col_force = cursor.getColumnIndex(Constants.COLUMN_CONFIG_FORCEUPDATE);
			int col_allow = cursor.getColumnIndex(Constants.COLUMN_CONFIG_ALLOWUPDATE);
			int col_gprs = cursor.getColumnIndex(Constants.COLUMN_CONFIG_ALLOWGPRS);
			int col_dir = cursor.getColumnIndex(Constants.COLUMN_CONFIG_FILEDIR);
			int col_total = cursor.getColumnIndex(Constants.COLUMN_CONFIG_TOTALSIZE);
			int col_cache = cursor.getColumnIndex(Constants.COLUMN_CONFIG_CACHESIZE);
			int col_tversiondesp = cursor.getColumnIndex(Constants.COLUMN_CONFIG_TVERSIONDESP);
			
			config = new ConfigInfo();
			config.currentVersion = cursor.getString(col_cur);
			config.newVersion = cursor.getString(col_new);
			config.forceUpdate = cursor.getInt(col_force);
			config.allowUpdate = cursor.getInt(col_allow);
			config.allowGPRS = cursor.getInt(col_gprs);
			config.fileDir = cursor.getString(col_dir);
			config.totalSize = cursor.getLong(col_total);
			config.cacheSize = cursor.getLong(col_cache);
			config.tversionDesp = cursor.getString(col_tversiondesp);
		}
		else {
			Constants.logger.severe("ConfigInfo query URI fail");
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return config;
	}

	/*
	 *	update the record into database, the record must be already exists.
	 */
	static public void updateContent(ContentResolver cr, ConfigInfo config) {
    	// Every field is written, including empty strings and zero sizes, so a holder that was
    	// only partly filled overwrites all of the stored values.
    	ContentValues content = new ContentValues();
		content.put(Constants.COLUMN_CONFIG_CURRENTVERSION, config.currentVersion);
		content.put(Constants.COLUMN_CONFIG_NEWVERSION, config.newVersion);
		content.put(Constants.COLUMN_CONFIG_FORCEUPDATE, config.forceUpdate);
		content.put(Constants.COLUMN_CONFIG_ALLOWUPDATE, config.allowUpdate);
		content.put(Constants.COLUMN_CONFIG_ALLOWGPRS, config.allowGPRS);
		content.put(Constants.COLUMN_CONFIG_FILEDIR, config.fileDir);
		content.put(Constants.COLUMN_CONFIG_TOTALSIZE, config.totalSize);
		content.put(Constants.COLUMN_CONFIG_CACHESIZE, config.cacheSize);
		content.put(Constants.COLUMN_CONFIG_TVERSIONDESP, config.tversionDesp);
		cr.update(Constants.URI_CONFIG, content, null, null);
	}	
	
	public static class FileInfo {
		public String name = "";
		public String hash = "";
		public long totalSize = 0L;
		public long cacheSize = 0L;
		public int complete = 0;
		
		public void dump() {
			Constants.logger.info(this.toString());
		}
		
		/**
		 * Maps the five fields to their columns; bulkInsertFile and updateFile both build their
		 * values through this.
		 */
		static public ContentValues toContentValues(FileInfo file) {
			ContentValues content = new ContentValues();
			content.put(Constants.COLUMN_FILE_NAME, file.name);
			content.put(Constants.COLUMN_FILE_HASH, file.hash);
			content.put(Constants.COLUMN_FILE_TOTALSIZE, file.totalSize);
			content.put(Constants.COLUMN_FILE_CACHESIZE, file.cacheSize);
			content.put(Constants.COLUMN_FILE_COMPLETE, file.complete);
			return content;
		}
		
		/**
		 * Reads the cursor's current row without moving it, so the caller positions the cursor
		 * first.
		 */
		static public FileInfo fromCursor(Cursor cursor) {
			FileInfo file = new FileInfo();
			int col_name = cursor.getColumnIndex(Constants.COLUMN_FILE_NAME);
			int col_hash = cursor.getColumnIndex(Constants.COLUMN_FILE_HASH);
			int col_total = cursor.getColumnIndex(Constants.COLUMN_FILE_TOTALSIZE);
			int col_cache = cursor.getColumnIndex(Constants.COLUMN_FILE_CACHESIZE);
			int col_complete = cursor.getColumnIndex(Constants.COLUMN_FILE_COMPLETE);
			
			file.name = cursor.getString(col_name);
			file.hash = cursor.getString(col_hash);
			file.totalSize = cursor.getLong(col_total);
			file.cacheSize = cursor.getLong(col_cache);
			file.complete = cursor.getInt(col_complete);
			return file;
		}
		
		@Override
		public String toString() {
			// Example: name "a.bin", hash "h", sizes 100 and 40, complete 0 give
			// "a.bin#h#100#40#0". "#" is not escaped, so a name containing "#" yields more than
			// five fields and fromString rejects it.
			String s = "";
			s = s + name + "#";
			s = s + hash + "#";
			s = s + totalSize + "#";
			s = s + cacheSize + "#";
			s = s + complete;
			return s;
		}
		
		public static FileInfo fromString(String s) {
			if (s == null || s.isEmpty() || !s.contains("#")) {
				Constants.logger.severe("FileInfo fromString invalid: " + s);
				return null;
			}
			
			FileInfo file = null;
			// split drops trailing empty strings, so "a#h#1#2#" gives four fields and is rejected,
			// while "#h#1#2#0" keeps its leading empty name and gives five.
			String[] fields = s.split("#");
			if (fields.length == 5) {
				file = new FileInfo();
				
				file.name = fields[0];				
				file.hash = fields[1];				
				// A non-numeric size or flag throws NumberFormatException, which is not caught
				// here.
				file.totalSize = Long.parseLong(fields[2]);				
				file.cacheSize = Long.parseLong(fields[3]);				
				file.complete = Integer.parseInt(fields[4]);
			} else {
				Constants.logger.severe("FileInfo fromString parse error: " + s);
			}
			return file;
		}
		
		public static FileInfo[] arrayFromString(String s) {
			// At least one "@" is required, so a single record with no trailing "@" is refused.
			// This matches arrayToString, which puts "@" after every record.
			if (s == null || s.isEmpty() || !s.contains("@")) {
				Constants.logger.severe("FileInfo arrayFromString invalid: " + s);
				return null;
			}
			
			FileInfo[] files = null;
			// Trailing empties are dropped, so "r1@r2@" gives two records, while "@" alone gives
			// zero and falls through to the error branch with null.
			String[] fields = s.split("@");
			if (fields.length != 0) {
				files = new FileInfo[fields.length];
				
				for (int i = 0; i < fields.length; i++) {
					files[i] = fromString(fields[i]);
				}
				
				// All or nothing: if any one record failed to parse, the whole result is null and
				// no partial array is returned.
				for (int i = 0; i < fields.length; i++) {
					if (files[i] == null) {
						Constants.logger.severe("FileInfo arrayFromString object null " + i);
						return null;
					}
				}
			} else {
				Constants.logger.severe("FileInfo arrayFromString parse error: " + s);
			}
			
			return files;
		}
		
		public static String arrayToString(FileInfo[] files) {
			String s = null;
			// A null or empty array gives null rather than "", and two files give "r1@r2@".
			if (files != null && files.length != 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < files.length; i++) {
					sb.append(files[i].toString());
					sb.append("@");
				}
				s = sb.toString();
			}
			return s;
		}
	}
	
	public static FileInfo[] queryFile(ContentResolver cr, boolean newFile) {
		FileInfo[] files = null;
		
		Cursor cursor;
		// newFile picks the new-version table over the current one. bulkInsertFile and updateFile
		// use the same flag the same way.
		if (newFile) {
			cursor = cr.query(Constants.URI_NEWFILE, null, null, null, null);			
		} else {
			cursor = cr.query(Constants.URI_CURRENTFILE, null, null, null, null);			
		}
		if (cursor != null) {
			int count = cursor.getCount();
			
			// An empty result leaves files null rather than a zero-length array.
			if (count > 0) {
				files = new FileInfo[count];
				cursor.moveToFirst();
				
				int idx = 0;
				// The array is sized from getCount, so idx stays in range while walking every row
				// once.
				while (!cursor.isAfterLast()) {
					files[idx++] = FileInfo.fromCursor(cursor);
					cursor.moveToNext();
				}
			}
		}
		else {
			Constants.logger.severe("File query URI fail");
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return files;
	}
	
	public static void bulkInsertFile(ContentResolver cr, FileInfo[] files, boolean newFile) {
		// files must be non-null. One ContentValues is built per file, in the same order, and a
		// zero-length array passes an empty batch to bulkInsert.
		ContentValues[] cv = new ContentValues[files.length];
		for (int i = 0 ; i < files.length; i++) {
			cv[i] = FileInfo.toContentValues(files[i]);
		}
		if (newFile) {
			cr.bulkInsert(Constants.URI_NEWFILE, cv);			
		} else {
			cr.bulkInsert(Constants.URI_CURRENTFILE, cv);
		}
	}
	
	/**
	 * The selection is null, so which rows this update touches is decided by the provider for that
	 * URI, not by the file's name here.
	 */
	public static void updateFile(ContentResolver cr, FileInfo fi, boolean newFile) {
		ContentValues all = FileInfo.toContentValues(fi);
		if (newFile) {
			cr.update(Constants.URI_NEWFILE, all, null, null);
		} else {
			cr.update(Constants.URI_CURRENTFILE, all, null, null);
		}
	}
}
