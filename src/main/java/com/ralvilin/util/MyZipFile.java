/*
 * Reads the contents of one named entry from a zip archive whose path is fixed when the object is
 * built. getSubZip extracts the first matching entry into the temp folder once, reuses that copy
 * on later calls and reads it as GB2312 text. getSubZip1 reads matching entries into memory
 * without writing any file. Both return an empty string when nothing matches or an error comes
 * before any data.
 */
package com.ralvilin.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyZipFile {
    
    /**
     * Each call opens this archive again and reads its entries from the start.
     */
    private String _zipFile;

    public MyZipFile(String zipFile) {
    	_zipFile=zipFile;
    	Log.v("zxl", "ZipFile: _zipFile="+ _zipFile);
    }
    /**
     * 取得压缩包的内容
     * @param strEntry 条目
     */
public String getSubZip(String strEntry){
        // Stops at the first entry whose full name, folders included, equals strEntry, for example
        // "cfg/a.txt".
        Log.v("zxl", "fffgetSubZip: strEntry="+strEntry );
    	String strReturn="";
    	FileInputStream fin=null;
    	try  
        {  
    	    	System.out.println("-------MyZipFile--zipFile--26-"+_zipFile);
            fin=new FileInputStream(_zipFile);  
	        ZipInputStream zin=new ZipInputStream(fin);  
	        
	        Log.v("zxl", "MyZipFile-fin="+fin);
	        Log.v("zxl", "MyZipFile-zin="+zin);
	        System.out.println("----MyZipFile------fin:"+fin+"----zin:"+zin);
	        
            ZipEntry ze=null;
            while((ze=zin.getNextEntry())!=null)  
            {  
                Log.v("zxl", "Unzipping "+ze.getName()+" strEntry="+strEntry);  
                if(ze.getName().equals(strEntry)){
                	
                    String strTempPath=RingUtil.getTempPath();
                    String strSubFile=strTempPath+ze.getName();
                    Log.v("zxl", "strSubFile "+strSubFile+" strEntry="+strEntry);   
                    // Canonical paths resolve "..", so an entry that lands outside the temp folder
                    // is skipped and the call returns "".
                    if(!isInsideFolder(strTempPath, strSubFile)){
                        Log.e("zxl", "entry outside temp folder: "+ze.getName());
                        break;
                    }
                    
                    // An existing file is not written again, so a newer archive with the same
                    // entry name still returns the old text.
                    if(!FileUtil.fileExist(strSubFile)){
	                    String strSubFold=strSubFile.substring(0,strSubFile.lastIndexOf("/"));
	                    Log.v("zxl", "strSubFold "+strSubFold);  
	                	FileUtil.createFolders(strSubFold);
	                    FileOutputStream fout=new FileOutputStream(strSubFile);  
	                    try {
	                    for(int c=zin.read();c!=-1;c=zin.read()){  
	                        fout.write(c);  
	                    }  
	                    zin.closeEntry();  
	                    } finally {
	                    fout.close();  
	                    }
                    }
                    // Reads the extracted copy, whether it was written just now or on an earlier
                    // call.
                    strReturn=FileUtil.readTxt(strSubFile,"gb2312");
                    System.out.println("---"+strReturn);
                    break;
                }
            }  
            // Closing zin also closes fin; the second close of fin here and in finally has no
            // effect.
            zin.close();  
	        fin.close();  
        }  
        catch(Exception e)  
        {      
            Log.e("zxl", "unzip", e);   
        }  
        finally
        {
            try {
                if(fin!=null) fin.close();
            } catch (IOException e) {
                Log.e("zxl", "unzip", e);
            }
        }
        Log.v("zxl", "fffgetSubZip: strBuf.toString()="+strReturn );
		return strReturn;
		
	}
    /**
     * 取得压缩包的内容
     * @param strEntry 条目
     */
public String getSubZip1(String strEntry){
        
	// Reads matching entries into memory, decoded once at the end with the platform default charset
	// so no character is split across reads. Scanning goes on after a match, so duplicate names are
	// appended together.
	Log.v("zxl", "fffgetSubZip: strEntry="+strEntry );
    	ByteArrayOutputStream strBuf =new ByteArrayOutputStream();

    	FileInputStream fin=null;
    	try  
        {

    	    	
            fin=new FileInputStream(_zipFile);  
	        ZipInputStream zin=new ZipInputStream(fin);  
            ZipEntry ze=null;  
            while((ze=zin.getNextEntry())!=null)  
            {  
            	Log.v("zxl", "Unzipping "+ze.getName()+" strEntry="+strEntry);  
                if(ze.getName().equals(strEntry)){
                    byte[] buffer=new byte[1024];
                    int i=0;
                    while((i=zin.read(buffer))!=-1){  
                    	strBuf.write(buffer, 0, i);
                    }
                }
            }  
            zin.close();  
        }  
        catch(Exception e)  
        {      
            Log.e("zxl", "unzip", e);   
        }  
        finally
        {
            try {
                if(fin!=null) fin.close();
            } catch (IOException e) {
                Log.e("zxl", "unzip", e);
            }
        }
        // If the read fails partway, the bytes gathered so far are still returned.
        Log.v("zxl", "fffgetSubZip: strBuf.toString()="+strBuf.toString() );
    	return strBuf.toString();
    	
	}

    /**
     * A separator is added after the base so that siblings do not match: base /data/tmp gives the
     * prefix /data/tmp/, so /data/tmp2/a is outside. The IOException that canonical paths may
     * throw ends getSubZip with "".
     */
    private static boolean isInsideFolder(String baseDir, String filePath) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    
}
