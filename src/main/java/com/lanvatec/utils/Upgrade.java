/*
 * Plain holder for an upgrade record's id, package name, version and apk, all kept as strings with
 * getters and setters and no validation or conversion.
 */
package com.lanvatec.utils;

public class Upgrade {
	private String id;
	private String package_name;
	private String version;
	private String apk;
	
	public String getId() {
		return id;
	}
	public String getPackageName() {
		return package_name;
	}
	public String getVersion() {
		return version;
	}
	public String getApk() {
		return apk;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setPackageName(String package_name) {
		this.package_name = package_name;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setApk(String apk) {
		this.apk = apk;
	}
	
}
