/*
 * Holds one forecast row: the forecast download builds one per daily entry, keeping the
 * temperatures and humidity as the text the JSON gave and setting path to the drawable id that
 * fivedays.icon picks.
 */
package com.obmetra.weather.weatherapp;

/**
 * One day of the forecast, as CustomAdapter shows it. getPath is the condition's drawable id.
 */
public class ForecastData {

    private String dateTime, max, min, humidity;
    private int path;

    public ForecastData(String dateTime, String max, String min, String humidity, int path) {
        this.dateTime = dateTime;
        this.max = max;
        this.min = min;
        this.humidity = humidity;
        this.path = path;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getMax() {
        return max;
    }

    public String getMin() {
        return min;
    }

    public String getHumidity() {
        return humidity;
    }

    public int getPath() {
        return path;
    }
}
