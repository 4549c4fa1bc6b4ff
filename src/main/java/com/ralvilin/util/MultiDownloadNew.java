/*
 * Splits one remote file into equal byte ranges and downloads each range into its own part file
 * with a separate Download thread. The constructor reads the file size and builds the parts. run()
 * starts every part, then polls them every 500 ms to sum their bytes, update the percent and the
 * speed, and watch for a part that gave up. When the sum equals the file size it joins the parts
 * into the destination. When it is stopped, by stopRun or by a failed part, it passes the stop on
 * to the parts and returns without joining.
 */
package com.ralvilin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public class MultiDownloadNew extends Thread
{
	/**
	 * Parts in range order; the list is emptied after joining.
	 */
	private Vector<Download> currentDownloadVector = new Vector<Download>();
	private long downloadtotal;
	/**
	 * Parallel to the vector: entry i holds range i, and this order decides how the parts are
	 * joined.
	 */
	private File[] fList;
	private volatile boolean stop=false;
	/**
	 * The number of parts; the constructors without a count use 5.
	 */
	private int idownloadcnt =5;
	private String strWebURL ="";
	private String strDesFile ="";
	private long fileTotalSize=0;
	private long currentDownloadCnt =0;
	private long lastDownloadCnt =0;
	private volatile Integer percntInt =new Integer(0);
	private long[] downloadFileSize =null;
	private String strSpeed ="";
	private String strTmpDir="";
	
	/**
	 * downloadint is used as a divisor when the ranges are split, so it must be above zero.
	 */
	public MultiDownloadNew(int downloadint,String strWebURL,String strDesFile,String strTmpDir)
	{
		idownloadcnt =downloadint;		
		this.strWebURL =strWebURL;
		this.strDesFile =strDesFile;
		this.strTmpDir=strTmpDir;
		downloadFileSize = new long[idownloadcnt];
		
		Download.folderExistOrCreate(strTmpDir);
		initDownload();
	}
	public MultiDownloadNew(String strWebURL,String strDesFile)
	{
		this.strWebURL =strWebURL;
		this.strDesFile =strDesFile;
		downloadFileSize = new long[idownloadcnt];
		strTmpDir =strDesFile.substring(0, strDesFile.lastIndexOf("/"));
		
		initDownload();
	}
	public MultiDownloadNew(String strWebURL,String strDesFile,String strTmpDir)
	{
		this.strWebURL =strWebURL;
		this.strDesFile =strDesFile;
		this.strTmpDir=strTmpDir;
		downloadFileSize = new long[idownloadcnt];
		initDownload();
	}	
	
	
	private boolean initDownload(){				
		boolean result=false;
		try {
			URL url;
			url = new URL(strWebURL);
    		try {
				fileTotalSize = url.openConnection().getContentLength();
				// Without a length the file cannot be split into ranges.
				if (fileTotalSize < 0) {
					throw new IOException("no content length: " + strWebURL);
				}
				
				System.gc();
				// With 1003 bytes and 5 parts, each part gets 200 bytes and the last one gets 1003
				// - 800 = 203, so the ranges are 0-199 up to 800-1002.
				this.currentDownloadCnt = fileTotalSize/idownloadcnt;				
				this.lastDownloadCnt =fileTotalSize -currentDownloadCnt*(idownloadcnt-1);
				currentDownloadVector=new Vector<Download>(idownloadcnt);
				
				fList =new File[idownloadcnt];
				
				long start=0;
				long end=0;

					// One random number is shared by all parts of this download, and the part
					// index follows it in each file name.
					String strRandom =""+(int)(Math.random()*100000);
					for(int i=1;i<=idownloadcnt;i++)
					{
						if(i==idownloadcnt)
						{
							start=(i-1)*currentDownloadCnt;
							end =fileTotalSize -1;
						}
						else
						{
							start=(i-1)*currentDownloadCnt;
							end =i*currentDownloadCnt-1;
						}
						
						// The temp path is used as a plain name prefix. With the two-argument
						// constructor and a destination of /a/b/f, part 1 is named /a/b followed
						// by the random number, then 1.x.
						String strTmpFile =strTmpDir+strRandom+i+".x";
						
						fList[i-1] =new File(strTmpFile);
						
						Download download = new Download(i,start,end,strWebURL,strTmpFile);
						
						currentDownloadVector.add(download);
					}

					
    			} catch (IOException e) {
    				e.printStackTrace();
    				// Nothing to fetch: run() ends at its first check.
    				stop = true;
    			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			stop = true;
		}
    				
		return result;
	}



	public void run()
	{
		// All parts start before the first poll.
		for (int i=0;i<currentDownloadVector.size();i++) {
		     	Download download = currentDownloadVector.get(i);			     	
				download.start();
		}
		boolean downloadresult=true;
		Date date = new Date();
		long lasttime = date.getTime();
		long lastSum=0;
			
		while(downloadresult)
		{
			try {
				sleep(500);
				if(!stop){					
					downloadtotal=0;
					for (int i=0;i<currentDownloadVector.size();i++) {						
						Download download = currentDownloadVector.get(i);
						downloadtotal =downloadtotal +download.getBytesum();
						// A part that gave up fails the whole download, which stops at the next check.
						if (!download.isFlag()) {
							stop = true;
						}
					}
					// A file of length zero matches the sum at once, so the percent division never
					// sees zero. For example, 300 of 1200 bytes gives 25.
					if(fileTotalSize !=downloadtotal)				
					{
						this.setPercntInt((int)(100*downloadtotal/fileTotalSize));
						
						Date date1 = new Date();
						long thistime = date1.getTime();
						long iTimeDiff = thistime - lasttime;
												
						// The speed is the bytes since the last poll over the elapsed
						// milliseconds: 51200 bytes in 500 ms gives 1000*51200/500 = 102400 bytes
						// per second.
						long deltasum = downloadtotal - lastSum;	
						
						this.strSpeed = formatSpeed(deltasum,iTimeDiff);
						
						lasttime = thistime;
						lastSum =downloadtotal;

					}
					else
					{
						for(int i=0;i<currentDownloadVector.size();i++)
						{
							Download download = currentDownloadVector.get(i);
							download.interrupt();
						}
						currentDownloadVector.clear();
					    // Joins the part files in fList order and deletes each part after it is
					    // copied; only a whole file counts as done.
					    if (Filecombine(fList,strDesFile)) {
					    	this.setPercntInt(100);
					    }
					    downloadresult =false;
					}	
				}
				else
				{
					// Parts see runStop only between chunks. This loop then exits, and any part
					// files stay on disk.
					for(int i=0;i<currentDownloadVector.size();i++)
					{
						Download download = currentDownloadVector.get(i);
						download.runStop(stop);
						
					}
					break;
				}
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}		
			
		}				
		// The thread was not given a Runnable, so Thread.run does nothing here.
		super.run();
	}
	public int getPercntInt() {
		return percntInt;
	}
	public void stopRun(){
		this.stop=true;
	}
	public void setPercntInt(int percntInt) {
		this.percntInt = percntInt;
	}
	public long getFileTotalSize() {
		return fileTotalSize;
	}
	public long getFileDownloadTotal(){
		return downloadtotal;
	}
	
	/**
	 * A zero interval gives "0KB/s" and avoids dividing by zero.
	 */
	private String formatSpeed(long bData,long iTimeMS){
		String s;
		if(iTimeMS==0){
			s="0KB/s";
		}
		else{
			long iSpeed = (1000*bData/iTimeMS);	
			s =OtherUtil.FormatSpeed(iSpeed);
		}
		return s;
		
	}
	
	public String getSpeed() {
		return strSpeed;
	}		
	
	/**
	 * Appends the parts in array order to savepathName, creating its folder first. It returns
	 * false at the first failure, and by then the parts already copied have been deleted and the
	 * output is partial.
	 */
	public static boolean Filecombine(File[] fList ,String savepathName)
	{
    	File savepath = new File(savepathName);
    	String strFoldTmp=savepath.getAbsolutePath();
    	Download.folderExistOrCreate(strFoldTmp.substring(0,strFoldTmp.lastIndexOf("/")));
    	FileOutputStream fos=null;
		try {

			fos = new FileOutputStream(savepath);
	    	FileInputStream fis=null;
	    	for(int i=0;i<fList.length;i++){
	    		File f =fList[i];		
		    	try {
		    	    fis = new FileInputStream(f);
			        byte[] b = new byte[1024];   
			        int len;
			       do{
		    		   len=fis.read(b);
		    		   if(len!=-1)
			    		   fos.write(b, 0, len);
			       }
		    	   while(len!=-1);
		    	} catch (FileNotFoundException e) {
		    		e.printStackTrace();
		    		return false;
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    		return false;
		    	}
		    	finally{
					try {
						if (fis != null) {
							fis.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}    			
		    	}
		    	// Reached only after the part was read and closed without error.
		    	f.delete();
	    	}
	      	try {
				fos.flush();
				fos.close();
	    		return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		} finally {
			// Closes the output on the failure paths too; after the close above this does nothing.
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	
}
