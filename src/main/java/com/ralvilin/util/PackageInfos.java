/*
 * Holds one PackageInfos for the whole process. It is read lazily from the serialized object
 * "wall3" in filesDirPath and written back on request, and the static methods lock on the class.
 */
package com.ralvilin.util;

import com.calvemex.warsound.recommended.FileSerializabelUtil;

import java.io.Serializable;

public class PackageInfos implements Serializable {

	public static final String imageobjectName = "a1.c";
	public static final String paramObjectName = "wall3";

	/**
	 * Must be set before the first load or save, since both build the file location from it.
	 */
	public static String filesDirPath = "";
	public String pkgVersion = "";
	public boolean updateStatus = true;

	static PackageInfos sharePackageInfos=null;
	/**
	 * Returns null while nothing is stored or the read fails, and each such call tries reading
	 * again.
	 */
	public synchronized static PackageInfos getShareAdObject() {
		if (sharePackageInfos == null) {
			try {
				Object obj = FileSerializabelUtil.ReadObject(filesDirPath,paramObjectName);
				if (obj != null)
				{
					SetShareADObject((PackageInfos) obj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sharePackageInfos;
	}

	/**
	 * A null argument is ignored, so the shared object cannot be cleared.
	 */
	public synchronized static void SetShareADObject(PackageInfos adObj) {
		if (adObj != null)
		{
			sharePackageInfos = adObj;
		}
	}
	
	/**
	 * Does nothing when no object has been loaded or set.
	 */
	public synchronized static void SaveShareADObject() {
		if (sharePackageInfos != null)
		{
			try {
				FileSerializabelUtil.SaveObject(filesDirPath, paramObjectName, sharePackageInfos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}




}
