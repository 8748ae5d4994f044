/*
 * Shows the daily forecast page. The fragment only inflates the list layout; SecondBackgroundTask,
 * started with a forecast URL, reads the whole response on a worker thread, then on the main
 * thread turns each day into a ForecastData, fills a CustomAdapter and sets it on listView. icon
 * maps a condition id to a drawable by its hundreds group. The task finds the list through the
 * Context it was given, so that context must be the activity holding this page, and the page must
 * be inflated before the download ends.
 */
package com.obmetra.weather.weatherapp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The forecast page: a list that SecondBackgroundTask fills, a row a day.
 */
public class fivedays extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the ViewPager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_fivedays, container, false);
    }

    /**
     * Downloads the daily forecast and shows it in the forecast page of the activity it was made
     * with. An answer without a list, such as an unknown city's, leaves the page as it was.
     */
    public static class SecondBackgroundTask extends AsyncTask<String, Void, String> {

        /**
         * Must be an Activity, because onPostExecute casts it to look up the list.
         */
        Context ctx;

        public SecondBackgroundTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection urlConnection = null;
            try {
                // params[0] is the full request URL; any further parameters are ignored.
                urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, which is why the views can be touched here.
            CustomAdapter customAdapter = new CustomAdapter(ctx, R.layout.listlayout);
            // The same fixed GMT+5 offset as the current weather page.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+5"));
            try {
                JSONArray days = new JSONObject(result).getJSONArray("list");
                for (int it = 0; it < days.length(); it++) {
                    // A missing field in any later day throws out of the whole loop, so no days
                    // are shown even if earlier ones parsed.
                    JSONObject day = days.getJSONObject(it);
                    JSONObject temp = day.getJSONObject("temp");
                    // Only the day's first condition decides its icon.
                    int iconID = day.getJSONArray("weather").getJSONObject(0).getInt("id");
                    // dt is in seconds and Date takes milliseconds, hence the factor of 1000.
                    // getString gives a number's text as sent, so 11.6 stays "11.6" with no
                    // rounding.
                    customAdapter.add(new ForecastData(dateFormat.format(new Date(day.getLong("dt") * 1000)),
                            temp.getString("max"), temp.getString("min"), day.getString("humidity"), icon(iconID)));
                }
                ((ListView) ((Activity) ctx).findViewById(R.id.listView)).setAdapter(customAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The drawable of the condition's group, as CurrentWeather picks it by day: a daily entry has
     * no sunrise or sunset to tell night from.
     */
    static int icon(int actuallID) {
        // 800 is checked first because its group, 8, would otherwise give d281.
        if (actuallID == 800) {
            return R.drawable.d32;
        }
        // Integer division picks the group: 211 / 100 = 2 gives d0, and 962 gives 9 and d43. Ids
        // below 200 and ids from 400 to 499 fall through to na.
        switch (actuallID / 100) {
            case 2: return R.drawable.d0;
            case 3: return R.drawable.d18;
            case 5: return R.drawable.d40;
            case 6: return R.drawable.d13;
            case 7: return R.drawable.d20;
            case 8: return R.drawable.d281;
            case 9: return R.drawable.d43;
            default: return R.drawable.na;
        }
    }
}
