package zh.wang.android.yweathergetter;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class dimen {
		public static final int padding_large=0x7f080002;
		public static final int padding_medium=0x7f080001;
		public static final int padding_small=0x7f080000;
	}
	public static final class drawable {
		public static final int ic_action_search=0x7f020076;
		public static final int ic_launcher=0x7f020078;
	}
	public static final class id {
		public static final int menu_settings=0x7f0b007e;
		public static final int textview_weather_info=0x7f0b0039;
	}
	public static final class layout {
		public static final int activity_main=0x7f030018;
	}
	public static final class menu {
		public static final int activity_main=0x7f100000;
	}
	public static final class string {
		public static final int app_name=0x7f090000;
		public static final int hello_world=0x7f090001;
		public static final int menu_settings=0x7f090002;
		public static final int title_activity_main=0x7f090003;
	}
	public static final class style {
        public static final int AppTheme=0x7f0a0000;
	}
}
