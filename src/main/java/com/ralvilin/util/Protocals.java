/*
 * Turns a directory URL into a listing of ring categories or files. getCategoryInfos maps the URL
 * to an index1.xml entry inside the locally stored zip via getWebContent, checks whether the
 * listing is of files or folders, and parses it with regular expressions into CategoryInfo
 * records. The Resources passed to the first getInstance call are kept in a static field and
 * supply the URL root used to make paths relative. getWebContent1 is a separate HTTP fetch that
 * the listing path does not call.
 */
package com.ralvilin.util;

import android.content.res.Resources;
import android.util.Log;

import com.calvemex.warsound.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Protocals {	
	private static Protocals protocals = null;
	/**
	 * Set only when getInstance creates the instance; getWebContent and getCategoryInfos read it,
	 * so getInstance must run first or res.getString throws NullPointerException.
	 */
	private static Resources res = null;
	public static Protocals getInstance(Resources resource) {
		synchronized (Protocals.class) {
			if (protocals == null) {
				protocals = new Protocals();
				res = resource;
			}
			return protocals;
		}
	}
	
    /**
     * Clears only the instance; res keeps its value until a later getInstance replaces it.
     */
    public static void releaseInstance() {
    	synchronized (Protocals.class) {
    		if (protocals != null) {
    			protocals = null;
    		}
    	}
    }
    
	public static String getWebContent(String strURL){
		System.out.println("-------Protocals------53----"+strURL);
		Log.v("zxl", "getWebContent getWebContent: strURL="+strURL);
		
		
		String strRelaDir,strTmp,strZipTmp;
		
		String strZipdir = res.getString(R.string.url_root);
		// For root R and strURL R/a/b/index1.xml the relative part is a/b/index1.xml, so the zip
		// entry sought is ringtonenew_xml/a/b/index1.xml.
		strRelaDir = "ringtonenew_xml/"+getRelativeDir(strURL,strZipdir);
		
		System.out.println("-----Protocals--56---"+strRelaDir);
		Log.v("zxl", "getWebContent getWebContent: strRelaDir="+strRelaDir);
		
		strZipTmp = RingUtil.getZipFilePath();
		Log.v("zxl", "getWebContent getWebContent: strZipTmp="+strZipTmp);
		MyZipFile zipFile = new MyZipFile(strZipTmp);
		Log.v("zxl", "65="+zipFile);
		strTmp = zipFile.getSubZip(strRelaDir);
		Log.v("zxl", "68="+strTmp);
		// getSubZip gives "" for a missing zip or entry; callers test for null.
		return strTmp.length() == 0 ? null : strTmp;
	}
	
	public static String getWebContent1(String strURL){
		Log.v("zxl", "getWebContent getWebContent: strURL="+strURL);
		HttpURLConnection conn = null;
		String strTmp;
		try {
                  StringBuffer html = new StringBuffer();
                  URL url = new URL(strURL);
                  conn = (HttpURLConnection) url.openConnection();
                  conn.setConnectTimeout(10000);
                  // No body is sent: with output on, the request would go out as a POST.
                  conn.setDoOutput(false);
              
                  // getResponseCode sends the request; a non-200 reply returns null, and the
                  // finally block still disconnects.
                  if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                	  // The body is decoded as gb2312 and each line is rejoined with \r\n,
                	  // including the last one.
                	  BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"gb2312"));
                	  while ( (strTmp=bReader.readLine())!=null) {
                		  html.append(strTmp).append("\r\n");
                	  }
                	  bReader.close();
                  } else {
                  	return null;
                  }
                  conn.disconnect();
             
                  strTmp = html.toString();

                  return strTmp;
          } catch (Exception e1) {
          } finally {
        	  if (conn != null)
        		  conn.disconnect();
          }
	// Reached when any exception (bad URL, timeout, read error) is swallowed by the empty catch.
	return null;
	}
	

	
	/**
	 * Without DOTALL, "." does not match line breaks, so in the listing patterns a name and the
	 * tags matched after it must sit on one line.
	 */
	protected Matcher RegMatchSplit(String strContent, String strRegex){
		Pattern pattern = Pattern.compile(strRegex,Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}
	
	public MyInfo getCategoryInfos(String strURLDir){
		Log.v("zxl", "getCategoryInfos: strURLDir="+strURLDir);
		MyInfo myInfo;
		myInfo = new MyInfo();
		boolean bFolder = true;
		
		String strcontent, strRegex, strUrl;
		if (strURLDir.endsWith("/")) {
			strUrl = strURLDir+"index1.xml";
		} else {
			strUrl = strURLDir+"/index1.xml";
		}
		System.out.println("---------protocals---147---getCategoryInfos---------"+strUrl);
		strcontent = getWebContent(strUrl);
		if (strcontent == null)
			return null;
		
		// This indexOf is case-sensitive, while the later patterns ignore case.
		if (strcontent.indexOf("<Type>File</Type>")!=-1) {
			bFolder = false;
		}
		myInfo.bfolder = bFolder;
		myInfo.strparentdir = getRelativeDir(strURLDir, res.getString(R.string.url_root));
		
		if (bFolder) {
			// Group 1 is the folder name and group 2 the FileSum text, which matchFolder stores in
			// strSize.
			strRegex = "<name>(.*?)</name>.*?<FileSum>(.*?)<";
			myInfo.list = matchFolder(strcontent, strRegex);
		} else {
			// Groups are name, FileSize and Duration, in that order.
			strRegex = "<name>(.*?)</name>.*?<FileSize>(.*?)</FileSize>.*?<Duration>(.*?)<";
			myInfo.list = matchFile(strcontent, strRegex);
		}
		return myInfo;
	}
	
	protected List matchFolder(String strcontent, String strRegex){
		Matcher matchs;
		ArrayList list;
		CategoryInfo info;
		int count;
		
		matchs = RegMatchSplit(strcontent, strRegex);
		list = new ArrayList();
		
		while (matchs.find()) {
			// groupCount depends only on the pattern, so with the two-group pattern from
			// getCategoryInfos this check passes on every match.
			count = matchs.groupCount();
			if (count >= 2) {
				info = new CategoryInfo();
				info.strduration = null;
				for (int i=1; i<=count; i++) {
					switch (i) {
					case 1: info.strname=matchs.group(i);break;
					case 2: info.strSize=matchs.group(i);break;
					default:;
					}
				}
				list.add(info);
			}
		}
		return list;
	}
	
	protected List matchFile(String strcontent, String strRegex){
		Matcher matchs;
		ArrayList list;
		CategoryInfo info;
		int count;
		
		matchs = RegMatchSplit(strcontent, strRegex);
		list = new ArrayList();
		while (matchs.find()) {
			count = matchs.groupCount();
			if (count >= 3) {
				info = new CategoryInfo();
				
				for (int i=1; i<=count; i++) {
					switch (i) {
					case 1: info.strname=matchs.group(i);break;
					case 2: info.strSize=matchs.group(i);break;
					case 3: info.strduration=matchs.group(i);break;
					default:;
					}
				}
				list.add(info);
			}
		}
		return list;
	}
	
	public static String getRelativeDir(String strURL, String strRoot) {
		String strDir;
		if(strURL.length() <= strRoot.length()) {
			strDir = "";
		} else {
			System.out.println(strURL);
			System.out.println(strRoot);
			System.out.println("strURL.indexOf(strRoot):"+strURL.indexOf(strRoot));
			strDir = strURL.substring(strURL.indexOf(strRoot) + strRoot.length());
			if(strDir.length() > 0) {
				if(strDir.startsWith("/")) {
					strDir = strDir.substring(1);
				}
				if(strDir.endsWith("/")) {
					strDir = strDir.substring(0, strDir.length()-1);
				}
			}
			System.out.println(strDir);
		}
		return strDir;
	}
	
	public class MyInfo{
		public boolean bfolder;
		public String strparentdir;
		public List list;
	}
	
	/**
	 * Inner, not static, classes: each instance needs an enclosing Protocals, which matchFolder
	 * and matchFile supply.
	 */
	public class CategoryInfo{
		public String strname;
		public String strSize;
		public String strduration;
	}
}
