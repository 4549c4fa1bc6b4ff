/*
 * Builds the app's storage paths under the external storage root, or under /data when it is not
 * mounted, and installs an audio file as a system sound. setRingtone calls addRingtone, which
 * copies the file through copyMP3 into a folder chosen by the RingtoneManager type, replaces any
 * MediaStore row for the copy's path with a new one, and returns its Uri. setRingtone then makes
 * that Uri the default for the type. getZipFilePath names the zip that Protocals reads listings
 * from.
 */
package com.ralvilin.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class RingUtil {
	
	// 存放 铃声的 文件夹
	public static final String strRingParentFolder = "/ThirdRing";
	public static final String strRingRecord = "/record";
	public static final String strRingIcoFolder = "/ico_img";
	public static final String strRingSubFolder = "/Audio";
	public static final String strRingtoneFolder = "/Ringtone";
	public static final String strNotificationFolder = "/Notification";
	public static final String strAlarmFolder = "/Alarm";
	
	public static final String strRingTmp = "/tmp";
	public static final String strRingZipFile = "ringtonenew_xml.zip";
	public static final String strRingZipFold = "ringtonenew_xml";
	
	public static final String strRingxml = "/index1.xml";
	
	/**
	 * No trailing slash, so the folder constants each begin with one; getRootPath2 is the same
	 * path with a slash appended.
	 */
	public static String getRootPath() {
		String storagePath = "/data";
		boolean bExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);	// 判断 SD Card 是否以 MEDIA_MOUNTED
		if(bExist == true) {
			storagePath = Environment.getExternalStorageDirectory().toString();	// 获得 SD Card 路径
		}
		return storagePath;
	}
	
	public static String getRootPath2() {
		String storagePath = "/data";
		boolean bExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);	// 判断 SD Card 是否以 MEDIA_MOUNTED
		if(bExist == true) {
			storagePath = Environment.getExternalStorageDirectory().toString();	// 获得 SD Card 路径
		}
		return storagePath+"/";
	}
	
	// 下载在线铃声 (压缩格式) 存放的地方
	public static String getZipFilePath(){	
		// With root R this is R/ThirdRing/tmp/ringtonenew_xml.zip; getTempPath is that folder with
		// a trailing slash.
		String strZipDest = getRootPath()+strRingParentFolder+strRingTmp+"/"+strRingZipFile;	
		return strZipDest;
	}
	
	public static String getTempPath(){	
		String strZipDest = getRootPath()+strRingParentFolder+strRingTmp+"/";	
		return strZipDest;
	}
	
    /**
     * Gives true only when addRingtone returned a Uri; otherwise the current default is left
     * unchanged.
     */
    public static Boolean setRingtone(Context context,String strFilePath,int iRingtoneType) {
    	Log.v("newinfo","RingUtil setRingtone called");
        Uri localUri = addRingtone(context, strFilePath, iRingtoneType);
        boolean bRes = false;
        if (localUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(context, iRingtoneType, localUri);
                bRes = true;
        }
        return bRes;
    }
			
	/**
	 * Any failure gives null: a null path from copyMP3 makes new File(strDest) throw
	 * NullPointerException, which the empty catch absorbs, as it does failed delete or insert
	 * calls.
	 */
	private static Uri addRingtone(Context context,String strFilePath,int iRingtoneType) {
        Uri localUri = null;
        try {
        	File file = new File(strFilePath);
        	String strDest = copyMP3(file, iRingtoneType);
    		File destFile = new File(strDest);
    		
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("_data", strDest);
            localContentValues.put("title", destFile.getName());
            localContentValues.put("_size", Long.valueOf(destFile.length()));
            localContentValues.put("mime_type", "audio/mp3");
            
            // A type other than these three sets none of the is_* flags.
            if (iRingtoneType == RingtoneManager.TYPE_RINGTONE ) {
                    localContentValues.put("is_alarm", Boolean.valueOf(false));
                    localContentValues.put("is_notification", Boolean.valueOf(false));
                    localContentValues.put("is_ringtone", Boolean.valueOf(true));
                    localContentValues.put("is_music", Boolean.valueOf(false));
            } else if (iRingtoneType == RingtoneManager.TYPE_ALARM){
                    localContentValues.put("is_alarm", Boolean.valueOf(true));
                    localContentValues.put("is_notification", Boolean.valueOf(false));
                    localContentValues.put("is_ringtone", Boolean.valueOf(false));
                    localContentValues.put("is_music", Boolean.valueOf(false));
            } else if (iRingtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                    localContentValues.put("is_alarm", Boolean.valueOf(false));
                    localContentValues.put("is_notification", Boolean.valueOf(true));
                    localContentValues.put("is_ringtone", Boolean.valueOf(false));
                    localContentValues.put("is_music", Boolean.valueOf(false));
            }
           
            // getContentUriForPath picks the external or internal audio table from the path
            // prefix, so a copy under /data goes to the internal one.
            Uri localMediaUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
            // 先删除库中同一路径的旧记录, 再重新插入
            context.getContentResolver().delete(localMediaUri, MediaStore.MediaColumns.DATA + "=?", new String[] {strDest});
            // Deleting first keeps repeated installs of the same file from leaving several rows
            // for one path.
            localUri = context.getContentResolver().insert(localMediaUri, localContentValues);
        } catch (Exception e) {
        }
        return localUri;
	}
	
	/**
	 * For example, TYPE_ALARM with "x.mp3" gives root + "/ThirdRing/Audio/Alarm/x.mp3". A failed
	 * copy is printed and gives null, so addRingtone registers nothing.
	 */
	public static String copyMP3(File f, int type) {
		String strDest = RingUtil.getRootPath()+RingUtil.strRingParentFolder+strRingSubFolder;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: strDest += strRingtoneFolder+"/"; break;						// 铃声
        case RingtoneManager.TYPE_NOTIFICATION: strDest += strNotificationFolder+"/"; break;	// 通知音
        case RingtoneManager.TYPE_ALARM: strDest += strAlarmFolder+"/"; break;					// 提醒
        default: ;
        }
        
		strDest += f.getName();
		
		try {
			File file = new File(strDest);
			// mkdirs creates the whole ThirdRing/Audio/<type> chain on first use; its boolean
			// result is not checked.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileUtil.copyFile(f.getAbsolutePath(), strDest);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return strDest;
	}
	
}
