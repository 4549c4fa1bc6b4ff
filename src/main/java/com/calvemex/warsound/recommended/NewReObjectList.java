/*
 * Keeps a process-wide index of recommendation data sets, each a NewReObject saved as its own
 * serialized file under filesDirPath and named after its folder. InitADInfo must run first. It
 * sets filesDirPath, copies the bundled assets under base to local storage, and parses each
 * base/X/X asset whose name is not yet known. startUpdate later lists the remote folders and
 * downloads each X/X file, reparsing it only when its MD5 differs from the stored one. The index
 * is the getShareObject singleton, while loaded objects sit in the static dataObjectList cache
 * keyed by the same names.
 */
package com.calvemex.warsound.recommended;

import android.content.res.AssetManager;
import android.util.Log;

import com.calvemex.warsound.App;
import com.ralvilin.util.OtherUtil;
import com.ralvilin.util.RingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NewReObjectList implements Serializable {

	public static final String base_folder_name = "base";
	public static String filesDirPath = "";
	private static final long serialVersionUID = 7188085588118349244L;
	private static final String classDataName = "NewReObjectList";
	public static final String adBaseUrl = "http://www.ads-host.example/book_recommend/baseV2";
	public  static final String folderUrlrex = "<a href=\"(.*)\">(.+?)</a></td><td align=\"right\">";
	
	/**
	 * Lazily loaded by getShareObject; every static helper here reaches the index through that
	 * method.
	 */
	static NewReObjectList shareNewReObjectList = null;
	/**
	 * Static, so it is not serialized with the index; after a restart, getNewReObject reloads
	 * entries from their own files.
	 */
	static HashMap<String, Object> dataObjectList = new HashMap<String, Object>();

	/**
	 * A date in the past, so the first DateCompare after creation finds more than an hour has
	 * elapsed.
	 */
	public String last_update_date = "2013-11-11 11:11:11";	//保存最后一次更新日期
	public String pkgVersion = "";
	/**
	 * True when the installed version differs from the stored one, which makes InitADInfo
	 * overwrite the asset copies.
	 */
	public boolean updateStatus = true;
	/**
	 * Registered data set names, each held once, since both AddObjectData and UpdateObjectData
	 * check before adding.
	 */
	public ArrayList<String> dataList = new ArrayList<String>();
	
	
	/**
	 * 比对距上次更新是否已超过1小时
	 */
	public static boolean DateCompare() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currDate = formatter.format(System.currentTimeMillis());
        try{
	        // Formatting and reparsing the current time drops milliseconds, so both dates have the
	        // same precision.
	        Date d1 = formatter.parse(currDate); 
	        Date d2 = formatter.parse(getShareObject().last_update_date);
	        long diff = d1.getTime() - d2.getTime();//这样得到的差值是毫秒级别 
	        // Division truncates before abs, so 59 minutes gives 0 and returns false, while 90
	        // minutes gives 1; a clock set back by an hour or more also counts as elapsed.
	        long hours = Math.abs(diff/(1000 * 60 * 60) ); 
	        if(hours >= 1){
	        	return true;
	        }
        }catch (Exception e) {
        	e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * 从网络获取广告更新
	 */
	public static void startUpdate(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Captured before the downloads, so the stored stamp marks when this update began.
        String currDate = formatter.format(System.currentTimeMillis());
		if(DateCompare()){
			ArrayList<String> mList = ReconmedHtmlRequest.getReg(adBaseUrl, folderUrlrex);
			if(null != mList){
				final int len = mList.size();
				String className, tmp, subUrl, savePath;
				// Only entries 0, 2, 4 and so on are used as folder names; for example, games/
				// yields class games, relative path games/games, and a save path ending in
				// base/games/games.
				for (int i = 0; i < len; i+=2) {
					className = mList.get(i).replace("/", "");
					tmp = mList.get(i)+className;
					subUrl = adBaseUrl+"/"+tmp;
					savePath = RingUtil.getRootPath2()+base_folder_name+"/"+tmp;
					File baseDir = new File(RingUtil.getRootPath2()+base_folder_name);
					File classDir = new File(RingUtil.getRootPath2()+base_folder_name+"/"+className);
					// Canonical paths reject names that climb out of the base folder, such as ../,
					// which makes classDir the parent of base; such entries are skipped.
					if(!isInsideFolder(baseDir, classDir) || !isInsideFolder(baseDir, new File(savePath))){
						continue;
					}
					classDir.mkdirs();
					if(ImageCache.getShareImageCache().downFromUrl(subUrl, savePath)){
						 NewReObject reObj;
						 FileInputStream fis = null;
					        try {
					        	fis = new FileInputStream(savePath);
					        	
					        	// The digest is taken over the encoded bytes, as parseFile also
					        	// does, so identical files give equal digests whichever path
					        	// loaded them.
					        	byte[] btBuffer = OtherUtil.encodeStream(fis);
					        	String md5 = MD5Util.getMd5(btBuffer);
					        	boolean isParse = true;
					        	if(getShareObject().contains(className)){
					        		final NewReObject tmpReObj = getShareObject().getNewReObject(className);
					        		// An unchanged digest skips parsing and saving, and the cached
					        		// object stays as it is.
					        		if(tmpReObj.adMd5.equalsIgnoreCase(md5)){
					        			isParse = false;
					        		}
					        	}
					        	if(isParse){
					        		reObj = parseFileByte(btBuffer,className);
									if(null != reObj){
										reObj.adMd5 = md5;
										// Replaces the cached object before writing its file, so
										// readers see the new data even if the save fails.
										getShareObject().UpdateObjectData(reObj, className);
										SaveObjectData(reObj, className);
									}
					        	}
					        } catch (Exception e) {
					            e.printStackTrace();
					        }finally{
					            if (fis != null){
					                try {
					                    fis.close();
					                } catch (Exception e) {
					                	e.printStackTrace();
					                }
					            }
					        }
					}
				}
			}
			
			// Stamped even when the listing was null or every download failed, so the next attempt
			// waits at least another hour.
			getShareObject().last_update_date = currDate;
			SaveObjectData(shareNewReObjectList, classDataName);
		}
	}

	/**
	 * 判断目标路径是否位于指定目录之内
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			// The trailing separator stops a sibling such as base2 from passing as inside base; an
			// IOException counts as outside.
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public static synchronized NewReObjectList getShareObject() {
		if (shareNewReObjectList == null) {
			try {
				// ReadObject throws when the file is missing or unreadable; the exception is
				// caught and a fresh index is created below.
				Object obj = FileSerializabelUtil.ReadObject(filesDirPath,classDataName);
				if(null != obj){
					shareNewReObjectList = (NewReObjectList)obj;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (shareNewReObjectList == null) {
				shareNewReObjectList = new NewReObjectList();
				// A placeholder version, so InitADInfo's comparison sets updateStatus unless the
				// installed version name is exactly tmp.
				shareNewReObjectList.pkgVersion = "tmp";
				SaveObjectData(shareNewReObjectList, classDataName);
				
			}

		}
		return shareNewReObjectList;
	}

	public int getDataCount(){
		return dataList.size();
	}

	public synchronized NewReObject getRandomReObject(String strAdsName_not_include) {
		int num = getDataCount();
		NewReObject mNewReObject;

		Log.v("test11", "getRandomReObject num = "+num);
		// Zero names gives null, and a single name is returned even when it equals the excluded
		// one.
		if (num < 1) {
			mNewReObject= null;
		} else if (num < 2) {
			mNewReObject= getNewReObject(dataList.get(0));
		} else {
			int randomNum;
			String strAdsName = strAdsName_not_include;
			// Redraws until the name differs from the excluded one; with two or more distinct
			// names this ends, but a null argument throws NullPointerException here.
			while(strAdsName.equals(strAdsName_not_include)){
				// Math.random is below 1, so with 3 names a draw of 0.99 gives index 2; the clamp
				// guards the upper end.
				randomNum = (int) (Math.random() * num);
				if (randomNum >= num) {
					randomNum = num - 1;
				}
				strAdsName = dataList.get(randomNum);
				Log.v("test11", "randomNum="+randomNum+" strAdsName = "+strAdsName);
			}
			Log.v("test11", "out  strAdsName = "+strAdsName);
			mNewReObject= getNewReObject(strAdsName);
			// Falls back to the first name when the chosen object comes back null.
			if (mNewReObject == null) {
				mNewReObject = getNewReObject(dataList.get(0));
			}

		}
		return mNewReObject;
	}
	
	public synchronized NewReObject getRandomReObject( ) {
		int num = getDataCount();
		NewReObject mNewReObject;
		
		if (num < 1) {
			mNewReObject= null;
		} else if (num < 2) {
			mNewReObject= getNewReObject(dataList.get(0));
		} else {
			int randomNum;
			randomNum = (int) (Math.random() * num);
			if (randomNum >= num) {
				randomNum = num - 1;
			}
			mNewReObject= getNewReObject(dataList.get(randomNum));
			if (mNewReObject == null) {
				mNewReObject = getNewReObject(dataList.get(0));
			}
			
		}
		return mNewReObject;
	}
	
	public synchronized NewReObject getNewReObject(String dataName) {
		NewReObject mNewReObject = null;
		// A cache hit returns the shared instance, so changes a caller makes to it show up in
		// later calls.
		if (dataObjectList.containsKey(dataName)) {
			mNewReObject = (NewReObject)dataObjectList.get(dataName);
		}
		if (mNewReObject == null) {
			try {
				Object obj = FileSerializabelUtil.ReadObject(filesDirPath,dataName);
				if(null != obj){
					mNewReObject = (NewReObject)obj;
				}
			} catch (Exception e) {
				// Any read failure, including a missing file, creates an empty object under this
				// name and saves it, so the next load finds a file.
				mNewReObject = new NewReObject(dataName);
				SaveObjectData(mNewReObject, dataName);
			}
			// Registers the name in dataList, which makes it a candidate for getRandomReObject.
			AddObjectData(mNewReObject, dataName);
		}
		return mNewReObject;
	}

	/**
	 * 保存对象
	 */
	public static synchronized void SaveObjectData(Object obj, String dataName) {
		try {
			// Errors are printed and dropped; callers get no sign that the file was not written.
			FileSerializabelUtil.SaveObject(filesDirPath,dataName, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public synchronized void AddObjectData(Object obj, String dataName) {
		// Keeps an existing cached object; UpdateObjectData is the variant that replaces it.
		if (!dataObjectList.containsKey(dataName)) {
			dataObjectList.put(dataName, obj);
		}
		if(!dataList.contains(dataName)){
			dataList.add(dataName);
		}
	}

	public synchronized void UpdateObjectData(Object obj, String dataName) {
		Log.e("popbook", "UpdateObjectData...");
		if (dataObjectList.containsKey(dataName)) {
			dataObjectList.remove(dataName);
		}
		dataObjectList.put(dataName, obj);
		if(!dataList.contains(dataName)){
			dataList.add(dataName);
		}
	}
	
	public synchronized boolean contains(String dataName){
		return dataList.contains(dataName);
	}
	/**
	 * 解析本地assets中的广告数据
	 */
	public static void InitADInfo() {
		Log.e("test", "InitADInfo...");
		// Set before getShareObject, which reads the index from this directory; anything that
		// loads files before this runs would use an empty path prefix.
		filesDirPath = App.getInstance().getFilesDir()+"/";
		final NewReObjectList dataList = getShareObject();
		String versionName = "";
		try {
			versionName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		// A version change sets updateStatus, which makes deepFile overwrite every asset copy;
		// otherwise existing copies are kept.
		if(!dataList.pkgVersion.equalsIgnoreCase(versionName)){
			dataList.updateStatus = true;
			dataList.pkgVersion = versionName;
		}else{
			dataList.updateStatus = false;
		}
		final AssetManager assetManager = App.getInstance().getAssets();
		deepFile(assetManager, base_folder_name, dataList.updateStatus);
		// Parses only assets whose names are not yet registered, so a changed bundled file is not
		// reparsed under a known name.
		startParse(assetManager,base_folder_name);
		// Saves the index, including the new version and any names registered during parsing.
		SaveObjectData(dataList, classDataName);
	}

	
	private static void startParse2(String sdPath){
		File dir = new File(sdPath);
		if (dir.isDirectory()) {
			String cName;
			String[] subDirs = dir.list();
			for (int i = 0; i < subDirs.length; i++) {
				// Each subfolder X is read from X/X, and the parsed object is only logged, not
				// stored.
				cName = sdPath + "/" + subDirs[i] + "/" + subDirs[i];
				Log.e("popbook", "subDirs name = "+subDirs[i]+" tmpPath = "+cName);
				File f = new File(cName);
				if(f.exists()){
			        try {
			        	FileInputStream fis = new FileInputStream(cName);
				        byte[] btBuffer = OtherUtil.encodeStream(fis);
				        ByteArrayInputStream encodeStream = new ByteArrayInputStream(btBuffer);
						NewReObject reObj = DomParse.domParseXML(encodeStream, subDirs[i]);
						if(null != reObj){
							 Log.e("popbook", "reObj  = "+reObj.adItemList.size());
						}
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
				}
			}
		}
	}
	
	private static void startParse(AssetManager am, String path){
		String[] files = null;
		try {
			files = am.list(path);
		} catch (IOException e) {
		}
		// If listing fails, files is still null and this loop throws NullPointerException.
		for (String filename : files) {
			String paramPath = path + "/" + filename + "/" + filename;
			parseFile(am, paramPath, filename);
		}
	}
	
	
	private static void parseFile(AssetManager am, String path, String name){
		if(!getShareObject().contains(name)){
	        try {
	        	InputStream is = am.open(path);
		        byte[] btBuffer = OtherUtil.encodeStream(is);
		        final String md5 = MD5Util.getMd5(btBuffer);
		        NewReObject reObj;
		        reObj = parseFileByte(btBuffer,name);
		        // A null parse result throws here and is caught below, leaving the name
		        // unregistered so the next start tries it again.
		        reObj.adMd5 = md5;
		        Log.e("test", "parse path = "+path+" md5 = "+reObj.adMd5);
		        getShareObject().AddObjectData(reObj, name);
				SaveObjectData(reObj, name);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
	}

	private static NewReObject parseFileByte(byte[] btBuffer, String name){
        ByteArrayInputStream encodeStream = new ByteArrayInputStream(btBuffer);
        NewReObject reObj = DomParse.domParseXML(encodeStream, name);
        return reObj;
	}
	
	public static void deepFile(AssetManager am,String path, boolean isCover) {
		try {
			String[] children = am.list(path);
			Log.e("test", "parse path = "+path);
			// An entry with children is treated as a directory and mirrored with mkdirs; one with
			// none, including an empty folder, is treated as a file to copy.
			if (children.length > 0) {
				File file = new File(RingUtil.getRootPath2() + path);
				file.mkdirs();
				for (String child : children) {
					// The child is appended for the call and stripped afterwards, so base becomes
					// base/games and then base again, and the loop keeps the parent path.
					path = path + "/" + child;
					deepFile(am,path, isCover);
					path = path.substring(0, path.lastIndexOf('/'));
				}
			} else {
				String targetPath = RingUtil.getRootPath2() + path;
				// When overwriting, the old copy is deleted first so the existence check below
				// copies it afresh.
				if(isCover){
					try{
						new File(targetPath).delete();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(!(new File(targetPath)).exists()){
					InputStream is = am.open(path);
					FileOutputStream fos = new FileOutputStream(new File(targetPath));
					try {
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					} catch (IOException e) {
						// a partly written file would pass for a copied one on later starts
						new File(targetPath).delete();
						throw e;
					} finally {
					is.close();
					fos.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
