/*
 * Declares a one-method callback through which a WeatherInfo result is handed to its implementer.
 */
package zh.wang.android.utils.YahooWeather4a;

public interface YahooWeatherInfoListener {
	public void gotWeatherInfo(WeatherInfo weatherInfo);
}
