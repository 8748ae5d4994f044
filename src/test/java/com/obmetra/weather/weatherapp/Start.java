/*
 * Runs the whole app once without a device: it starts the local weather server, launches
 * ViewPagerActivity, waits for its downloads and prints each page flattened into text.
 * WeatherAppTest reuses awaitDownloads and shows, so changing their output changes what those
 * tests must match.
 */
package com.obmetra.weather.weatherapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import weatherservice.WeatherStandIn;

/**
 * The app's start (mvn -q test -Dtest=Start): ViewPagerActivity launched under Robolectric, its
 * host here, with the weather service stand-in running; prints what each page shows once the
 * downloads end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        WeatherStandIn.start();
        Activity activity = Robolectric.setupActivity(ViewPagerActivity.class);
        awaitDownloads();
        // CityTitle's grandparent is taken as the root of the current weather page, so the
        // printout covers the whole page and not just the title.
        System.out.println("CurrentWeather: " + shows(activity.findViewById(R.id.CityTitle).getParent().getParent()));
        ListView listView = activity.findViewById(R.id.listView);
        System.out.println("fivedays:");
        for (int i = 0; i < listView.getCount(); i++) {
            // Rows are made through the adapter with no recycled view, so every row prints, not
            // only those the ListView has laid out.
            System.out.println("  " + shows(listView.getAdapter().getView(i, null, listView)));
        }
    }

    /**
     * Waits until AsyncTask's serial executor, which runs the downloads one after the other, has
     * none left, then runs what they posted to the main thread.
     */
    static void awaitDownloads() throws InterruptedException {
        // mActive, read by reflection, is the serial executor's running task, and null means
        // nothing is running. The loop gives up after 500 × 20 ms = 10 s and carries on anyway.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null; i++) {
            Thread.sleep(20);
        }
        // onPostExecute arrives as a message on the main looper; idling it here runs those
        // messages, and anything else already due, on this thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the views below view, and the names of the images' drawables, in order. */
    static String shows(Object view) {
        // TextView is checked before ViewGroup, so a text subclass never has its children walked.
        // Line breaks are escaped to keep a page on one line: London, newline, GB prints as
        // [London\nGB] with a literal backslash.
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText().toString().replace("\n", "\\n") + "]";
        }
        if (view instanceof ImageView) {
            // The resource id comes from the drawable's shadow; an id of 0 or less, as for a
            // drawable not made from a resource, prints <>.
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            return "<" + (id > 0 ? ((View) view).getResources().getResourceEntryName(id) : "") + ">";
        }
        StringBuilder shows = new StringBuilder();
        // A view that is neither text, image nor group adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shows.append(shows(((ViewGroup) view).getChildAt(i)));
        }
        return shows.toString();
    }
}
