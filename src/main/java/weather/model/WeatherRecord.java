/*
 * Mutable state of one weather fetch: provider, validity, expiry, timestamp and error. reset
 * returns all five fields to null, false or 0.
 */
package weather.model;

import rs.lib.mp.RsError;

public final class WeatherRecord {
    public String providerId;
    public boolean isValid;
    public boolean isExpired;
    public long timestamp;
    public RsError error;

    public final void reset() {
        this.providerId = null;
        this.isValid = false;
        this.isExpired = false;
        this.timestamp = 0;
        this.error = null;
    }

    /**
     * Shallow copy: the new record shares the same error object.
     */
    @Override
    public final Object clone() {
        WeatherRecord copy = new WeatherRecord();
        copy.providerId = this.providerId;
        copy.isValid = this.isValid;
        copy.isExpired = this.isExpired;
        copy.timestamp = this.timestamp;
        copy.error = this.error;
        return copy;
    }
}
