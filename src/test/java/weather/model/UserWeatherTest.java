/*
 * Covers UserWeather, the manually set weather: when it expires, which conditions setOvercast
 * sets, the toJson and load round trip, and the change signal. setOvercast changes the conditions
 * without signalling, while reset signals once and marks the weather dirty.
 */
package weather.model;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.model.data.weather.conditions.WeatherConditions;
import rs.lib.mp.time.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class UserWeatherTest {

    @Test
    public void manualWeatherIsKeptExpiresAfterItsAgeAndIsSavedAndReadBack() {
        UserWeather weather = new UserWeather();
        // A new weather with nothing set counts as expired.
        assertTrue(weather.isExpired());
        // Overcast sets overcast clouds with rain and makes the weather current.
        weather.setOvercast(true);
        WeatherConditions conditions = weather.weatherData.conditions;
        assertEquals("overcast", conditions.clouds.getValue());
        assertTrue(conditions.precipitation.isRain());
        assertFalse(weather.isExpired());

        weather.setExpirationAge(60000);
        // Observed 61 s ago with a 60 s age, so it has expired.
        weather.observedTime = TimeUtils.now() - 61000;
        assertTrue(weather.isExpired());

        UserWeather copy = new UserWeather();
        // The copy keeps the observed time, and with it the expiry, as well as the clouds and the
        // rain mode.
        copy.load(weather.toJson());
        assertEquals(weather.observedTime, copy.observedTime);
        assertTrue(copy.isExpired());
        assertEquals("overcast", copy.weatherData.conditions.clouds.getValue());
        assertEquals("rain", copy.weatherData.conditions.precipitation.mode);
    }

    @Test
    public void clearWeatherAndResetTellListeners() {
        UserWeather weather = new UserWeather();
        List<UserWeather> changes = new ArrayList<>();
        weather.getChangeSignal().add(changes::add);
        weather.setOvercast(false);
        assertEquals("no", weather.weatherData.conditions.precipitation.mode);
        assertFalse(weather.weatherData.conditions.thunder.getValue());
        // setOvercast changes the conditions without firing the change signal.
        assertTrue(changes.isEmpty());

        weather.reset();
        assertTrue(weather.isExpired());
        assertTrue(weather.isDirty());
        // reset expires the weather, marks it dirty and fires the signal exactly once.
        assertEquals(1, changes.size());
        // Weather without an observed time is saved without one and reads back the default age.
        UserWeather copy = new UserWeather();
        copy.load(weather.toJson());
        assertTrue(copy.isExpired());
        // After a reset no precipitation mode is saved, so the copy reads none back.
        assertNull(copy.weatherData.conditions.precipitation.mode);
    }
}
