/*
 * Holds the last geolocation fix and what was derived from it, and round-trips it through JSON.
 * Unknown numbers are NaN and are left out of the JSON, and strings left unset are null. Setters
 * only change fields, so callers make all their changes and then call apply once; apply
 * invalidates the location manager and dispatches its change event.
 */
package yo.lib.mp.model.location.geo;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.event.Event;

import yo.lib.mp.model.location.LocationManager;

/**
 * Where the device was last found: position, the location there, when the device came to that
 * city and when it was last seen, and the season chosen for it.
 */
public class GeoLocationInfo {
    private final LocationManager myLocationManager;
    /**
     * NaN means unknown, both after construction and after reading a key that is missing.
     */
    private double myLatitude = Double.NaN;
    private double myLongitude = Double.NaN;
    private double myAltitude = Double.NaN;
    private float myAccuracy = Float.NaN;
    private String myLocationId;
    /**
     * 0 until it is set or read.
     */
    private long myFirstTimestamp;
    private long myLastTimestamp;
    private String mySeasonId;

    public GeoLocationInfo(LocationManager locationManager) {
        myLocationManager = locationManager;
    }

    public double getLatitude() {
        return myLatitude;
    }

    public double getLongitude() {
        return myLongitude;
    }

    public void setLatLon(double latitude, double longitude) {
        myLatitude = latitude;
        myLongitude = longitude;
    }

    public void setAltitude(double altitude) {
        myAltitude = altitude;
    }

    public void setAccuracy(float accuracy) {
        myAccuracy = accuracy;
    }

    public String getLocationId() {
        return myLocationId;
    }

    public void setLocationId(String locationId) {
        myLocationId = locationId;
    }

    public long getFirstTimestamp() {
        return myFirstTimestamp;
    }

    public void setFirstTimestamp(long time) {
        myFirstTimestamp = time;
    }

    public long getLastTimestamp() {
        return myLastTimestamp;
    }

    public void setLastTimestamp(long time) {
        myLastTimestamp = time;
    }

    public String getSeasonId() {
        return mySeasonId;
    }

    public void setSeasonId(String seasonId) {
        mySeasonId = seasonId;
    }

    /** Keeps it on the device and tells the location manager's listeners, as "#home" may follow it. */
    public void apply() {
        myLocationManager.invalidate();
        myLocationManager.onChange.dispatch(new Event(Event.CHANGE));
    }

    public void readJson(JSONObject json) {
        // A null json reads as an empty one, so every field resets: numbers to NaN (optDouble on a
        // missing key), timestamps to 0, strings to null.
        JSONObject j = json != null ? json : new JSONObject();
        myLatitude = j.optDouble("lat");
        myLongitude = j.optDouble("lon");
        myAltitude = j.optDouble("altitude");
        // Narrowed to float, and NaN stays NaN.
        myAccuracy = (float) j.optDouble("accuracy");
        // isNull is true both for a missing key and for a JSON null.
        myLocationId = j.isNull("locationId") ? null : j.optString("locationId");
        myFirstTimestamp = j.optLong("firstTimestamp");
        myLastTimestamp = j.optLong("lastTimestamp");
        mySeasonId = j.isNull("seasonId") ? null : j.optString("seasonId");
    }

    public void writeJson(JSONObject json) throws JSONException {
        // JSONObject.put rejects NaN, so putNumber leaves those keys out instead.
        putNumber(json, "lat", myLatitude);
        putNumber(json, "lon", myLongitude);
        putNumber(json, "altitude", myAltitude);
        putNumber(json, "accuracy", myAccuracy);
        // putOpt writes nothing for null, so a null id is absent from the JSON.
        json.putOpt("locationId", myLocationId);
        // Timestamps are always written, 0 included.
        json.put("firstTimestamp", myFirstTimestamp);
        json.put("lastTimestamp", myLastTimestamp);
        json.putOpt("seasonId", mySeasonId);
    }

    private static void putNumber(JSONObject json, String key, double value) throws JSONException {
        if (!Double.isNaN(value)) json.put(key, value);
    }
}
