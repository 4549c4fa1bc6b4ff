package com.calvemex.warsound.recommended;

import com.ralvilin.util.Protocals;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a recommendation index page.
 */
public class ReconmedHtmlRequest {

	/**
	 * Every group of every match of strRegex in the page at strUrl, in order; null when the page
	 * cannot be fetched.
	 */
	public static ArrayList<String> getReg(String strUrl, String strRegex) {
		String strContent = Protocals.getWebContent1(strUrl);
		if (strContent == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		Matcher matcher = Pattern.compile(strRegex).matcher(strContent);
		while (matcher.find()) {
			for (int i = 1; i <= matcher.groupCount(); i++) {
				list.add(matcher.group(i));
			}
		}
		return list;
	}
}
