/*
 * Serializable holder for one menu entry, with a getter and setter for each of its thirteen fields
 * and a toString that prints all of them. MenuSmallFragment receives lists of these from
 * BuildViewReader and reads text, iconName, bgColor and isFolder to build its buttons.
 */
package com.lanvatec.engeldroidtab;

import java.io.Serializable;

public class EngelView implements Serializable{
	
	/**
	 * Fixed so that serialized instances still deserialize after fields are added; changing it
	 * makes previously stored instances fail to load.
	 */
	private static final long serialVersionUID = 4985859524802047252L;

	private int id;
	
	/**
	 * Shown as the button label in MenuSmallFragment.
	 */
	private String text;
	
	/**
	 * Used both under the icons/ path and as the last segment of the remote image URL, so it must
	 * be a bare file name.
	 */
	private String iconName;
	
	private String infoText;
	
	/**
	 * Only entries with this set become buttons in MenuSmallFragment.
	 */
	private boolean isFolder;
	
	private boolean isUrl;
	
	private String launchOption;
	
	private boolean isNew;
	
	private boolean isAdult;
	
	/**
	 * Passed to Color.parseColor, so it must be a colour string that method accepts, such as
	 * #RRGGBB.
	 */
	private String bgColor;
	
	private int span;
	
	private String apk;
	
	private String special;

	public boolean isAdult() {
		return isAdult;
	}

	public void setAdult(boolean isAdult) {
		this.isAdult = isAdult;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getInfoText() {
		return infoText;
	}

	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}

	public String getLaunchOption() {
		return launchOption;
	}

	public void setLaunchOption(String launchOption) {
		this.launchOption = launchOption;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public boolean isUrl() {
		return isUrl;
	}

	public void setUrl(boolean isUrl) {
		this.isUrl = isUrl;
	}

	public String getApk() {
		return apk;
	}

	public void setApk(String apk) {
		this.apk = apk;
	}

	public int getSpan() {
		return span;
	}

	public void setSpan(int span) {
		this.span = span;
	}

	public String getSpecial() {
		return special;
	}

	public void setSpecial(String special) {
		this.special = special;
	}

	@Override
	public String toString() {
		return "EngelView [id=" + id + ", text=" + text + ", iconName="
				+ iconName + ", infoText=" + infoText + ", isFolder="
				+ isFolder + ", isUrl=" + isUrl + ", launchOption="
				+ launchOption + ", isNew=" + isNew + ", isAdult=" + isAdult
				+ ", bgColor=" + bgColor + ", span=" + span + ", apk=" + apk
				+ ", special=" + special + "]";
	}
	
	
	
}
