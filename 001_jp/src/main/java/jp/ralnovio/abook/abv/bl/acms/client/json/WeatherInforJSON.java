/*
 * Converts a weather-forecast response into display-ready WeatherInforDto rows, one per
 * weatherList entry and in the same order. Each row gets a month/day date, temperatures rounded to
 * whole degrees or null when absent, and the small and large local icon names from the nested
 * weather object.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class WeatherInforJSON extends AcmsCommonJSON {
    public static final String WeatherList = "weatherList";
    public static final String DispOrder = "dispOrder";
    public static final String DispDate = "dispDate";
    public static final String TempMax = "tempMax";
    public static final String TempMin = "tempMin";
    public static final String TempDay = "tempDay";
    public static final String Humidity = "humidity";
    public static final String Weather = "weather";
    public static final String WeatherCode = "id";
    public static final String WeatherName = "main";
    public static final String WeatherDescription = "description";
    public static final String WeatherIcon = "icon";
    //Local Icon
    public static final String WeatherIconImageLarge = "iconImageLarge";
    public static final String WeatherIconImageSmall = "iconImageSmall";

    /**
     * Replaced with a new list on each parse call.
     */
    public List<WeatherInforDto> weatherInforList;


    public WeatherInforJSON(String text) throws AcmsException {
        super(text);
    }

    @Override
    protected void parse(JSONObject root) {
        JSONArray weatherArray = root.getJSONArray(WeatherList);

        weatherInforList = new ArrayList<WeatherInforDto>();
        for (int i = 0; i < weatherArray.length(); i++) {
            JSONObject obj = weatherArray.getJSONObject(i);
            WeatherInforDto weatherInforDto = new WeatherInforDto();
            // The yyyy-MM-dd date is re-rendered as MM/dd, so the year is dropped from what
            // callers display.
            weatherInforDto.dispDate = DateTimeUtil.toString(DateTimeUtil.toDate(obj.getString(DispDate), "yyyy-MM-dd"), "MM/dd");
            if(obj.has(TempMax))
            {
                // Math.round rounds halves upward, so 23.5 becomes 24 and -2.5 becomes -2; the
                // long result is narrowed to int and then boxed.
                weatherInforDto.tempMax = (int)Math.round(obj.getDouble(TempMax));
            }
            else
            {
                // An absent key gives null rather than 0, so a caller can tell a missing reading
                // from a zero-degree one.
                weatherInforDto.tempMax = null;
            }
            if(obj.has(TempMin))
            {
                weatherInforDto.tempMin = (int)Math.round(obj.getDouble(TempMin));
            }
            else
            {
                weatherInforDto.tempMin = null;
            }
            // The nested weather object is read without a has() check; the icon names come from
            // its iconImageSmall and iconImageLarge keys, not from the icon key.
            JSONObject weatherObj = obj.getJSONObject(Weather);

            //参照する画像
            weatherInforDto.weatherSmallIcon = weatherObj.getString(WeatherIconImageSmall);
            weatherInforDto.weatherLargeIcon = weatherObj.getString(WeatherIconImageLarge);

            weatherInforList.add(weatherInforDto);
        }
    }


    /**
     * Non-static inner class, so each instance is tied to an enclosing WeatherInforJSON; the
     * getters return the public fields unchanged.
     */
    public class WeatherInforDto {

        public String dispDate;
        public String weatherSmallIcon;
        public String weatherLargeIcon;
        public Integer tempMin;
        public Integer tempMax;

        public String getDispDate() {
            return dispDate;
        }
        public String getWeatherSmallIcon() {
            return weatherSmallIcon;
        }
        public String getWeatherLargeIcon() {
            return weatherLargeIcon;
        }
        public Integer getTempMin() {
            return tempMin;
        }
        public Integer getTempMax() {
            return tempMax;
        }

    }
}
