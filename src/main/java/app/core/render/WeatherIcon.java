package app.core.render;

import app.core.model.data.weather.conditions.WeatherConditions;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import weather.model.WeatherSnapshot;

/**
 * A weather icon. Its library item holds one frame for each sky, named "clear", "partlyCloudy",
 * "mostlyCloudy", "overcast", "rain", "snow", "hail" and "thunder"; the icon shows the one that
 * fits the weather, thunder first, then precipitation, then clouds, and none when the sky is not
 * known.
 */
public class WeatherIcon extends Container {
    private final Container myFrames;

    public WeatherIcon(DisplayObject item) {
        // The item must be a Container of the named frames, or this cast throws.
        myFrames = (Container) item;
        addChild(item);
        // With no weather, no frame is named null, so every frame starts hidden.
        selectWeather(null);
    }

    public void selectWeather(WeatherSnapshot weather) {
        String frame = null;
        if (weather != null) {
            WeatherConditions c = weather.conditions;
            String mode = c.precipitation.mode;
            // A precipitation mode other than "no" is itself the frame name.
            if (c.thunder.getValue()) frame = "thunder";
            else if (mode != null && !mode.equals("no")) frame = mode;
            else frame = c.clouds.getValue();
        }
        for (DisplayObject child : myFrames.getChildren()) {
            // A null frame matches no child, so an unknown sky hides all of them.
            child.setVisible(child.name.equals(frame));
        }
    }
}
