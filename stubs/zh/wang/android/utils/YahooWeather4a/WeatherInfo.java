/*
 * Stand-in for YahooWeather4a's WeatherInfo, which no registry serves: the current weather of a city.
 */
package zh.wang.android.utils.YahooWeather4a;

public class WeatherInfo {
	private final String locationCity;
	private final int currentTempC;
	private final int currentCode;
	private final String link;

	WeatherInfo(String locationCity, int currentTempC, int currentCode, String link) {
		this.locationCity = locationCity;
		this.currentTempC = currentTempC;
		this.currentCode = currentCode;
		this.link = link;
	}

	public String getLocationCity() {
		return locationCity;
	}

	public int getCurrentTempC() {
		return currentTempC;
	}

	public int getCurrentCode() {
		return currentCode;
	}

	public String getLink() {
		return link;
	}
}
