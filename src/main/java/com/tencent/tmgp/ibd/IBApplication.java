/*
 * Application subclass that records the single process instance, reads the distribution tag from
 * the manifest meta-data and, outside release builds, loads server overrides from a properties
 * file on external storage. The static getters for service ID, host, port, update URL and MIDAS
 * environment first check those overrides and otherwise pick a value by distribution. They return
 * distribution-based results only after onCreate has run loadDistribution and then
 * ServerConfigInit. The remaining static helpers format sizes, durations and MD5 digests and copy
 * or delete files. getTime and getVersionCode read through mInstance, so they also need onCreate
 * to have run.
 */
package com.tencent.tmgp.ibd;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.fensavan.crsync.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class IBApplication extends Application {
	/**
	 * Set in onCreate. Static helpers that dereference mInstance must not run before the
	 * application is created.
	 */
	private static IBApplication mInstance = null;

	public static SharedPreferences mSP = null;
	
	private static final String KIBDistributionName = "ibddistribution";
	public static final String KIBDistributionValue_Download = "download";
	public static final String KIBDistributionValue_local = "local";
	public static final String KIBDistributionValue_InternalRelease = "internalres";
	public static final String KIBDistributionValue_Release = "release";
	public static final String KGameSO = "libUnrealEngine3.so";
    
	/**
	 * Filled from the manifest meta-data key KIBDistributionName and null when that key is absent.
	 * Every comparison below calls equalsIgnoreCase on the constant, so null is treated as a
	 * non-release, non-internal (test) distribution.
	 */
	public static String mDistribution = "";
	
	public static IBApplication getInstance(){
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Assigned before loadDistribution, which reaches the package manager through mInstance.
		mInstance = this;
		
		mSP = getSharedPreferences("ibd", Context.MODE_PRIVATE);
		
		// Must precede ServerConfigInit, whose release check reads mDistribution.
		loadDistribution();
		
		ServerConfigInit ();
	}
	
	private static final String KServiceHost_Test = "test.service.example";
	private static final String KServiceHost_Release = "release.service.example";
	private static final int KServiceID_Test = 132120577;
	private static final int KServiceID_InternalRelease = 132120579;
	private static final int KServiceID_Release = 132120578;
	private static final int KServicePort_Test = 10001;
	private static final int KServicePort_InternalRelease = 10001;
    private static final int KServicePort_Release = 20011;
	private static final String KUpdateUrl_Test = "http://test.update.example/ibd/";
	private static final String KUpdateUrl_Release = "http://release.update.example/ibd/";
	
	/**
	 * Stays null when no overrides file was read; each getter checks for null and then falls back
	 * to the distribution defaults.
	 */
	private static Properties ConfigPropterties = null;
    
	// optional server overrides from servercfg.properties on external storage, which any app can
	// write, so a release distribution ignores it
	public void ServerConfigInit ()
	{
		File Configfile = new File (Environment.getExternalStorageDirectory ().getAbsolutePath () + "/servercfg.properties");
		
		InputStreamReader inputreader = null;
		// Any exception while opening the file leaves inputreader null, so no overrides are
		// loaded.
		try
		{
			if ( Configfile.exists () && !KIBDistributionValue_Release.equalsIgnoreCase(mDistribution) )
			{
				inputreader = new InputStreamReader(new FileInputStream (Configfile),  "UTF-8");
			}
		}
		catch (Exception e)
		{
			
		}
        
		if ( null != inputreader )
		{
			try {
				// The Properties object is assigned before load, so a load failure still leaves a
				// non-null, possibly incomplete object that the getters will consult.
				ConfigPropterties = new Properties();
				ConfigPropterties.load (inputreader);
			} catch (Exception e) {
				Constants.logger.severe(e.toString());
			}
			try {
				inputreader.close();
			} catch (IOException e) {
			}
		}	
	}
    
    public static String GetOverrideGameServers ()
    {
    	String Saddr = "";
    	
    	if ( ConfigPropterties != null )
        {
           String Value = ConfigPropterties.getProperty ("serverQQ", "default");
           if ( !Value.equals ("default") )
           {
               Saddr = "serverQQ=" + Value ;
               Saddr = Saddr + " ";
           }
           
           Value = ConfigPropterties.getProperty ("serverWC", "default");
           if ( !Value.equals ("default") )
           {
               Saddr = Saddr + "serverWC=";
               Saddr = Saddr + Value ;
               Saddr = Saddr + " ";
           }
        }
    	return Saddr;
    }
	
	/**
	 * Falls back to the download distribution only when the package cannot be found; a missing
	 * meta-data key makes getString return null instead.
	 */
	private static void loadDistribution() 
	{
		try {
			ApplicationInfo appInfo = mInstance.getPackageManager().getApplicationInfo(mInstance.getPackageName(), PackageManager.GET_META_DATA);
			mDistribution = appInfo.metaData.getString(KIBDistributionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mDistribution = KIBDistributionValue_Download;
		}
	}
	
	/**
	 * An override "serverid" wins if it parses as an int; a non-numeric value is logged and falls
	 * through. Otherwise release maps to KServiceID_Release, internalres to
	 * KServiceID_InternalRelease, and any other distribution, including download, local or null,
	 * to KServiceID_Test.
	 */
	public static int getTVersionServiceID (){
        if ( ConfigPropterties != null )
        {
           String Value = ConfigPropterties.getProperty ("serverid", "default");
           if ( !Value.equals ("default") )
           {
               Constants.logger.info ("config server id: " + Value);
               try {
                   return Integer.parseInt (Value);
               } catch (NumberFormatException e) {
                   Constants.logger.severe(e.toString());
               }
           }
        }

		return KIBDistributionValue_Release.equalsIgnoreCase(mDistribution)?
			KServiceID_Release:
				(KIBDistributionValue_InternalRelease.equalsIgnoreCase(mDistribution)?
					KServiceID_InternalRelease:KServiceID_Test);
	}
	
	/**
	 * Unlike the ID and port, the host has only two defaults, so an internalres distribution gets
	 * the test host. The override is returned as-is, with no parsing.
	 */
	public static final String getTVersionServiceHost (){
        if ( ConfigPropterties != null )
        {
           String Value = ConfigPropterties.getProperty ("serverhost", "default");
           if ( !Value.equals ("default") )
           {
               Constants.logger.info ("config server host: " + Value);
               return Value;
           }
        }

		return KIBDistributionValue_Release.equalsIgnoreCase(mDistribution)?
				KServiceHost_Release:KServiceHost_Test;
	}
	
	/**
	 * Same override-then-distribution order as getTVersionServiceID. internalres and test share
	 * port 10001, while release uses 20011.
	 */
	public static final int getTVersionServicePort (){
        
        if ( ConfigPropterties != null )
        {
           String Value = ConfigPropterties.getProperty ("serverport", "default");
           if ( !Value.equals ("default") )
           {
               Constants.logger.info ("config server port: " + Value);
               try {
                   return Integer.parseInt (Value);
               } catch (NumberFormatException e) {
                   Constants.logger.severe(e.toString());
               }
           }
        }
        
		return KIBDistributionValue_Release.equalsIgnoreCase(mDistribution)?
				KServicePort_Release:(KIBDistributionValue_InternalRelease.equalsIgnoreCase(mDistribution)?
						KServicePort_InternalRelease:KServicePort_Test);
	}
	// where CrsyncService fetches the magnet list and the new files from
	public static final String getUpdateBaseUrl (){
        // The override "updateurl" is returned unchanged; otherwise the release or test URL is
        // used, and internalres falls to the test URL.
        if ( ConfigPropterties != null )
        {
           String Value = ConfigPropterties.getProperty ("updateurl", "default");
           if ( !Value.equals ("default") )
           {
               Constants.logger.info ("config update url: " + Value);
               return Value;
           }
        }

		return KIBDistributionValue_Release.equalsIgnoreCase(mDistribution)?
				KUpdateUrl_Release:KUpdateUrl_Test;
	}
	/**
	 * Not overridable from the properties file; depends only on the distribution.
	 */
	public static final String getMIDASEnv (){
		return KIBDistributionValue_Release.equalsIgnoreCase(mDistribution)?
				"release":"test";
	}
	
	/**
	 * Prefers the app-specific directory on external storage and falls back to the internal files
	 * directory when getExternalFilesDir returns null, such as when external storage is
	 * unavailable.
	 */
	public String getUsablePath()
	{
		File f = getExternalFilesDir(null);
		if(f == null)
			f = getFilesDir();
		
		return f.getAbsolutePath();
	}
	
	/**
	 * Free bytes are block size times available blocks, multiplied as longs so that large volumes
	 * fit. Any exception yields 0.
	 */
	static long getAvailableSize(String path) {
	    try {
	        StatFs statfs = new StatFs(path);
	        long blocSize = statfs.getBlockSize();
	        long availaBlock = statfs.getAvailableBlocks();
	        return blocSize * availaBlock;
	    } catch (Exception e) {}
	    return 0;
	}
	
	/**
	 * Returns 32 lowercase hex digits of the MD5 of the UTF-8 bytes. The two eight-character
	 * strings are fixed markers for a missing algorithm or encoding, and their length sets them
	 * apart from a real digest.
	 */
	public static String md5(String string)
	{
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return "00000000";
		} catch (UnsupportedEncodingException e) {
			return "11111111";
		}
		
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for(byte b : hash)
		{
			// Pads single-digit bytes so every byte yields two characters: 0x0A becomes "0a", not
			// "a".
			if((b & 0xFF) < 0x10)
				hex.append("0");
			
			hex.append(Integer.toHexString(b & 0xFF));
		}
		
		return hex.toString();
	}
	
	/**
	 * Uses strict greater-than and integer division at each step. So 1024 prints "1024" with no
	 * unit, 1025 prints "1KB", and 1,536,000 bytes is 1500 KB and prints "1MB". Values up to 1024
	 * get no unit suffix.
	 */
	public static String getSize(long size)
	{
		StringBuilder stringbuilder = new StringBuilder();
		if(size >1024L)
		{
			long size_k = size/1024L;
			if(size_k > 1024L)
			{
				long size_M = size_k/1024L;
				if(size_M > 1024L)
				{
					stringbuilder.append(size_M/1024L).append("GB");
				}
				else
				{
					stringbuilder.append(size_M).append("MB");
				}
			}
			else
			{
				stringbuilder.append(size_k).append("KB");
			}
		}
		else
		{
			stringbuilder.append(size);
		}
		return stringbuilder.toString();
	}
	
	/**
	 * Emits hours, minutes and seconds only when each is nonzero. For example, 3725 gives 1 hour,
	 * 2 minutes and 5 seconds, while 3605 skips minutes. Zero or negative input returns an empty
	 * string. Unit labels come from string resources through mInstance.
	 */
	public static String getTime(long second)
	{
		StringBuilder string = new StringBuilder();
		
		long hour = 0;
		if(second >=3600)
		{
			hour = second/3600;
			second = second % 3600;
			string.append(hour).append(mInstance.getString(R.string.dl_hour));
		}
		long minute = 0;
		if(second >=60)
		{
			minute = second/60;
			second = second % 60;
			string.append(minute).append(mInstance.getString(R.string.dl_minute));
		}
		if(second > 0)
		{
			string.append(second).append(mInstance.getString(R.string.dl_second));
		}
		
		return string.toString();
	}
	
	/**
	 * Returns 0 if the package lookup fails.
	 */
	public static int getVersionCode()
	{
		int code = 0;
		try {
			code = mInstance.getPackageManager().getPackageInfo(mInstance.getPackageName(), 0).versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return code;
	}
	
	/**
	 * Deletes children depth-first before the directory itself, since File.delete does not remove
	 * a non-empty directory. A null listFiles result is treated like an empty directory. A path
	 * that is neither a file nor a directory, such as a nonexistent one, is left alone, and
	 * deletion failures are ignored.
	 */
	public static void delete(File file){
		if(file.isFile()){
			file.delete();
			return;
		}
		if(file.isDirectory()){
			File[] childFiles = file.listFiles();
			if(childFiles == null || childFiles.length == 0){
				file.delete();
				return;
			}
			for(int i = 0; i < childFiles.length; i++){
				delete(childFiles[i]);
			}
			file.delete();
		}
	}
	
	/**
	 * Returns without doing anything when the source is missing or not a regular file. Any
	 * existing destination is removed first, and if the copy loop throws an IOException the
	 * destination is deleted again. Both streams are closed in separate try blocks, so a failure
	 * closing one does not skip the other.
	 */
	public static void copyFile(String sourcePath, String destPath)
	{
		File sourceFile = new File(sourcePath);
		File destFile = new File(destPath);

		if (!sourceFile.exists() || !sourceFile.isFile())
		{
			return;
		}

		if (destFile.exists())
		{
			destFile.delete();
		}

		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(sourceFile);
		}
		catch (FileNotFoundException e)
		{
			Constants.logger.severe(e.toString());
		}

		if (inputStream != null)
		{
			FileOutputStream outputStream = null;
			try
			{
				outputStream = new FileOutputStream(destFile);
			}
			catch (FileNotFoundException e)
			{
				Constants.logger.severe(e.toString());
			}

			if (outputStream == null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					Constants.logger.severe(e.toString());
				}
			}
			else
			{
				try
				{
					byte[] buf = new byte[8192];
					int read = 0;

					while ((read = inputStream.read(buf)) > 0)
					{
						outputStream.write(buf, 0, read);
					}
				}
				catch (IOException e)
				{
					Constants.logger.severe(e.toString());
					destFile.delete();
				}

				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					Constants.logger.severe(e.toString());
				}

				try
				{
					outputStream.close();
				}
				catch (IOException e)
				{
					Constants.logger.severe(e.toString());
				}
			}
		}
	}
	
}
