package com.calvemex.warsound;

import com.ralvilin.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a regex over a text and returns one map per match, keys[i] holding group i+1.
 */
public class PathToGetDate {

	/**
	 * judge 0 reads the text from the file at strSource (none when it cannot be read); judge 1
	 * takes strSource itself as the text. Matching ignores case and works line by line.
	 */
	public static ArrayList<HashMap<String, String>> getReg(int judge, String strSource, String strRegex, String[] keys) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		String strContent = strSource;
		if (judge == 0) {
			try {
				strContent = FileUtil.readTxt(strSource, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
				return list;
			}
		}
		Matcher matcher = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(strContent);
		while (matcher.find()) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < keys.length && i < matcher.groupCount(); i++) {
				map.put(keys[i], matcher.group(i + 1));
			}
			list.add(map);
		}
		return list;
	}
}
