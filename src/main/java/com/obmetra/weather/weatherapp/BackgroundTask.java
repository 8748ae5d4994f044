/*
 * Downloads one weather report as JSON text on a worker thread and then, on the main thread,
 * writes its city, temperature, condition, country, update time and description into the views
 * given to the constructor, and picks an icon for the image view. doInBackground returns the whole
 * body, or null when the download fails. onPostExecute then either reports the failed download or
 * parses the text, fills the views and shows a summary dialog. The parse loop calls setWeatherIcon
 * with sunrise and sunset already in milliseconds.
 */
package com.obmetra.weather.weatherapp;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask can be executed only once, so each download needs a new instance.
 */
public class BackgroundTask extends AsyncTask<String ,Void,String> {

    Context ctx;
    TextView c_text,t_text,w_text,country_text,dt_text,descrip_text;
    StringBuilder sb ;
    URL url = null;
    BufferedReader reader;
    HttpURLConnection urlConnection;
    String line;
    JSONObject jsonObject;
    JSONArray jsonArray;
    String weather;
    String msg;

    ImageView weatherimg;

    public BackgroundTask(Context ctx, TextView c_text, TextView t_text, TextView w_text, TextView country_text, TextView dt_text, TextView descrip_text, ImageView weatherimg) {
        this.ctx = ctx;
        this.c_text = c_text;
        this.t_text = t_text;
        this.w_text = w_text;
        this.country_text = country_text;
        this.dt_text = dt_text;
        this.descrip_text = descrip_text;
        this.weatherimg = weatherimg;
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            // params[0] is the full request URL; any further arguments are ignored.
            url = new URL(params[0]);
            sb = new StringBuilder();
            urlConnection = (HttpURLConnection) url.openConnection();

            // A response with an error status makes getInputStream throw an IOException, so such
            // replies also end in the catch below.
            InputStream inputStream = urlConnection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);

            // readLine drops the line breaks, so the lines are joined without them; JSON parsing
            // does not need them.
            while ((line = reader.readLine()) != null){
                sb.append(line);
            }
            reader.close();
            inputStream.close();
            inputStreamReader.close();

        } catch (IOException e) {
            e.printStackTrace();
            // Nothing to parse: onPostExecute tells of the failure.
            return null;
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

        // The Unicode degree sign, used in the temperature label.
        char degree = 0x00B0;
        String weather,main,name,sys,des,temp,country,doa;
        long datetime,sunriseTime,sunsetTime;

        if (result == null) {
            new AlertDialog.Builder(ctx).setMessage("Download failed").show();
            return;
        }

        try {
            jsonObject = new JSONObject(result);
            // getString turns the nested weather array and the main and sys objects into their
            // JSON text, which is parsed again below.
            weather = jsonObject.getString("weather");
            main = jsonObject.getString("main");
            name = jsonObject.getString("name");
            sys = jsonObject.getString("sys");
            // dt counts seconds since the epoch; it is multiplied by 1000 below to build a Date.
            datetime = jsonObject.getLong("dt");

            jsonArray = new JSONArray(weather);
            jsonObject = new JSONObject(main);
            JSONObject second_jsonObject = new JSONObject(sys);

            temp = jsonObject.getString("temp");
            // Kelvin to Celsius
            // The cast truncates toward zero: 300.6 K gives 27.6, shown as 27; 272.5 K gives -0.5,
            // shown as 0.
            int i = (int) (Double.parseDouble(temp)-273);
            String celsius = String.valueOf(i);

            Date date = new Date(datetime * 1000);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:aa");
            // The update time is always formatted at the fixed offset GMT+5, whatever the zone of
            // the device or the city.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+5"));
            doa = dateFormat.format(date);

            country = second_jsonObject.getString("country");
            // Sunrise and sunset become milliseconds here so setWeatherIcon can compare them
            // directly with the current time.
            sunriseTime = second_jsonObject.getLong("sunrise")*1000;
            sunsetTime = second_jsonObject.getLong("sunset")*1000;

            // Every entry of the weather array overwrites the same views and msg, so with several
            // entries the last one is what stays on screen and in the dialog.
            for (int it=0 ;it<jsonArray.length();it++){
                jsonObject = jsonArray.getJSONObject(it);
                int iconID = jsonObject.getInt("id");
                weather = jsonObject.getString("main");
                des = jsonObject.getString("description");
                msg = weather;
                msg += ":"+des;
                // The summary carries the raw Kelvin text and the sunrise and sunset values in
                // milliseconds, not the converted values shown in the views.
                msg += "\n"+temp;
                msg += "\n"+name;
                msg += "\n"+country;
                msg += "\n"+doa;
                msg += "\n"+sunriseTime;
                msg += "\n"+sunsetTime;
                c_text.setText(name);
                t_text.setText(celsius+""+degree+"C");
                w_text.setText(weather);
                country_text.setText(country);
                dt_text.setText("Last Update: "+doa);
                descrip_text.setText(des);
                setWeatherIcon(iconID, sunriseTime, sunsetTime);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = "Weather data could not be read";
        }

        // Shown whether or not parsing succeeded; a failure shows its own message.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg);
        builder.show();
    }

    /**
     * Chooses the icon from the hundreds digit of the condition id: 501 gives 5 and d8, and 802
     * gives 8 and then d281 by day or d283 by night. The id 800 is checked first and gives d32 by
     * day, d31 otherwise. Day means the device's current time is at or after sunrise and before
     * sunset, all in epoch milliseconds. Groups without a case, such as 4, get na.
     */
    void setWeatherIcon(int actuallID,long sunrise,long sunset){
        int  id = actuallID / 100;
        if(actuallID == 800){
            long currentTime = new Date().getTime();
            if(currentTime>=sunrise && currentTime<sunset) {
                weatherimg.setImageResource(R.drawable.d32);
            } else {
                weatherimg.setImageResource(R.drawable.d31);
            }
        } else {
            switch(id) {
                case 2 : weatherimg.setImageResource(R.drawable.d0);
                    break;
                case 3 : weatherimg.setImageResource(R.drawable.d18);
                    break;
                case 5 : weatherimg.setImageResource(R.drawable.d8);
                    break;
                case 6 : weatherimg.setImageResource(R.drawable.d13);
                    break;
                case 7 : weatherimg.setImageResource(R.drawable.d20);
                    break;
                case 8 : long currentTime = new Date().getTime();
                    if(currentTime>=sunrise && currentTime<sunset) {
                        weatherimg.setImageResource(R.drawable.d281);
                    } else {
                        weatherimg.setImageResource(R.drawable.d283);
                    }
                    break;
                case 9 : weatherimg.setImageResource(R.drawable.d43);
                    break;
                default:  weatherimg.setImageResource(R.drawable.na);
                    break;
            }
        }
    }

}
