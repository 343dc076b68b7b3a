/*
 * Restarts the app through StageTesting with London as the home location and loads weather from
 * the stub servers that the Servers rule provides. The tests check that the current and forecast
 * records are filled and valid, that an answer with no update time ends in an error kept on the
 * record, and that a second load of the same weather joins the running download instead of asking
 * the server again.
 */
package weather.model;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.model.data.server.RequestDefaults;
import rs.lib.mp.task.LoadTask;
import stub.StubServer;
import weather.model.record.WeatherRecord;
import yo.host.Host;
import yo.host.TestHost;
import yo.lib.gl.stage.StageTesting;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class WeatherLoadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public final StageTesting.Servers servers = new StageTesting.Servers();

    /** App start with London as the home location, kept in the options on the device. */
    static LocationManager startApp() throws Exception {
        // Restarts with stored options whose location manager holds London as home.
        StageTesting.restart("{\"locationManager\": {" + TestHost.LONDON + "}}");
        return Host.geti().getModel().getLocationManager();
    }

    /**
     * Waits until each given task has finished, whether or not it succeeded.
     */
    static void finish(LoadTask... tasks) throws InterruptedException {
        TestHost.waitFor(() -> Arrays.stream(tasks).allMatch(LoadTask::isFinished));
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
        // #home resolves to the id 2643743.
        assertEquals("2643743", record.getResolvedId());
        List<String> skies = Arrays.asList("overcast", "mostlyCloudy", "partlyCloudy");
        assertTrue(skies.contains(record.weather.conditions.clouds.getValue()));
        assertNotNull(record.weather.conditions.precipitation.mode);
        assertFalse(Float.isNaN(record.weather.temperature.get()));

        WeatherRecord forecastRecord = WeatherHost.getInstance().findRecord(forecast, false);
        assertTrue(forecastRecord.isUpdated());
        List<WeatherInterval> intervals = forecastRecord.forecast.getIntervals();
        // The forecast holds 40 intervals linked by next, and the first one covers the current
        // time.
        assertEquals(40, intervals.size());
        assertSame(intervals.get(1), intervals.get(0).next);
        assertEquals(0, forecastRecord.forecast.indexOf(System.currentTimeMillis()));
        // The server must have seen the current request for the resolved id.
        assertTrue(servers.server.weatherRequests().stream().anyMatch(r -> r.contains("request=current&location=2643743")));
    }

    @Test
    public void anAnswerWithoutUpdateTimeEndsInAnError() throws Exception {
        // The answer has a temperature but no update time.
        Files.write(tmp.newFile("noupdate.json").toPath(), "{\"weather\": {\"temperature\": {\"value\": 3}}}".getBytes(StandardCharsets.UTF_8));
        StubServer files = new StubServer(tmp.getRoot(), 0);
        // The endpoint points straight at the file, so each weather request gets this answer.
        RequestDefaults.ApiEndpoints.weatherServer = files.baseUrl() + "/noupdate.json";
        WeatherLoadTask task = new WeatherLoadTask(startApp().createWeatherRequest("#home", "current"));
        task.start();
        finish(task);
        files.stop();
        assertEquals("Update error", task.getError().getMessage());
        WeatherRecord record = WeatherHost.getInstance().findRecord(task.getRequest(), false);
        // The record's state holds the very error object the task ended with.
        assertSame(task.getError(), record.state.error);
    }

    @Test
    public void aSecondLoadOfTheSameWeatherJoinsTheRunningDownload() throws Exception {
        LocationManager manager = startApp();
        WeatherLoadTask first = new WeatherLoadTask(manager.createWeatherRequest("#home", "forecast"));
        first.start();
        // Loading is tracked by location, request id and resolved id.
        assertTrue(WeatherHost.isLoading("#home", "forecast", "2643743"));
        WeatherLoadTask second = new WeatherLoadTask(manager.createWeatherRequest("#home", "forecast"));
        second.start();
        finish(first, second);
        assertTrue(first.isSuccess() && second.isSuccess());
        assertFalse(WeatherHost.isLoading("#home", "forecast", "2643743"));
        // Both tasks succeed, yet the server saw only one request.
        assertEquals(1, servers.server.weatherRequests().size());
    }
}
