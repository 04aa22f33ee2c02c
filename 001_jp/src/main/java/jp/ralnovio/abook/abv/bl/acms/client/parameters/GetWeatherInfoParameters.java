/*
 * Carries the session ID plus the latitude and longitude for a weather request, stored as given.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * 天気情報取得で使うパラメータ
 */
public class GetWeatherInfoParameters extends AcmsParameters {

	private double latitude;
	private double longitude;

	public GetWeatherInfoParameters(String sid, double latitude, double longitude) {
		super(sid);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
