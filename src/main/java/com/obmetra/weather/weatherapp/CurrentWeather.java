/*
 * Shows the current weather for a city kept in the "WeatherCity" preferences, or London when none
 * is saved, and starts the forecast download for the same city. Each current-weather request runs
 * through the inner BackgroundTask: onPreExecute shows a blocking spinner, doInBackground fetches
 * the JSON body, and onPostExecute parses it into fields and views it shares with the fragment.
 * The options menu either refreshes or asks for a new city, saves it and restarts
 * ViewPagerActivity. A banner ad loads at once and an interstitial after a delay, and the banner
 * follows the fragment's pause, resume and destroy.
 */
package com.obmetra.weather.weatherapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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

public class CurrentWeather extends Fragment {

    TextView cityTitle,tv_temp,tv_weather,tv_datetime,tv_wind,tv_pressure,tv_sunrise,tv_sunset,tv_humidity;
    InterstitialAd interstitialAd;
    AdView adView;
    Handler handler;
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    ImageView weather_img;


    /**
     * Parsed values of the latest report, filled by the inner task's onPostExecute and kept
     * between refreshes.
     */
    String CityName, DefaultCity, temp, country, weather,celsius, main = "", des = "", pressure, wind, humidity, sys;

    String updatedOn, sunriseAt, sunsetAt;

    char degree = 0x00B0;

    int flag = 1;

    long datetime, sunriseTime, sunsetTime;

    /**
     * Registers for menu callbacks, so onCreateOptionsMenu and onOptionsItemSelected are called
     * for this fragment.
     */
    public CurrentWeather(){

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_first, container, false);

        // A private preferences file: the city dialog below writes CityName to it, and both
        // download methods read that key back.
        sharedPreferences = getActivity().getSharedPreferences("WeatherCity", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        DefaultCity = sharedPreferences.getString("CityName", "London");

        // The toolbar in this fragment's layout becomes the activity's action bar, so the menu
        // items appear on it; its default title is hidden because the city is shown in CityTitle.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);


        adView = view.findViewById(R.id.ad_view);
        // One request object serves the banner now and the interstitial later; it is final so the
        // delayed runnable can use it.
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.interstitialAd));

        // Load and show the interstitial ad after a delay
        handler = new Handler();
        // Runs on the main thread 10000 ms after the view is created, unless the page is destroyed
        // first. The ad is then shown as soon as it finishes loading, not at the 10 s mark.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                interstitialAd.loadAd(adRequest);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Showing only from onAdLoaded means show is never called on an ad that
                        // has not finished loading.
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }
                });

            }
        },10000);


        // CityTitle is looked up inside the toolbar, and the other views in the page body.
        cityTitle = toolbar.findViewById(R.id.CityTitle);
        tv_temp = view.findViewById(R.id.temp_text);
        tv_weather = view.findViewById(R.id.w_text);
        tv_datetime = view.findViewById(R.id.datetime_text);
        weather_img = view.findViewById(R.id.w_image);
        tv_wind = view.findViewById(R.id.wind_text);
        tv_pressure = view.findViewById(R.id.pressure_text);
        tv_sunrise = view.findViewById(R.id.sunrise_text);
        tv_sunset = view.findViewById(R.id.sunset_text);
        tv_humidity = view.findViewById(R.id.humidity_text);


        // Only the condition, time and city title use this font; the other labels keep the font
        // set in the layout.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/KozGoPro_Light.otf");
        tv_weather.setTypeface(typeface);
        tv_datetime.setTypeface(typeface);
        cityTitle.setTypeface(typeface);

        // Every view creation starts fresh downloads, for this page and the forecast page.
        currentWeather();
        fiveDaysForecast();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.menu,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId()==R.id.refreshBtn){

            // Refresh reloads only the current weather; the forecast is not downloaded again.
            currentWeather();
        }
        else {

            // Every menu item other than refresh opens the city dialog.
            View view = getActivity().getLayoutInflater().inflate(R.layout.alertdialog,null);
            final TextView textView = view.findViewById(R.id.alert_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            builder.setMessage("Enter The City Name");
            builder.setPositiveButton("Okay !", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The input is trimmed, so a name made only of spaces counts as empty and is
                    // refused with a toast, and nothing is saved.
                    String dialogText = textView.getText().toString().trim();
                        if(dialogText.isEmpty()){
                            Toast.makeText(getActivity(),"Empty Field Is Not Allowed",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            editor.putString("CityName",dialogText);
                            // commit stores the name synchronously, before ViewPagerActivity is
                            // started anew and the current activity is finished.
                            editor.commit();
                            Intent intent = new Intent(getActivity(), ViewPagerActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                }
            });

            builder.show();
        }
        // Returns true for every item, marking it as handled here.
        return true;
    }

    public void currentWeather() {
         // The city is read again on each call, so a refresh uses the most recently saved name; a
         // new task is built because each AsyncTask runs once.
         DefaultCity = sharedPreferences.getString("CityName", "London");
        BackgroundTask backgroundTask = new BackgroundTask(getActivity());
        // Uri.encode escapes the name for the query string, so "New York" is sent as New%20York.
        // No units parameter is sent, and onPostExecute treats temp as Kelvin.
        backgroundTask.execute("http://api.openweathermap.org/data/2.5/weather?q="+Uri.encode(DefaultCity)+"&appid=YOUR_OPENWEATHERMAP_API_KEY");
    }

    public void fiveDaysForecast() {
        DefaultCity = sharedPreferences.getString("CityName", "London");
        fivedays.SecondBackgroundTask secondBackgroundTask = new  fivedays.SecondBackgroundTask(getActivity());
        // Asks for the same city in metric units and JSON mode with cnt=16, and hands the request
        // to fivedays.SecondBackgroundTask.
        secondBackgroundTask.execute("http://api.openweathermap.org/data/2.5/forecast/daily?q="+Uri.encode(DefaultCity)+"&mode=json&units=metric&cnt=16&appid=YOUR_OPENWEATHERMAP_API_KEY");
    }

    /**
     * An inner, non-static class, so it reads and writes the fragment's fields and views directly
     * and calls getActivity() in each callback.
     */
    public class BackgroundTask extends AsyncTask<String, Void, String> {

        Context ctx;
        StringBuilder sb;
        URL url = null;
        BufferedReader reader;
        HttpURLConnection urlConnection;
        String line;
        String weather;
        String msg;

        public BackgroundTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Kept in the fragment field so onPostExecute can dismiss it; it cannot be cancelled,
            // so the page stays blocked until the download ends.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Downloading.....Please Wait");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                url = new URL(params[0]);
                sb = new StringBuilder();
                urlConnection = (HttpURLConnection) url.openConnection();

                // An unknown city comes with HTTP status 404 and its cod in the body, which is
                // then on the error stream.
                InputStream inputStream = urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                inputStream.close();
                inputStreamReader.close();

            } catch (IOException e) {
                // After an IOException the text read so far, often empty, is returned; it then
                // fails to parse, and onPostExecute shows "Weather Not Available".
                e.printStackTrace();
            } finally {
                // Also releases the connection when reading failed midway.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissed before parsing, so the spinner goes away whatever the outcome.
            progressDialog.dismiss();

            try {
                JSONObject MyObject = new JSONObject(result);

                // getInt reads the code whether it arrives as a number or as a numeric string.
                int result_code = MyObject.getInt("cod");

                // 404 means an unknown city: only a toast is shown, and the previous values stay
                // on screen.
                if (result_code==HttpURLConnection.HTTP_NOT_FOUND){
                    Toast.makeText(getActivity(),"City Not Found",Toast.LENGTH_SHORT).show();
                }
                else {

                    JSONObject mainObject = MyObject.getJSONObject("main");

                    temp = mainObject.getString("temp");
                    pressure = mainObject.getString("pressure");
                    humidity = mainObject.getString("humidity");
                    datetime = MyObject.getLong("dt");
                    JSONObject sysObject = MyObject.getJSONObject("sys");
                    sunriseTime = sysObject.getLong("sunrise") * 1000;
                    sunsetTime = sysObject.getLong("sunset") * 1000;
                    country = sysObject.getString("country");
                    CityName = MyObject.getString("name");
                    JSONObject windObject = MyObject.getJSONObject("wind");
                    wind = windObject.getString("speed");

                    // Kelvin to Celsius
                    int i = (int) (Double.parseDouble(temp) - 273);
                    // The cast truncates, so 288.7 K minus 273 is 15.7 and shows as 15.
                    celsius = String.valueOf(i);

                    Date date = new Date(datetime * 1000);
                    // Locale.ENGLISH keeps the month and AM/PM text in English whatever the device
                    // language; the time is shown at the fixed offset GMT+5.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM hh:mm:aa", Locale.ENGLISH);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+5"));
                    updatedOn = dateFormat.format(date);

                    Date sunriseDate = new Date(sunriseTime);
                    Date sunsetDate = new Date(sunsetTime);

                    // hh is the 12-hour clock, so a sunrise at 01:30 UTC reads 06:30:AM at GMT+5;
                    // this format uses the device's default locale.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:aa");
                    timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+5"));

                    sunriseAt = timeFormat.format(sunriseDate);
                    sunsetAt = timeFormat.format(sunsetDate);

                    JSONArray weatherArray = MyObject.getJSONArray("weather");

                    // Each array entry rewrites the same views, so the last entry wins; with an
                    // empty array the views keep their old text and no icon is set.
                    for (int it = 0; it < weatherArray.length(); it++) {
                        JSONObject listitem = weatherArray.getJSONObject(it);

                        int iconID = listitem.getInt("id");
                        main = listitem.getString("main");
                        des = listitem.getString("description");

                        cityTitle.setText(CityName + "\n" + country);

                        tv_temp.setText(celsius + degree + "C");
                        tv_weather.setText(main);
                        tv_datetime.setText("Last Update: " + updatedOn);
                        tv_sunrise.setText(sunriseAt);
                        tv_sunset.setText(sunsetAt);
                        tv_wind.setText(wind + " m/s");
                        tv_pressure.setText(pressure + " hPa");
                        tv_humidity.setText(humidity + "%");

                        setWeatherIcon(iconID, sunriseTime, sunsetTime);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(),"Weather Not Available",Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Maps ids like setWeatherIcon in the top-level BackgroundTask, except group 5, where 500
         * / 100 gives 5 and d40 here. Only 800 itself checks day or night for d32 or d31; other
         * 8xx ids such as 803 give d281 by day and d283 by night, and unmatched groups such as 4
         * give na.
         */
        public void setWeatherIcon(int actuallID, long sunrise, long sunset) {

            int id = actuallID / 100;
            if (actuallID == 800) {
                long currentTime = new Date().getTime();
                if (currentTime >= sunrise && currentTime < sunset) {
                    weather_img.setImageResource(R.drawable.d32);

                } else {
                    weather_img.setImageResource(R.drawable.d31);
                }
            } else {
                switch (id) {
                    case 2:
                        weather_img.setImageResource(R.drawable.d0);
                        break;

                    case 3:
                        weather_img.setImageResource(R.drawable.d18);
                        break;

                    case 5:
                        weather_img.setImageResource(R.drawable.d40);
                        break;

                    case 6:
                        weather_img.setImageResource(R.drawable.d13);
                        break;

                    case 7:
                        weather_img.setImageResource(R.drawable.d20);
                        break;

                    case 8:
                        long currentTime = new Date().getTime();
                        if (currentTime >= sunrise && currentTime < sunset) {
                            weather_img.setImageResource(R.drawable.d281);

                        } else {
                            weather_img.setImageResource(R.drawable.d283);
                        }
                        break;

                    case 9:
                        weather_img.setImageResource(R.drawable.d43);
                        break;

                    default:
                        weather_img.setImageResource(R.drawable.na);
                        break;

                }
            }
        }
    }

    @Override
    public void onPause() {
        // The banner is paused before the fragment pauses; onResume resumes it after the fragment
        // resumes.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            // Drops the delayed interstitial runnable if it has not run yet, so no ad loads for a
            // destroyed page; this happens only when the banner exists.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

}
