/*
 * Serializable model of one parsed recommendation data set: its name, update types, URL, digest,
 * and the id and item lists that DomParse fills.
 */
package com.calvemex.warsound.recommended;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 广告的xml解析模型
 */
public class NewReObject implements Serializable{

	/**
	 * Static, so it is not part of the serialized state.
	 */
	public static String filesDirPath = "";
	public String classDataName = "";
	public int adUpdateType = 0;
	public int adItemListUpdateType = 0;

	public String adUrl = "";
	/**
	 * Set by the loader to the digest of the file bytes and compared later to skip reparsing
	 * unchanged downloads.
	 */
	public String adMd5 = "";
	public ArrayList<AdIdItem> adIdList = new ArrayList<AdIdItem>();
	public ArrayList<AdItem> adItemList = new ArrayList<AdItem>();

	public NewReObject(String dataName){
		classDataName = dataName;
	}

	/**
	 * Non-static inner class: instances must be created through an outer object, as adObj.new
	 * AdIdItem(), and are serialized along with it.
	 */
	public class AdIdItem implements Serializable{
		int order;
		String IDName;
	}

	public class AdItem implements Serializable{
		public String Name;
		public String Note;
		public int order;
		public int score;
		public int spreadType;
		public String spreadLink;
		public String ImageID;
		public String fileSize;
		public String downNum;

		public AdItem(){
			Name = "";
			Note = "";
			order = 3;
			score = 0;
			spreadType = 0;
			spreadLink = "";
			ImageID = "";
			fileSize = "";
			downNum = "";
		}

		public float getScore(){
			// Maps score codes to a rating: 1 gives 4.0, 2 gives 4.5, 3 gives 5.0, and any other
			// value, including the default 0, gives 3.5.
			float val = (float) 3.5;
			if(score == 1){
				val = (float) 4.0;
			}else if(score == 2){
				val = (float) 4.5;
			}else if(score == 3){
				val = (float) 5.0;
			}
			return val;
		}

		public String getDownInfo(){
			// For example, downNum 1200 and fileSize 3MB give "1200 | 3MB".
			return downNum + " | " + fileSize;
		}
	}
}
