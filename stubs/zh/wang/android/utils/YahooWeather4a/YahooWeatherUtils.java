/*
 * Stand-in for YahooWeather4a's YahooWeatherUtils, which no registry serves. It asks the weather
 * stand-in of stubs/server for a city, in the background, and hands a WeatherInfo to the listener
 * on the main thread: null when the city is unknown or the request fails.
 */
package zh.wang.android.utils.YahooWeather4a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class YahooWeatherUtils {
	static final String WEATHER_URL = "http://weather.tabmenu.example/forecast/";
	private static YahooWeatherUtils instance;

	public static synchronized YahooWeatherUtils getInstance() {
		if (instance == null)
			instance = new YahooWeatherUtils();
		return instance;
	}

	public void queryYahooWeather(Context context, final String city, final String country,
			final YahooWeatherInfoListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final WeatherInfo info = fetch(city);
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.gotWeatherInfo(info);
					}
				});
			}
		}).start();
	}

	private static WeatherInfo fetch(String city) {
		try {
			InputStream input = new URL(WEATHER_URL + URLEncoder.encode(city, "UTF-8").replace("+", "%20")).openStream();
			Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
			input.close();
			return new WeatherInfo(text(e, "city"), Integer.parseInt(text(e, "temp")),
					Integer.parseInt(text(e, "code")), text(e, "link"));
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
