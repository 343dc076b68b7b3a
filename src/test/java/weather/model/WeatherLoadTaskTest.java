package weather.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.model.data.server.RequestDefaults;
import rs.lib.mp.task.LoadTask;
import stub.StubServer;
import weather.model.record.WeatherRecord;
import yo.host.Host;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class WeatherLoadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private String weatherServer;

    @Before
    public void start() throws Exception {
        server = new StubServer(new File("stubs/data"), 0);
        weatherServer = RequestDefaults.ApiEndpoints.weatherServer;
        RequestDefaults.ApiEndpoints.weatherServer = server.baseUrl() + "/weather";
    }

    @After
    public void stop() {
        RequestDefaults.ApiEndpoints.weatherServer = weatherServer;
        server.stop();
    }

    /** App start with London as the home location, kept in the options on the device. */
    static LocationManager startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String options = "{\"locationManager\": {\"homeId\": \"2643743\", \"infos\": {\"2643743\": {\"server\": "
                + "{\"id\": \"2643743\", \"name\": \"London\", \"path\": \"2635167/6269131/2643743\", \"utcOffset\": 0}}}}}";
        Files.write(new File(app.getFilesDir(), "options.json").toPath(), options.getBytes(StandardCharsets.UTF_8));
        app.onCreate();
        return Host.geti().getModel().getLocationManager();
    }

    static void finish(LoadTask... tasks) throws InterruptedException {
        for (int i = 0; i < 500 && !Arrays.stream(tasks).allMatch(LoadTask::isFinished); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (LoadTask task : tasks) assertTrue(task.isFinished());
    }

    @Test
    public void loadsTheHomeWeatherFromTheServerIntoValidRecords() throws Exception {
        LocationManager manager = startApp();
        WeatherRequest current = manager.createWeatherRequest("#home", "current");
        WeatherRequest forecast = manager.createWeatherRequest("#home", "forecast");
        WeatherLoadTask currentTask = new WeatherLoadTask(current);
        WeatherLoadTask forecastTask = new WeatherLoadTask(forecast);
        currentTask.start();
        forecastTask.start();
        finish(currentTask, forecastTask);
        assertTrue(currentTask.isSuccess() && forecastTask.isSuccess());

        WeatherRecord record = WeatherHost.getInstance().findRecord(current, false);
        assertTrue(record.isUpdated());
        assertFalse(record.state.isExpired);
        assertEquals("2643743", record.getResolvedId());
        List<String> skies = Arrays.asList("overcast", "mostlyCloudy", "partlyCloudy");
        assertTrue(skies.contains(record.weather.conditions.clouds.getValue()));
        assertNotNull(record.weather.conditions.precipitation.mode);
        assertFalse(Float.isNaN(record.weather.temperature.get()));

        WeatherRecord forecastRecord = WeatherHost.getInstance().findRecord(forecast, false);
        assertTrue(forecastRecord.isUpdated());
        List<WeatherInterval> intervals = forecastRecord.forecast.getIntervals();
        assertEquals(40, intervals.size());
        assertSame(intervals.get(1), intervals.get(0).next);
        assertEquals(0, forecastRecord.forecast.indexOf(System.currentTimeMillis()));
        assertTrue(server.weatherRequests().stream().anyMatch(r -> r.contains("request=current&location=2643743")));
    }

    @Test
    public void anAnswerWithoutUpdateTimeEndsInAnError() throws Exception {
        Files.write(tmp.newFile("noupdate.json").toPath(), "{\"weather\": {\"temperature\": {\"value\": 3}}}".getBytes(StandardCharsets.UTF_8));
        StubServer files = new StubServer(tmp.getRoot(), 0);
        RequestDefaults.ApiEndpoints.weatherServer = files.baseUrl() + "/noupdate.json";
        WeatherLoadTask task = new WeatherLoadTask(startApp().createWeatherRequest("#home", "current"));
        task.start();
        finish(task);
        files.stop();
        assertEquals("Update error", task.getError().getMessage());
        WeatherRecord record = WeatherHost.getInstance().findRecord(task.getRequest(), false);
        assertSame(task.getError(), record.state.error);
    }

    @Test
    public void aSecondLoadOfTheSameWeatherJoinsTheRunningDownload() throws Exception {
        LocationManager manager = startApp();
        WeatherLoadTask first = new WeatherLoadTask(manager.createWeatherRequest("#home", "forecast"));
        first.start();
        assertTrue(WeatherHost.isLoading("#home", "forecast", "2643743"));
        WeatherLoadTask second = new WeatherLoadTask(manager.createWeatherRequest("#home", "forecast"));
        second.start();
        finish(first, second);
        assertTrue(first.isSuccess() && second.isSuccess());
        assertFalse(WeatherHost.isLoading("#home", "forecast", "2643743"));
        assertEquals(1, server.weatherRequests().size());
    }
}
