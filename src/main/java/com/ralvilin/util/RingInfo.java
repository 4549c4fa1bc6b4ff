/*
 * Holds a static current-directory URL with getter and setter, plus per-ring duration, size,
 * title, directory and play flag.
 */
package com.ralvilin.util;

public class RingInfo {
	
    public static String getCurrentdir() {
		return currentdir;
	}

	public static void setCurrentdir(String currentdir) {
		RingInfo.currentdir = currentdir;
	}

	public static String currentdir = "http://www.ringhost.example/ringbase/ringtonenew/";
        
    public int iDuration;
    public long lFilesize;
    public String strTitle;
    public String strDir;
    // 表明 当前的 铃声 是否在 播放过程中
    public boolean bPlayOn;
}
