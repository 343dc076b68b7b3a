/*
 * Picks one weather interval from a list by rank: thunder ranks 3, rain or hail 2, and anything
 * else 1. Among equal ranks, a higher precipitation rate can win.
 */
package weather.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class WeatherIntervalPicker {
    public static final WeatherIntervalPicker instance = new WeatherIntervalPicker();

    private WeatherIntervalPicker() {
    }

    /**
     * Only hail and rain give 2; snow, no, null and any other mode give 1.
     */
    public static final int getPrecipitationLevel(String type) {
        if ("hail".equals(type) || "rain".equals(type)) {
            return 2;
        }
        return 1;
    }

    private final int getConditionPriority(WeatherSnapshot value) {
        if (!value.conditions.thunder.getValue()) {
            return getPrecipitationLevel(value.conditions.precipitation.mode);
        }
        return 3;
    }

    /**
     * Scans in list order and replaces the current pick with a later interval that has a higher
     * rank. It also replaces the pick on an equal rank when the pick has rain, snow or hail and
     * ValueComparator.compare of the pick's rate against the candidate's is negative; any other
     * tie keeps the earlier interval. For example, rain at rate 1, then thunder, then hail at rate
     * 5 picks thunder, while rain 1 then rain 3 picks rain 3. An empty list throws
     * IllegalStateException.
     */
    public static final WeatherInterval pickBestInterval(List<WeatherInterval> intervals) {
        Intrinsics.checkNotNullParameter(intervals, "intervals");
        if (!intervals.isEmpty()) {
            if (intervals.size() == 1) {
                return intervals.get(0);
            }
            WeatherInterval result = null;
            for (WeatherInterval interval : intervals) {
                if (result == null) {
                    result = interval;
                } else {
                    WeatherIntervalPicker picker = instance;
                    int bestPriority = picker.getConditionPriority(result.getWeather());
                    int priority = picker.getConditionPriority(interval.getWeather());
                    boolean hasPrecipitation = result.getWeather().conditions.precipitation.isRain() || result.getWeather().conditions.precipitation.isSnow() || result.getWeather().conditions.precipitation.isHail();
                    // On equal priority, prefer the interval with the higher precipitation rate
                    if (priority == bestPriority && hasPrecipitation && ValueComparator.compare(result.getWeather().conditions.precipitation.rate, interval.getWeather().conditions.precipitation.rate) < 0) {
                        result = interval;
                    }
                    if (priority > bestPriority) {
                        result = interval;
                    }
                }
            }
            Intrinsics.checkNotNull(result);
            return result;
        }
        throw new IllegalStateException("List empty");
    }
}
