/*
 * Tests the app end to end under Robolectric against a local HTTP server that is started before
 * each test and stopped after it; open() launches ViewPagerActivity and waits for its downloads
 * before anything is checked. Pages are compared through Start.shows, so expected strings list
 * texts in brackets and drawables in angle brackets, in view order. Expected values follow from
 * the server's city table and its forecast formulas, and dates are formatted at the same fixed
 * GMT+5 as the app.
 */
package com.obmetra.weather.weatherapp;

import static com.obmetra.weather.weatherapp.Start.awaitDownloads;
import static com.obmetra.weather.weatherapp.Start.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import weatherservice.WeatherStandIn;

@RunWith(RobolectricTestRunner.class)
public class WeatherAppTest {

    /**
     * Kept so a test can swap a handler or stop the server partway through; stop's delay of 0
     * closes open exchanges at once.
     */
    private HttpServer weatherService;
    /**
     * Kept so a test can drive the rest of the lifecycle after setup.
     */
    private ActivityController<ViewPagerActivity> controller;
    private ViewPagerActivity activity;

    @Before
    public void startWeatherService() throws Exception {
        weatherService = WeatherStandIn.start();
    }

    @After
    public void stopWeatherService() {
        weatherService.stop(0);
    }

    private void open() throws InterruptedException {
        // setup() runs create, start, resume and visible, which starts the downloads;
        // awaitDownloads then waits for them and applies their results.
        controller = Robolectric.buildActivity(ViewPagerActivity.class).setup();
        activity = controller.get();
        awaitDownloads();
    }

    private SharedPreferences city() {
        // The app reads its city from this file under the key CityName, as the refresh and
        // change-city tests rely on.
        return RuntimeEnvironment.getApplication().getSharedPreferences("WeatherCity", Context.MODE_PRIVATE);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.CityTitle)).getText().toString();
    }

    private static String today(String pattern) {
        // Same fixed zone and English names as the pages, so the expectations match the day the
        // app shows.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT+5"));
        return format.format(new Date());
    }

    @Test
    public void startOpensCurrentWeatherThenForecast() throws Exception {
        open();
        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        assertEquals(2, viewPager.getAdapter().getCount());
        // Both pages exist right after setup because ViewPager also builds the page beside the
        // current one.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof CurrentWeather);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof fivedays);
    }

    @Test
    public void currentWeatherOfTheDefaultCity() throws Exception {
        open();
        // Startup opens no other dialog, so the latest dialog is the progress one, and it must
        // have been dismissed by the time the download ended.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertEquals("Downloading.....Please Wait", shadowOf((AlertDialog) spinner).getMessage().toString());
        assertFalse(spinner.isShowing());
        // London: 11.6 °C sent as 284.75 K, sunrise 07:58 and sunset 15:52 UTC, light rain.
        String page = shows(activity.findViewById(R.id.CityTitle).getParent().getParent());
        // The update time is matched only by its shape, since it follows the clock. 284.75 K less
        // 273.15 is 11.6, shown as 11, so the value is cut, not rounded. Sunrise at 07:58 UTC
        // shows as 12:58 PM at GMT+5.
        assertTrue(page, page.matches("\\[London\\\\nGB].*<d40>\\[11°C]\\[Rain]\\[Last Update: " + today("dd MMM")
                + " \\d\\d:\\d\\d:[AP]M]\\[12:58:PM]\\[08:52:PM]\\[4.1 m/s]\\[1012 hPa]\\[81%]"));
    }

    @Test
    public void weatherIconFollowsTheConditionGroupAndDaylight() throws Exception {
        open();
        CurrentWeather page = (CurrentWeather) activity.getSupportFragmentManager().getFragments().get(0);
        // BackgroundTask is an inner class, so it is made through the page instance;
        // setWeatherIcon is then called directly, with no download.
        CurrentWeather.BackgroundTask task = page.new BackgroundTask(activity);
        long now = System.currentTimeMillis();
        List<String> icons = new ArrayList<>();
        // Each id is tried with sunrise a minute ago and sunset a minute ahead (day), then with
        // sunrise still ahead (night). Only 800 and 803 differ between the two (d32 against d31,
        // d281 against d283), and 100 lies outside every group and gives na.
        for (int id : new int[] {800, 803, 211, 313, 616, 741, 962, 100}) {
            task.setWeatherIcon(id, now - 60000, now + 60000);
            icons.add(shows(page.weather_img));
            task.setWeatherIcon(id, now + 60000, now + 120000);
            icons.add(shows(page.weather_img));
        }
        assertEquals("[<d32>, <d31>, <d281>, <d283>, <d0>, <d0>, <d18>, <d18>, <d13>, <d13>, <d20>, <d20>, "
                + "<d43>, <d43>, <na>, <na>]", icons.toString());
    }

    @Test
    public void unknownCityToastsAndKeepsThePage() throws Exception {
        open();
        // commit writes synchronously, so the refresh below already reads Atlantis, a name missing
        // from the server's table.
        city().edit().putString("CityName", "Atlantis").commit();
        shadowOf(activity).clickMenuItem(R.id.refreshBtn);
        awaitDownloads();
        assertEquals("City Not Found", ShadowToast.getTextOfLatestToast());
        // The title is still London from the first download, showing that the failed answer
        // changed no view.
        assertEquals("London\nGB", title());

        // The same body sent with HTTP status 404.
        ShadowToast.reset();
        // The replacement handler sends the same body with status 404, which makes
        // HttpURLConnection throw on getInputStream; the same toast must still appear even though
        // no body can be read.
        weatherService.removeContext("/data/2.5/weather");
        weatherService.createContext("/data/2.5/weather", exchange -> {
            byte[] body = "{\"cod\":\"404\",\"message\":\"city not found\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        shadowOf(activity).clickMenuItem(R.id.refreshBtn);
        awaitDownloads();
        assertEquals("City Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals("London\nGB", title());
    }

    @Test
    public void refreshDownloadsTheCitySavedNow() throws Exception {
        open();
        // Lower case on purpose: the server matches names ignoring case, and the title shows the
        // name the answer sends back.
        city().edit().putString("CityName", "oslo").commit();
        shadowOf(activity).clickMenuItem(R.id.refreshBtn);
        awaitDownloads();
        assertEquals("Oslo\nNO", title());
        assertEquals("-3°C", ((TextView) activity.findViewById(R.id.temp_text)).getText().toString());
    }

    @Test
    public void changeCityRefusesABlankNameThenRestartsWithTheNewCity() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.changeCity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter The City Name", shadowOf(dialog).getMessage().toString());
        TextView field = dialog.findViewById(R.id.alert_text);
        // A name of only spaces counts as empty, so nothing is saved and the activity keeps
        // running.
        field.setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks as main-looper messages, so the looper is idled
        // before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Empty Field Is Not Allowed", ShadowToast.getTextOfLatestToast());
        assertFalse(city().contains("CityName"));
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.changeCity);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.alert_text)).setText(" Karachi ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The spaces around Karachi must be trimmed before it is saved.
        assertEquals("Karachi", city().getString("CityName", null));
        // A valid name finishes this activity and starts ViewPagerActivity again, so the new city
        // is read on a fresh start.
        assertTrue(activity.isFinishing());
        assertEquals(ViewPagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second open() plays that restart: a new activity in the same test, which reads the
        // saved Karachi.
        open();
        assertEquals("Karachi\nPK", title());
        ListView forecast = activity.findViewById(R.id.listView);
        // Karachi's first-day condition id is in the 700s, which icon maps to d20.
        assertEquals("<d20>", shows(forecast.getAdapter().getView(0, null, forecast).findViewById(R.id.forecast_img)));
    }

    @Test
    public void forecastShowsSixteenDaysOfTheSavedCity() throws Exception {
        open();
        ListView forecast = activity.findViewById(R.id.listView);
        // Sixteen rows means the forecast request must ask for cnt=16, since the server sends 7
        // otherwise.
        assertEquals(16, forecast.getCount());
        // Day 0 has max 11.6 + 0 % 3 = 11.6 and min 11.6 − 3 − 0 % 2 = 8.6. The values are shown
        // as sent, so the request must ask for metric units.
        assertEquals("[" + today("EEE dd MMM") + "]<d40>[11.6°C↑][8.6°C↓][81%]",
                shows(forecast.getAdapter().getView(0, null, forecast)));
        // Day 1 takes London's second condition, an 8xx id other than 800, which gives d281.
        assertEquals("<d281>", shows(forecast.getAdapter().getView(1, null, forecast).findViewById(R.id.forecast_img)));
    }

    @Test
    public void adsFollowThePageAndTheInterstitialShowsAfterTenSeconds() throws Exception {
        open();
        // Nine seconds of main-looper time pass with no interstitial and the tenth brings it,
        // pinning the delay at ten seconds from setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("would show stand-in-interstitial", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
        // Walks the rest of the lifecycle. The first resume in the expected list comes from setup,
        // and stop makes no call on the banner.
        controller.pause().resume().pause().stop().destroy();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView")) {
            calls.add(item.msg);
        }
        assertEquals("[loadAd, resume, pause, resume, pause, destroy]", calls.toString());
    }

    @Test
    public void backgroundTaskFillsTheCallersViewsAndShowsItsSummary() throws Exception {
        open();
        TextView[] views = new TextView[6];
        for (int i = 0; i < views.length; i++) {
            views[i] = new TextView(activity);
        }
        ImageView image = new ImageView(activity);
        // This BackgroundTask is the package's top-level class, which fills six caller-given
        // TextViews and an ImageView; it is not CurrentWeather.BackgroundTask.
        new BackgroundTask(activity, views[0], views[1], views[2], views[3], views[4], views[5], image)
                .execute("http://api.openweathermap.org/data/2.5/weather?q=London&appid=YOUR_OPENWEATHERMAP_API_KEY");
        awaitDownloads();
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        // Splitting at a space followed by two digits and a colon cuts the joined list before the
        // update time, which follows the clock; the sixth view's text comes after that time.
        assertEquals("[London, 11°C, Rain, GB, Last Update: " + today("dd/MM/yyyy"), texts.toString().split(" \\d\\d:")[0]);
        assertEquals("light rain]", texts.toString().replaceAll(".*, ", ""));
        // This task picks d8 for London's rain, where the pages show d40.
        assertEquals("<d8>", shows(image));
        String summary = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The summary gives main:description, then the raw kelvin, city, country and date.
        assertTrue(summary, summary.startsWith("Rain:light rain\n284.75\nLondon\nGB\n" + today("dd/MM/yyyy")));

        // An answer without the weather fields, then no answer at all: each failure is told.
        new BackgroundTask(activity, views[0], views[1], views[2], views[3], views[4], views[5], image)
                .execute("http://api.openweathermap.org/data/2.5/weather?q=Atlantis&appid=YOUR_OPENWEATHERMAP_API_KEY");
        awaitDownloads();
        // The Atlantis answer has cod 404 but no weather fields, and this task reports it as
        // unreadable rather than as not found; the views keep London.
        assertEquals("Weather data could not be read", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals("London", views[0].getText().toString());
        // With the server stopped the connection fails, which the task reports as a failed
        // download.
        weatherService.stop(0);
        new BackgroundTask(activity, views[0], views[1], views[2], views[3], views[4], views[5], image)
                .execute("http://api.openweathermap.org/data/2.5/weather?q=Paris&appid=YOUR_OPENWEATHERMAP_API_KEY");
        awaitDownloads();
        assertEquals("Download failed", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals("London", views[0].getText().toString());
    }
}
