/*
 * Checks which interval WeatherIntervalPicker.pickBestInterval picks from a list by precipitation
 * type, rate and thunder, and that an empty list throws. Intervals are built back to back, one
 * hour each, and set up with precipitation mode, rate and thunder.
 */
package weather.model;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.model.data.weather.conditions.Precipitation;

@RunWith(RobolectricTestRunner.class)
public class WeatherIntervalPickerTest {
    /**
     * Shared by every test and never reset; the picker tests do not depend on the times.
     */
    private static long time;

    private static WeatherInterval interval(String mode, Float rate, boolean thunder) {
        // The start takes the old time before the += runs, so each interval lasts one hour and the
        // next begins where this one ends.
        WeatherInterval interval = new WeatherInterval(time, time += 3600000L);
        Precipitation p = interval.getWeather().conditions.precipitation;
        p.mode = mode;
        p.rate = rate;
        interval.getWeather().conditions.thunder.setValue(thunder);
        return interval;
    }

    @Test
    public void picksTheMostSevereInterval() {
        WeatherInterval dry = interval("no", null, false);
        WeatherInterval snow = interval("snow", 3f, false);
        WeatherInterval lightRain = interval("rain", 0.5f, false);
        WeatherInterval hail = interval("hail", 4f, false);
        WeatherInterval thunder = interval("no", null, true);
        // Thunder wins over both hail and rain.
        assertSame(thunder, WeatherIntervalPicker.pickBestInterval(Arrays.asList(lightRain, thunder, hail)));
        // Light rain wins over snow even though snow has the higher rate.
        assertSame(lightRain, WeatherIntervalPicker.pickBestInterval(Arrays.asList(snow, lightRain)));
        // On equal level the higher rate wins, when the one picked so far has precipitation.
        assertSame(hail, WeatherIntervalPicker.pickBestInterval(Arrays.asList(lightRain, hail)));
        // A dry interval listed first is kept over snow.
        assertSame(dry, WeatherIntervalPicker.pickBestInterval(Arrays.asList(dry, snow)));
        // A single interval is returned as it is.
        assertSame(snow, WeatherIntervalPicker.pickBestInterval(Collections.singletonList(snow)));
    }

    @Test
    public void anEmptyListThrows() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> WeatherIntervalPicker.pickBestInterval(Collections.emptyList()));
        // An empty list throws with the message List empty.
        assertEquals("List empty", e.getMessage());
    }
}
