package yo.lib.mp.model.location;

/**
 * What location info to ask the location server for: a location id, or a latitude and longitude
 * (the place nearest to them), with who asks and why.
 */
public class LocationInfoRequest {
    private final String myLocationId;
    /**
     * NaN means no latitude and longitude were set; setLatLon is the only way to give them.
     */
    private float myLatitude = Float.NaN;
    private float myLongitude = Float.NaN;
    /** Asked by a background job rather than by the user. */
    public boolean background;
    public String clientItem;
    public String requester;

    public LocationInfoRequest(String locationId) {
        // The id is normalized once here; getLocationId returns the normalized form.
        myLocationId = LocationIds.normalize(locationId);
    }

    public String getLocationId() {
        return myLocationId;
    }

    public void setLatLon(float latitude, float longitude) {
        myLatitude = latitude;
        myLongitude = longitude;
    }

    public float getLatitude() {
        return myLatitude;
    }

    public float getLongitude() {
        return myLongitude;
    }

    @Override
    public String toString() {
        return "LocationInfoRequest(id=" + myLocationId + ", lat=" + myLatitude + ", lon=" + myLongitude
                + ", requester=" + requester + ", background=" + background + ", clientItem=" + clientItem + ")";
    }
}
