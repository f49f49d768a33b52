/*
 * Holds one row of app-usage data: an id, a package name and an icon name. The tests show the
 * package field can also hold a web host for URL tiles.
 */
package com.lanvatec.utils;

public class CommonApps {
	private long id;
	private String package_name;
	private String icon;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getPackage() {
		return package_name;
	}
	public void setPackage(String package_name) {
		this.package_name = package_name;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
}
