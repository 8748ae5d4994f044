/*
 * Hosts a two-page swipe view whose pages an anonymous FragmentPagerAdapter builds on demand:
 * position 0 gives CurrentWeather and any other position gives fivedays.
 */
package com.obmetra.weather.weatherapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher activity: the current weather (CurrentWeather) on the first page and the forecast
 * (fivedays) on the second.
 */
public class ViewPagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Every position but 0 gives fivedays, so getCount must stay 2 for the pages to
                // match; FragmentPagerAdapter reuses a fragment it has already added to the
                // support fragment manager rather than calling getItem again.
                return position == 0 ? new CurrentWeather() : new fivedays();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }
}
