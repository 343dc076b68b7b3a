/*
 * Loads London's current weather from a stub server so that a record exists, then checks
 * ProviderSettings. Setting provider ids marks that record as not updated, and the ids survive a
 * JSON write and read. The factory returns null for JSON with no first home, and unknown request
 * ids or a null home id throw.
 */
package weather.model;

import static org.junit.Assert.*;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.model.data.server.RequestDefaults;
import stub.StubServer;
import weather.model.record.WeatherRecord;

@RunWith(RobolectricTestRunner.class)
public class ProviderSettingsTest {

    @Test
    public void providerIdsAreSetSavedReadBackAndAChangeExpiresTheLoadedWeather() throws Exception {
        // The stub serves files from stubs/data, relative to the working directory, on any free
        // port.
        StubServer server = new StubServer(new File("stubs/data"), 0);
        String weatherServer = RequestDefaults.ApiEndpoints.weatherServer;
        // The static weather endpoint is swapped for the stub and restored once the load has
        // finished.
        RequestDefaults.ApiEndpoints.weatherServer = server.baseUrl() + "/weather";
        WeatherLoadTask task = new WeatherLoadTask(WeatherLoadTaskTest.startApp().createWeatherRequest("#home", "current"));
        task.start();
        WeatherLoadTaskTest.finish(task);
        RequestDefaults.ApiEndpoints.weatherServer = weatherServer;
        server.stop();
        WeatherHost host = WeatherHost.getInstance();
        WeatherRecord record = host.findRecord(task.getRequest(), false);
        assertTrue(record.isUpdated());

        ProviderSettings settings = new ProviderSettings(host, "2643743");
        // Setting a null provider for current leaves the record updated.
        settings.setProviderId("current", null);
        assertTrue(record.isUpdated());
        settings.setProviderId("current", "nws");
        settings.setProviderId("forecast", "yrno");
        // Setting real provider ids marks the loaded record as not updated.
        assertFalse(record.isUpdated());

        Map<String, JsonElement> map = new LinkedHashMap<>();
        settings.writeProviderIds(map);
        // Reading the written map back restores both the first home id and each provider id.
        ProviderSettings read = ProviderSettings.factory.create(host, new JsonObject(map));
        assertEquals("2643743", read.getFirstHomeId());
        assertEquals("nws", read.getProviderId("current"));
        assertEquals("yrno", read.getProviderId("forecast"));
    }

    @Test
    public void jsonWithoutAFirstHomeAndUnknownRequestIdsAreRefused() {
        WeatherHost host = WeatherHost.getInstance();
        // Null JSON and an empty object both give null instead of settings.
        assertNull(ProviderSettings.factory.create(host, null));
        assertNull(ProviderSettings.factory.create(host, new JsonObject(new LinkedHashMap<>())));
        ProviderSettings settings = new ProviderSettings(host, "2643743");
        // nowcasting is not an accepted request id, so it throws, as does a null home id.
        assertThrows(IllegalStateException.class, () -> settings.setProviderId("nowcasting", "x"));
        assertThrows(IllegalStateException.class, () -> new ProviderSettings(host, null));
    }
}
