/*
 * Runnable that downloads queued picture URLs one at a time and writes each one into the directory
 * set by setPath. downloadPic appends "url;filename" entries to a shared queue, and run drains it
 * from the head. After each saved file, run posts KWhat_portrait_succ through MyHandler with the
 * URL and full path, then pops the entry. m_iDownloadState and m_bPendingKill are volatile so
 * other threads can poll isDownloading and request a stop through pendingKill.
 */
package com.tencent.tmgp.ibd;

import android.os.Bundle;
import android.os.Message;

import com.tencent.msdk.tools.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

//头像下载存储
public class PortraitHttpDownloader implements Runnable {
	
	/**
	 * Joined to filenames by plain concatenation, so the path must end with a separator.
	 */
	private String m_strDir;
	private Vector<String> m_aQueue = new Vector<String>();
	private static final int STATE_FINISHED = 0;
	private static final int STATE_DOWNLOADING = 1;
	/**
	 * Set to downloading only when run starts with a non-empty queue. run's finally block sets it
	 * back to finished, including after an exception or a pending kill.
	 */
	public volatile int m_iDownloadState = STATE_FINISHED;
	private static final String m_strSeparator = ";";
	
	
	private volatile boolean m_bPendingKill = false;
	//设置头像存放路径
	public void setPath(String path)
	{
		m_strDir = path;
		Logger.d("PortraitHttpDownloader setPath: " + path);
		File f = new File (m_strDir);
		if (!f.exists ())
		{
			// mkdir creates only the last path component; the parent directories must already
			// exist.
			f.mkdir ();
		}
	}
		

    @Override  
    public void run () {  
        try {
        	if ( m_aQueue.size () > 0 ) 
        		m_iDownloadState = STATE_DOWNLOADING;
        	
        	int retryCnt = 0;
        	// Loops until the queue is empty, so entries added during a run are picked up by the
        	// same loop.
        	while ( m_aQueue.size () > 0 ) {
        		Logger.d("m_aQueue.size() = " + m_aQueue.size());  
        		//Pend Kill
        		if ( m_bPendingKill )
        			return;
        		
        		// each entry is "url;filename"
        		String [ ] urls = m_aQueue.get ( 0 ).split (m_strSeparator);
        		// split drops trailing empty strings, so "url;" yields one part and is discarded,
        		// as is a URL containing an extra separator.
        		if ( urls.length!=2 ) {
        			removeDownloadedPic ();
        			continue;
        		}
        		String newUrl = urls [ 0 ];
        		String newFileName = urls [ 1 ];
	            URL url = new URL(newUrl);  
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
	            conn.setConnectTimeout(5 * 1000);  
	            conn.setReadTimeout(5 * 1000);  
	            conn.setDoInput(true);  
	            conn.connect();  
	            // A non-200 response retries the same head entry. retryCnt is reset only when an
	            // entry is given up after the count exceeds 3.
	            if (conn.getResponseCode() != 200) {
	            	conn.disconnect();  
	            	retryCnt++;
	            	if ( retryCnt > 3 ) {
	            		// give this picture up and go on with the next
	            		removeDownloadedPic ();
	            		retryCnt = 0;
	            	}
	            	continue;
	            }
	            try {
	            	InputStream input = conn.getInputStream ();  
	            	// The whole response body is buffered in memory before it is written.
	            	byte [] data = getBytes (input);
	            	saveFile (data, newFileName);
	            } finally {
	            	conn.disconnect(); 
	            }
	            
	            //send msg
	            if ( MyHandler.mHandler != null ) {
	            	Message msg = new Message ();
	            	msg.what = MyHandler.KWhat_portrait_succ;
	            	Bundle bundleData = new Bundle ();
	            	bundleData.putString (MyHandler.KPortrait_Url, newUrl);
	            	bundleData.putString (MyHandler.KPortrait_Filename, m_strDir + newFileName);
	            	msg.setData (bundleData);
	            	MyHandler.mHandler.sendMessage (msg);
	            	Logger.d("PortraitHttpDownloader run send msg:" +newUrl + " " + newFileName);  
	            }
	            // Popped only after the file is saved and the message sent, so a thrown exception
	            // leaves the entry at the head.
	            removeDownloadedPic ();
        	}
        } catch (MalformedURLException e1) {  
            e1.printStackTrace();  
        }catch(IOException e){  
            e.printStackTrace();  
        }
        finally
        {
        	m_iDownloadState = STATE_FINISHED;
        }
    }
    /**
     * Synchronized with downloadPic, so adding an entry and popping the head do not interleave.
     */
    public synchronized void removeDownloadedPic() 
    {
    	if ( m_aQueue.size () > 0 )
    		m_aQueue.remove (0);
    }
    
    public synchronized void downloadPic(String path, String filename)
    {
    	Logger.d("PortraitHttpDownloader downloadPic: " + path + " " + filename);
    	m_aQueue.add ( path + m_strSeparator + filename);
    }

    public boolean isDownloading () {
    	if ( m_iDownloadState == STATE_DOWNLOADING )
    		return true;
    	else
    		return false;
    }
    /**
     * Uses the same directory-plus-name concatenation as saveFile.
     */
    public boolean isFileExist (String filename) {
    	File f = new File (m_strDir + filename);
    	return f.exists();
    }

    // 从输入流读取全部数据，生成一个byte []数组    
    public  byte[] getBytes(InputStream is) throws IOException {    
            int len;    
            int size = 1024;    
            byte[] buf;    
            ByteArrayOutputStream bos = new ByteArrayOutputStream();    
            buf = new byte[size];    
            while ((len = is.read(buf)) != -1)    
                bos.write(buf, 0, len);    
            bos.close();
            buf = bos.toByteArray();    
            return buf;    
    }
    /**
     * Overwrites any existing file with that name.
     */
    public void saveFile (byte[] data , String filename) throws IOException
    {
    	//save file;
        File myCaptureFile = new File(m_strDir + filename);    
        FileOutputStream fileOutputStream = new FileOutputStream(myCaptureFile);    
        try {
        	fileOutputStream.write(data);  
        } finally {
        	fileOutputStream.close();    
        }
    }
    
    /**
     * Takes effect at the start of the next loop iteration; a download already in progress
     * finishes and is reported first.
     */
    public void pendingKill ()
    {
    	m_bPendingKill = true;
    }
}
