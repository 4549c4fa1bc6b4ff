/*
 * Downloads one byte range of a URL into a local file on its own thread, using an HTTP Range
 * header and retrying a failed transfer. The constructor opens the output file and a connection,
 * run() makes the attempts and then closes the file. Other threads read progress through
 * getBytesum, getPercent and isFlag, and steer the transfer with runStop and runIntercept, so
 * those fields are volatile. The loop checks the stop and intercept requests between 1 KB chunks.
 */
package com.ralvilin.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Download extends Thread
{
	URL url;
	
	private int byteread=0;
	private volatile long bytesum =0;
	/**
	 * Both bounds are inclusive. startPos moves forward as bytes are written, so a retry asks only
	 * for the bytes still missing.
	 */
	private long startPos=-1;
	private long endPos=-1;
	/**
	 * Stays true until setup fails, the attempts run out or a stop request arrives.
	 */
	private volatile boolean flag=true;
	private volatile double percent;
	private long downSize;
	/**
	 * runControl raises iRun before each attempt, so starting at 1 against a total of 10 allows
	 * nine attempts (iRun 2 to 10).
	 */
	private int iRunTotal=10;
	private int iRun=1;
	private volatile boolean intercept=false;
	private volatile boolean stop=false;
	private int index=0;
	private int percntInt;
	private String webURL;
	private String desFile;
	private String tmpFile;
	private int timeout;
	private FileOutputStream fsOutput;
	URLConnection conn = null;
	
	/**
	 * The size counts both ends, so range 0..99 gives 100 bytes. The output file is opened and
	 * truncated right away.
	 */
	public Download(int index,long startPos,long endPos,String strWebURL,String strDesFile)
	{	
		this.startPos=startPos;
		this.endPos=endPos;
		this.downSize=endPos-startPos+1;
		this.index=index;	
		desFile=new String(strDesFile);
		webURL=new String(strWebURL);
		this.initDownload(strWebURL);
	}
	
	/**
	 * Fetches the whole file. The size comes from the Content-Length of the connection that
	 * initDownload opens, and the range is 0..size-1.
	 */
	public Download(int index,String strWebURL,String strDesFile)
	{
		
		this.index=index;
		desFile=new String(strDesFile);

		try {
			FileUtil.createFolders(getFolder(desFile));
		} catch (Exception e) {
			e.printStackTrace();
		}

		webURL=new String(strWebURL);		
		this.initDownload(strWebURL);		
		this.downSize =getFileSize(strWebURL);
		this.startPos =0;
		this.endPos =downSize-1;
	}
	
	
	

	/**
	 * The catch also covers an output stream that never opened.
	 */
	public void run()
	{
		runControl();
		try {
			fsOutput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runControl(){		
		iRun ++;
		if(iRun>iRunTotal )
			setFlag(false);
		else
			{
				this.runCont();
			}
	}
	/**
	 * Returns true whatever mkdirs reports.
	 */
	public static boolean folderExistOrCreate(String folderPath) { 
	    File file = new File(folderPath); 
	    if(!file.exists()){
	        file.mkdirs(); 		        
	    } 		 
		return true; 
	}
	
	public static boolean fileRename(String fileSrc,String fileDest)
	{
			File file= new File(fileSrc); 
			File fileDes =new File(fileDest); 
				return file.renameTo(fileDes);
	}
	
	/**
	 * desFile must contain '/', because the folder is the text before the last one. tmpFile is set
	 * to desFile, so the data goes straight to the final file. The connection opened here only
	 * serves getFileSize; each attempt opens its own.
	 */
	private void initDownload(String strWebURL)
	{
			try {
				String strFoldTmp =desFile.substring(0, desFile.lastIndexOf("/"));
				folderExistOrCreate(strFoldTmp);
				tmpFile =desFile;
				fsOutput = new FileOutputStream(tmpFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				this.setFlag(false);
			}
    		try {
    			url = new URL(strWebURL);
    			conn = null;
    			try{
    				conn = url.openConnection();
    				
    			}catch(SocketTimeoutException e){setFlag(false);
    				
    			}catch(IOException e){
    				setFlag(false);
    				e.printStackTrace();
    			}
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    			this.setFlag(false);
    		}    				
	}
	
	/**
	 * Content-Length is read as an int. A missing connection throws, which clears the flag and
	 * returns 0.
	 */
	private int getFileSize(String strWebURL){
		int fTmp =0;
		try {
			
			fTmp = conn.getContentLength();
		} catch (Exception e) {
			e.printStackTrace();
			this.setFlag(false);
		}	
		return fTmp;			
	}
	

	/**
	 * Each attempt gets a fresh connection with a 10 s connect timeout and a 20 s read timeout.
	 */
	private void runCont()
	{
			// A connection that cannot be opened counts as an attempt, as a failed transfer does.
			try {
					conn = null;
					conn = url.openConnection();
					conn.setConnectTimeout(10000);   //Timeout  
					conn.setReadTimeout(20000);
				}		
			catch(SocketTimeoutException e){    			
						runControl();
						return;
			}
			catch (IOException e) {		
				runControl();
				return;
			}
			InputStream input = null;
			try {
			NumberFormat nf = new DecimalFormat("0");
		    // DecimalFormat("0") writes whole numbers without grouping, so startPos 1024 and
		    // endPos 2047 give "bytes=1024-2047".
		    String strRange="bytes="+nf.format(startPos)+"-"+nf.format(endPos);
			conn.setRequestProperty("Range",strRange);
			timeout=conn.getConnectTimeout();
			input = conn.getInputStream();			
			byte[] bufferFileReader = new byte[1024];
	        while ((byteread = input.read(bufferFileReader)) != -1)  
	        { 
           	 	if(stop ){
           	 		// Raising iRun to the total means no later runControl call starts another
           	 		// attempt.
           	 		iRun =iRunTotal ;
           	 		this.setFlag(false);
           	 		break;
           	 	}
           	 	if(intercept)
           	 	{	
           	 		// An intercept request drops this chunk and restarts the transfer from the
           	 		// current startPos as a new attempt.
           	 		intercept=false;
           	 		input.close();
           	 		runControl();
           	 		break;
           	 	}
           	 	// Only bytes written count, so a retry that fetches them again cannot count them twice.
           	 	fsOutput.write(bufferFileReader, 0, byteread);
           	 	startPos += byteread;	           	 	
           	 	bytesum += byteread;   //读入的总字节
           	 		
           	 	// Progress as a share of the range: 512 of 2048 bytes gives 25.0, and reaching the
           	 	// exact size sets 100.
           	 	if(bytesum==this.downSize)
               	{
                	// Both constructors make tmpFile equal desFile, so the rename does not run.
                	if(!tmpFile.equals(desFile))           	 		
                		fileRename(tmpFile,desFile);
                	
                    this.setPercent(100);

           	 	}
           	 	else
           	 	{
           	 		this.setPercent(100.0*bytesum/downSize);
           	 	}
           	}
	        	    		
	        input.close();
	        if (stop)
	        {
	        	conn=null;
	        	url=null;
	        }
	        }	        	
			catch (IOException e) {											
				// Any read or write failure closes this attempt's stream and starts another attempt
				// until the attempt count runs out.
				try {
					if (input != null) input.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				runControl();
				return;
			}	
	}
	
	public void runIntercept(boolean iFlag)
	{
		intercept=iFlag;
	}
	public void runStop(boolean iFlag){
		stop=iFlag;
	}

	
	/**
	 * Rounds half up by adding 0.5 and cutting the text at the dot: 2.6 becomes "3.1" and then 3.
	 */
	public int getInt(double dStr)
	{
		String strTmp=""+(dStr+0.5);
		return Integer.parseInt(strTmp.substring(0,strTmp.indexOf('.')));
	}	
	
	public double getPercent() {
		return percent;
	}

	/**
	 * Gives the connect timeout of the last attempt: 0 before the first attempt, 10000 after it.
	 */
	public int getTimeOut(){
		return timeout;
	}
	
	public void setPercent(double percent) {		
		this.percent = percent;
	}
		
	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public long getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public long getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public long getBytesum() {
		return bytesum;
	}
	private String getFolder(String strFileName)
	{
		String strFolderName=strFileName.substring(0 , strFileName.lastIndexOf("/"));
		Log.v("zxl", "strFolderName = "+strFolderName);
		return strFolderName;		
	}
	
}
