/*
 * Adapts a list of ForecastData items to list rows, each showing date and time, maximum and
 * minimum temperature, humidity and an icon. add stores each item both in the adapter's own list
 * and in the base ArrayAdapter, and getCount and getItem read only the own list. getView reuses
 * recycled rows and keeps their child views in a DataHolder tag.
 */
package com.obmetra.weather.weatherapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapter extends ArrayAdapter {

    Context ctx;

    /**
     * The count and the item lookup come from this list, so only items added through
     * add(ForecastData) are shown.
     */
    List list = new ArrayList();

    public CustomAdapter(Context ctx,int resourceview) {
        super(ctx,resourceview);
        this.ctx = ctx;
    }

    public void add(ForecastData object) {
        list.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        char degree = 0x00B0;

        DataHolder dataHolder;

        // A new row is inflated and its child views are looked up once; a recycled row brings its
        // holder back from the tag.
        if(row==null){

            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.listlayout,parent,false);
            dataHolder = new DataHolder();

            dataHolder.tx_dateTime = row.findViewById(R.id.tx_dateTime);
            dataHolder.tx_max = row.findViewById(R.id.tx_max);
            dataHolder.tx_min = row.findViewById(R.id.tx_min);
            dataHolder.tx_humidity = row.findViewById(R.id.tx_humidity);

            dataHolder.img_forecast = row.findViewById(R.id.forecast_img);

            row.setTag(dataHolder);
        }
        else {
            dataHolder = (DataHolder)row.getTag();
        }

        ForecastData forecastData = (ForecastData) this.getItem(position);
        dataHolder.tx_dateTime.setText(forecastData.getDateTime());
        // The up and down arrows mark the maximum and the minimum, after the degree sign.
        dataHolder.tx_max.setText(forecastData.getMax()+degree+"C"+"\u2191");
        dataHolder.tx_min.setText(forecastData.getMin()+degree+"C"+"\u2193");
        dataHolder.tx_humidity.setText(forecastData.getHumidity()+"%");
        dataHolder.img_forecast.setImageResource(forecastData.getPath());
        return row;
    }

    static class DataHolder {
        TextView tx_min,tx_max,tx_main,tx_dateTime, tx_humidity;
        ImageView img_forecast;
    }

}
