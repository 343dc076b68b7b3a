/*
 * Holds one landscape's depth settings: near and far distances in meters, horizon distance,
 * horizon start depth and horizon graph X shift. A new instance starts with the class defaults,
 * and readJson replaces every field from a JSON object, using the same defaults for keys that are
 * absent.
 */
package yo.lib.gl.stage.landscape;

import app.core.json.JsonUtil;

import org.json.JSONObject;

public class DepthInfo {
    private static float NEAR_METERS = 300;
    private static float FAR_METERS = 1500;
    private static float HORIZON_METERS;
    private static float HORIZON_START_DEPTH;
    private static float HORIZON_GRAPH_SHIFT_X;

    static {
        // Unlike the other defaults, the horizon distance defaults to NaN, so getHorizonMeters
        // returns NaN whenever the JSON omits "horizonMeters".
        HORIZON_METERS = Float.NaN;
        HORIZON_START_DEPTH = 0;
        HORIZON_GRAPH_SHIFT_X = 5000;

    }

    private float myNearMeters = NEAR_METERS;
    private float myFarMeters = FAR_METERS;
    private float myHorizonStartDepth = HORIZON_START_DEPTH;
    private float myHorizonMeters = HORIZON_METERS;
    private float myHorizonGraphShiftX = HORIZON_GRAPH_SHIFT_X;

    public float getFarMeters() {
        return this.myFarMeters;
    }

    public float getHorizonGraphShiftX() {
        return this.myHorizonGraphShiftX;
    }

    public float getHorizonMeters() {
        return this.myHorizonMeters;
    }

    public float getHorizonStartDepth() {
        return this.myHorizonStartDepth;
    }

    public float getNearMeters() {
        return this.myNearMeters;
    }

    /**
     * Every field is overwritten, so a key missing from this JSON returns to its default even if
     * an earlier call had set it. For example, {"nearMeters":200} gives near 200 and far 1500.
     */
    public void readJson(JSONObject json) {
        this.myNearMeters = JsonUtil.getFloat(json, "nearMeters", NEAR_METERS);
        this.myFarMeters = JsonUtil.getFloat(json, "farMeters", FAR_METERS);
        this.myHorizonMeters = JsonUtil.getFloat(json, "horizonMeters", HORIZON_METERS);
        this.myHorizonStartDepth = JsonUtil.getFloat(json, "horizonStartDepth", HORIZON_START_DEPTH);
        this.myHorizonGraphShiftX = JsonUtil.getFloat(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X);

    }
}
