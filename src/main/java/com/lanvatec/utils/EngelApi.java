/*
 * Constants whose toString supplies the API host, the path segments appended to it and a menu
 * identifier. Request URLs are built by joining HOST with a path, as in HOST + API.
 */
package com.lanvatec.utils;

public enum EngelApi {
	HOST{
		@Override
		public String toString() {
			return "http://api.tabmenu.example";
		}
	},
	API{
		@Override
		public String toString() {
			return "/tab";
		}
	},APK{
		@Override
		public String toString() {
			return "/apk";
		}
	},
	DOWNAPK{
		@Override
		public String toString() {
			return "/downloadapk";
		}
	},
	DOWNMENU{
		@Override
		public String toString() {
			return "/offlinemenu";
		}
	},
	IMG{
		@Override
		public String toString() {
			return "/imgtab";
		}
	},
	MENUID{
		public String toString(){
			return "mainmenu";
		}
	};
	
}
