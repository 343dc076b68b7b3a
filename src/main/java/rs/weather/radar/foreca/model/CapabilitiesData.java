package rs.weather.radar.foreca.model;

import java.util.List;

/**
 * The radar server's capabilities (read with Gson): the image source and the frames it has, each
 * with its id, its time (UTC milliseconds) and whether it is the live one.
 */
public class CapabilitiesData {
    /**
     * The field names match the JSON keys, since Gson fills fields by their names.
     */
    public String source;
    public List<Frame> frames;

    public static class Frame {
        public String id;
        public long time;
        public boolean live;
    }
}
