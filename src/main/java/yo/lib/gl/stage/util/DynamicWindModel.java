/*
 * Drives a DynamicWindSpeedGenerator from the weather of a YoStageModel and re-dispatches each
 * generator change through onChange without a payload. When a stage model is attached, update()
 * derives the generator's base value, spread and acceleration from the current and forecast wind
 * speeds. It runs again whenever the model's change delta marks all or weather. Callers read the
 * animated speed with getSpeed and switch the animation with setPlay. dispose releases the
 * generator and the stage model subscription.
 */
package yo.lib.gl.stage.util;

import app.core.Log;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Model that simulates real-time wind gusts.
 */
public class DynamicWindModel {
    public Signal onChange = new Signal();
    private EventListener onWindGeneratorChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            onChange.dispatch(null);
        }
    };
    private DynamicWindSpeedGenerator myGenerator;
    private YoStageModel myStageModel;
    private EventListener onStageModelChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            DeltaEvent e = (DeltaEvent)event;
            if (myStageModel == null) {
                return;
            }
            // Deltas that touch neither all nor weather leave the generator as it is.
            YoStageModelDelta delta = (YoStageModelDelta)e.delta;
            if (delta.all || delta.weather) {
                update();
            }
        }
    };

    public DynamicWindModel() {
        myGenerator = new DynamicWindSpeedGenerator();
        // Five updates per second, which at a time scale of 1 gives a 200 ms timer delay.
        myGenerator.setFps(5);
        myGenerator.onChange.add(onWindGeneratorChange);
    }

    private void update() {
        if (myStageModel == null) {
            return;
        }

        // A NaN wind speed, from either source, counts as calm (0).
        float speed = myStageModel.getWindSpeed2d();
        if (Float.isNaN(speed)) {
            speed = 0;
        }
        float forecastSpeed = myStageModel.momentModel.weather.wind.speed.getValue();
        if (Float.isNaN(forecastSpeed)) {
            forecastSpeed = 0;
        }

        // Spread around the base is 20% of the current speed, or the gap between the two speeds
        // when the forecast is stronger. Speed 5 with forecast 8 gives 3; speed 10 with forecast 4
        // gives 2.
        float radius = Math.abs(speed) * 0.2f;

        if (Math.abs(forecastSpeed) > Math.abs(speed)) {
            radius = Math.abs(forecastSpeed) - Math.abs(speed);
        }

        // Start velocity is zero and acceleration equals the current speed, so each gust segment
        // covers |speed|·dt²/2; at speed 4 the value has moved 0.5 after half a second.
        float k = 1.0f;
        float a = k * Math.abs(speed);
        float v_max = 0f * a;

        DynamicWindSpeedGenerator.InterpolationFunctor functor = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(v_max, a);

        myGenerator.setRadius(radius);
        myGenerator.setInterpolationFunctor(functor);
        // Base value goes last: a changed base snaps the generator's value to it and restarts the
        // interpolation.
        myGenerator.setBaseValue(speed);
    }

    /**
     * A second call only logs a warning. After dispose the generator is null, so getPlay, getSpeed
     * and setPlay must not be called afterwards.
     */
    public void dispose() {
        if (myGenerator == null) {
            Log.warn("DynamicWindModel.dispose(), myGenerator instanceof null, skipped");
            return;
        }
        myGenerator.onChange.remove(onWindGeneratorChange);
        myGenerator.dispose();
        myGenerator = null;
        if (myStageModel == null) {
            return;
        }
        myStageModel.onChange.remove(this.onStageModelChange);
        myStageModel = null;
    }

    public boolean getPlay() {
        return myGenerator.isPlay();
    }

    public float getSpeed() {
        return myGenerator.getValue();
    }

    public void setPlay(boolean value) {
        myGenerator.setPlay(value);
    }

    /**
     * A model is accepted only when none is set; to switch models, pass null first and then the
     * new one. Attaching subscribes to its changes and runs update at once so the generator
     * reflects the current weather.
     */
    public void setStageModel(YoStageModel value) {
        if ((myStageModel != null && value != null)) {
            Log.warn("DynamicWindModel, stageModel is already set");
            return;
        }
        if (myStageModel == value) {
            return;
        }
        if (myStageModel != null) {
            myStageModel.onChange.remove(onStageModelChange);
        }
        myStageModel = value;
        if (myStageModel != null) {
            myStageModel.onChange.add(onStageModelChange);
        }
        if (myStageModel == null) {
            return;
        }
        update();
    }

}
