/*
 * Parses a recommendation XML stream into a NewReObject by walking the elements directly under the
 * root. domParseXML dispatches on child tag names. An admobid element fills the id list through
 * parseAdmobId, adurl supplies the URL text, and adlist fills the item list through
 * parseAdItemList, which builds each entry with parseAdItem. Every helper writes into the one
 * NewReObject passed down, appending to its lists, so repeated elements add entries rather than
 * replacing earlier ones.
 */
package com.calvemex.warsound.recommended;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomParse {
	/**
	 * DOM解析XML
	 */
	public static NewReObject domParseXML(InputStream sourceStream, String name) {
		// Created before parsing so the given name is kept even when no recognised element
		// follows; a failed parse still returns null rather than this object.
		NewReObject adObj = new NewReObject(name);
		DocumentBuilder db = null;
		// 创建DocumentBuilder
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		try {
			// If the factory rejects either feature, the exception is ignored and parsing goes
			// ahead with the factory's default entity handling.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性
		}
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			// On failure db stays null, so the parse call below throws, is caught, and the method
			// returns null.
			e1.printStackTrace();
		}
		// 从输入流得到xml文档
		Document document;
		try {
			/* 解析xml文件 */
			document = db.parse(sourceStream);
		} catch (Exception e) {
			e.printStackTrace();
			// Null is the only failure result for unreadable XML; the number-parsing exceptions
			// further down are not caught here.
			return null;
		}
		// 得到xml树
		Element root = document.getDocumentElement();
		// The child list also holds whitespace text and comment nodes; their names, such as #text,
		// match none of the tags below, so they are skipped.
		NodeList nodelist = root.getChildNodes();
		int size = nodelist.getLength();
		Node node;
		String tagName;
		for (int i = 0; i < size; i++) {
			node = nodelist.item(i);
			tagName = node.getNodeName();
			if (tagName.equalsIgnoreCase("admobid")
					&& node.getNodeType() == Node.ELEMENT_NODE) {
				// A missing update attribute comes back as an empty string, so Integer.parseInt
				// throws NumberFormatException out of this method.
				adObj.adUpdateType = Integer.parseInt(((Element) node).getAttribute("update"));
				parseAdmobId((Element) node, adObj);
			}
			if (tagName.equalsIgnoreCase("adurl")) {
				// Unlike the other two tags this has no element-type check, and an empty adurl
				// element has no first child, which throws NullPointerException.
				adObj.adUrl = node.getFirstChild().getNodeValue();
			}
			if (tagName.equalsIgnoreCase("adlist")
					&& node.getNodeType() == Node.ELEMENT_NODE) {
				adObj.adItemListUpdateType = Integer.parseInt(((Element) node).getAttribute("update"));
				parseAdItemList((Element) node, adObj);
			}
		}

		return adObj;
	}

	/**
	 * 解析ADIdList信息 List<AdIdItem>
	 */
	private static void parseAdmobId(Element element, NewReObject adObj) {
		// A null target turns the whole idname list into a no-op instead of failing at the add
		// below.
		if(null == adObj){
			return;
		}
		/* 返回该元素的所有直接子节点 */
		NodeList nodelist = element.getChildNodes();
		int size = nodelist.getLength();
		Node node;
		for (int i = 0; i < size; i++) {
			// 循环取得元素
			node = nodelist.item(i);
			// 取得元素名称
			if (node.getNodeName().equalsIgnoreCase("idname")) {
				// AdIdItem is an inner class, so each item is created through the owning object
				// and carries a reference to it.
				NewReObject.AdIdItem item = adObj.new AdIdItem();
				item.IDName = node.getFirstChild().getNodeValue();
				// The order attribute is required: a missing one parses as an empty string and
				// throws NumberFormatException.
				item.order = Integer.parseInt(((Element) node).getAttribute("order"));
				adObj.adIdList.add(item);
			}
		}
	}

	/**
	 * 解析AdItemList信息 List<AdItem>
	 */
	private static void parseAdItemList(Element element, NewReObject adObj) {
		if(null == adObj){
			return;
		}
		/* 返回该元素的所有直接子节点 */
		NodeList nodelist = element.getChildNodes();
		int size = nodelist.getLength();
		Node node;
		for (int i = 0; i < size; i++) {
			// 循环取得元素
			node = nodelist.item(i);
			// 取得元素名称
			if (node.getNodeName().equalsIgnoreCase("aditem")) {
				// Only aditem children become items, each appended in document order after any
				// already in the list.
				adObj.adItemList.add(parseAdItem((Element) node, adObj));
			}
		}

	}

	/**
	 * 解析AdItem信息
	 */
	private static NewReObject.AdItem parseAdItem(Element element, NewReObject adObj) {
		// Starts from AdItem's constructor defaults, so a field whose tag is absent keeps its
		// default, for example order 3.
		NewReObject.AdItem item = adObj.new AdItem();
		/* 返回该元素的所有直接子节点 */
		NodeList nodelist = element.getChildNodes();
		int size = nodelist.getLength();
		Node node;
		String tagName;
		for (int i = 0; i < size; i++) {
			// 循环取得元素
			node = nodelist.item(i);
			// 取得元素名称
			tagName = node.getNodeName();
			// Each tag sets one field, and a repeated tag overwrites the earlier value; an empty
			// element throws NullPointerException on getFirstChild.
			if (tagName.equalsIgnoreCase("score")) {
				item.score = Integer.parseInt(node.getFirstChild().getNodeValue());
			} else if (tagName.equalsIgnoreCase("spreadtype")) {
				item.spreadType = Integer.parseInt(node.getFirstChild().getNodeValue());
			} else if (tagName.equalsIgnoreCase("spreadlink")) {
				item.spreadLink = node.getFirstChild().getNodeValue();
			} else if (tagName.equals("adid")) {
				// Only adid is matched case-sensitively, so ADID or AdId is ignored and ImageID
				// keeps its empty default.
				item.ImageID = node.getFirstChild().getNodeValue();
			} else if (tagName.equalsIgnoreCase("name")) {
				item.Name = node.getFirstChild().getNodeValue();
			} else if (tagName.equalsIgnoreCase("note")) {
				item.Note = node.getFirstChild().getNodeValue();
			} else if (tagName.equalsIgnoreCase("order")) {
				item.order = Integer.parseInt(node.getFirstChild().getNodeValue());
			}else if (tagName.equalsIgnoreCase("filesize")) {
				item.fileSize = node.getFirstChild().getNodeValue();
			}else if (tagName.equalsIgnoreCase("downnum")) {
				item.downNum = node.getFirstChild().getNodeValue();
			}
		}
		return item;

	}
}
