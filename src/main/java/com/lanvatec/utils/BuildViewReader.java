/*
 * Turns menu XML, parsed into a DOM Document by XMLfunctions, into EngelView items and related
 * values. The constructors parse a file or a stream and pass the Document to readXML. readXML
 * keeps only the item elements whose menu_name matches the requested menu and totals their spans,
 * and getItems and getColNum then read that state. The static helpers read other fields from the
 * same item layout: the ad record, every icon name, or the first apk name.
 */
package com.lanvatec.utils;

import com.lanvatec.engeldroidtab.EngelView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BuildViewReader {
	/**
	 * Each record is an element with this tag, and the other constants name its child tags.
	 */
	private static final String ROOT_TAG = "item";
	private static final String adName = "name";
	private static final String adIcon = "ad_icon_active";
	private static final String adUrl = "ad_is_url";
	private static final String adLaunch = "ad_launch";
	private static final String adVersion = "ad_version";
	private static final String id = "id";
	private static final String menuName = "menu_name";
	private static final String icon = "icon";
	private static final String text = "text";
	private static final String infotext = "info_text";
	private static final String bgColor = "bgcolor";
	private static final String id_menu = "id_menu";
	private static final String launch = "launch";
	private static final String span = "span";
	private static final String url = "is_url";
	private static final String folder = "is_folder";
	private static final String isNew = "is_new";
	private static final String isAdult = "adult";
	private static final String apkName = "apk";
	private static final String isSpecial = "special";
	/**
	 * Replaced with a new list on each readXML call rather than appended to.
	 */
	private ArrayList<EngelView> itemsList;
	/**
	 * Sum of the span values of the kept items, used by getColNum.
	 */
	private int numSpans;
	public BuildViewReader(File xml, String idMenu) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = XMLfunctions.XMLfromFile(xml);
		readXML(doc, idMenu);
	}
	public BuildViewReader(InputStream xml, String idMenu) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = XMLfunctions.XMLfromInputStream(xml);
		readXML(doc, idMenu);
	}

	/**
	 * Each child value is the first descendant with that tag name. A missing required tag makes
	 * item(0) null and throws NullPointerException, and a non-integer in a numeric tag throws
	 * NumberFormatException. Flags are true only for the value 1, so 0, 2 or -1 all read as false.
	 */
	public void readXML(Document doc, String idMenu) throws ParserConfigurationException, SAXException, IOException
	{
		numSpans = 0;
		itemsList = new ArrayList<EngelView>();
		NodeList nodeLst = doc.getElementsByTagName(ROOT_TAG);
         
        for (int i = 0; i < nodeLst.getLength(); i++) {
         
	        Node itemNode = nodeLst.item(i);
	        if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
	        	EngelView item = new EngelView();
	           
	           Element e = (Element) itemNode;
	           // The menu match ignores case, so "MainMenu" selects items tagged "mainmenu". Items
	           // of other menus are skipped and add nothing to numSpans.
	           if(e.getElementsByTagName(menuName).item(0).getTextContent().equalsIgnoreCase(idMenu)){
		           item.setId(Integer.parseInt(e.getElementsByTagName(id).item(0).getTextContent()));
		           item.setIconName(e.getElementsByTagName(icon).item(0).getTextContent());
		           item.setFolder(Integer.parseInt(e.getElementsByTagName(folder).item(0).getTextContent()) == 1);
		           item.setUrl(Integer.parseInt(e.getElementsByTagName(url).item(0).getTextContent()) == 1);
		           item.setText(e.getElementsByTagName(text).item(0).getTextContent());
		           item.setInfoText(e.getElementsByTagName(infotext).item(0).getTextContent());
		           item.setLaunchOption(e.getElementsByTagName(launch).item(0).getTextContent());
		           item.setNew(Integer.parseInt(e.getElementsByTagName(isNew).item(0).getTextContent())==1);
		           item.setAdult(Integer.parseInt(e.getElementsByTagName(isAdult).item(0).getTextContent())==1);
		           item.setSpan(Integer.parseInt(e.getElementsByTagName(span).item(0).getTextContent()));
		           item.setBgColor(e.getElementsByTagName(bgColor).item(0).getTextContent());
		           // special is the only optional child; without it, setSpecial is not called for
		           // the item.
		           if(e.getElementsByTagName(isSpecial).getLength() > 0){
		        	   item.setSpecial(e.getElementsByTagName(isSpecial).item(0).getTextContent());
		           }
		           // Only kept items are summed; for example, spans 2, 1 and 2 give numSpans 5.
		           numSpans+=item.getSpan();
		           itemsList.add(item);
	           }
	        }
	        
         }
	}
	
	/**
	 * Reads the ad fields from the first item element and stops. With no item elements, the
	 * EngelAd is returned without any setter having been called.
	 */
	public static EngelAd getAdInfoFromXml(InputStream input) throws ParserConfigurationException, SAXException, IOException{
		Document doc = XMLfunctions.XMLfromInputStream(input);
		NodeList nodeLst = doc.getElementsByTagName(ROOT_TAG);	
		EngelAd ad = new EngelAd();
        for (int i = 0; i < nodeLst.getLength(); i++) {
        	 Node itemNode = nodeLst.item(i);
 	        if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
 	           Element e = (Element) itemNode;
 	           
 	          ad.setName(e.getElementsByTagName(adName).item(0).getTextContent());
 	          ad.setIcon(e.getElementsByTagName(adIcon).item(0).getTextContent());
 	          // ad_is_url counts as true only when it holds 1.
 	          ad.setUrl(Integer.parseInt(e.getElementsByTagName(adUrl).item(0).getTextContent())==1);
 	          ad.setLaunch(e.getElementsByTagName(adLaunch).item(0).getTextContent());
 	          ad.setVersion(Integer.parseInt(e.getElementsByTagName(adVersion).item(0).getTextContent()));
 	          break;
 	        }
        }
        return ad;
	}
	
	/**
	 * Collects the icon of every item, across all menus, in document order and with duplicates
	 * kept.
	 */
	public static ArrayList<String> getIconsXml(File xml) throws ParserConfigurationException, SAXException, IOException{
		ArrayList<String> iconList = new ArrayList<String>();
		Document doc = XMLfunctions.XMLfromFile(xml);
		NodeList nodeLst = doc.getElementsByTagName(ROOT_TAG);	
        for (int i = 0; i < nodeLst.getLength(); i++) {
        	Node itemNode = nodeLst.item(i);
	        if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
	        	Element e = (Element) itemNode;
	        	iconList.add(e.getElementsByTagName(icon).item(0).getTextContent());
	        }
        }
        return iconList;
	}
	/**
	 * Returns the apk text of the first item element, or null when the document has none.
	 */
	public static String getNameFromXml(InputStream input) throws ParserConfigurationException, SAXException, IOException{
		Document doc = XMLfunctions.XMLfromInputStream(input);
		NodeList nodeLst = doc.getElementsByTagName(ROOT_TAG);	
        for (int i = 0; i < nodeLst.getLength(); i++) {
        	 Node itemNode = nodeLst.item(i);
 	        if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
 	           Element e = (Element) itemNode;
 	           
 	          return e.getElementsByTagName(apkName).item(0).getTextContent();
 	        }
        }
        return null;
	}
	
	/**
	 * Rounding half the span total plus 0.4 gives the ceiling of numSpans/2. For example, 5 spans
	 * give 2.9, which rounds to 3 columns; 4 spans give 2.4, which rounds to 2; 0 spans give 0.
	 */
	public int getColNum(){
		return (int) (Math.round((numSpans / 2.0) + 0.4));
	}
	public  ArrayList<EngelView> getItems(){
		return itemsList;
	}
}
