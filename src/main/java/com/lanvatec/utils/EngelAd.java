/*
 * Holds one ad's name, icon, launch target and version. It also keeps a flag, set through setUrl,
 * saying whether the launch target is a URL.
 */
package com.lanvatec.utils;

public class EngelAd {
	private String name;
	private String icon;
	private boolean isUrl;
	private String launch;
	private int version;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setUrl(boolean isUrl) {
		this.isUrl = isUrl;
	}
	public String getLaunch() {
		return launch;
	}
	public void setLaunch(String launch) {
		this.launch = launch;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
