/*
 * Produces a wind-like value that wanders around a base value, moved by the ticks of a Timer. The
 * value travels in segments: each starts from a value and a wall-clock time and picks a random
 * target between base minus loRadius and base plus hiRadius. On each tick the distance covered is
 * the interpolation functor evaluated at the seconds elapsed, so the motion accelerates instead of
 * stepping evenly. Reaching or passing the target snaps to it and begins the next segment from
 * there. Changing base, radii or fps, or stopping play, invalidates the segment so the next tick
 * restarts from the base value.
 */
package yo.lib.gl.stage.util;

import java.util.Date;

import app.core.Log;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Timer;

/**
 * Generates next intermediate value between two predefined values in such a way that the trajectory is physically consistent (like real wind), i.e. it moves with non-zero acceleration.
 */
public class DynamicWindSpeedGenerator {
    private EventListener interpolationTick = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Debug mode ignores base and radii and sweeps the value in fixed steps.
            if (myIsDebug) {
                debugInterpolationTick();
                return;
            }
            // A NaN last value marks an invalidated segment. This tick only starts a new segment
            // from the base value, without moving the value or dispatching.
            if (Float.isNaN(myLastValue)) {
                startInterpolation(myBaseValue);
            } else if (myLastTime != null) {
                // Elapsed time comes from the wall clock since the segment began, so the path does
                // not depend on the tick rate. With the default functor (v 1, a 5), going from 5
                // toward 7: at 0.5 s ds is 0.5 + 0.625 = 1.125, giving 6.125. At 0.8 s ds is 2.4,
                // past the gap of 2, so the value becomes 7 and a new segment starts.
                float dt = (float)(new Date().getTime() - myLastTime.getTime()) / 1000;
                float ds = myInterpolationFunctor.f(dt);
                // The functor yields a distance, so its sign is set to follow the direction of the
                // target.
                if (myNextValue - myLastValue < 0) {
                    ds = -ds;
                }
                myValue = myLastValue + ds;
                if (Math.abs(ds) > Math.abs(myNextValue - myLastValue)) {
                    myValue = myNextValue;
                    dispatchValueChange();
                    startInterpolation(myValue);
                    return;
                }
                dispatchValueChange();
            } else {
                // startInterpolation always sets the time together with a non-NaN last value.
                throw new RuntimeException("myLastTime is null, myLastValue=" + myLastValue);
            }
        }
    };
    private boolean myIsDebug = false;
    /**
     * Step of the debug sweep; its sign flips when the next step would take the magnitude over 10.
     */
    private float myDebugDv = 0.05f;
    private float myBaseValue = 0;
    private float myHiRadius = 0;
    private float myLoRadius = 0;
    private float myValue = 0;
    /**
     * NaN until the first segment starts, and again after every invalidation.
     */
    private float myLastValue = Float.NaN;
    private float myNextValue;
    private Date myLastTime = null;

    private boolean myIsPlay = false;
    private float myFps = 25;
    private Timer myTimer;
    public Signal onChange = new Signal();
    private InterpolationFunctor myInterpolationFunctor = new SimpleInterpolationFunctor(1, 5);

    public DynamicWindSpeedGenerator() {
        setRadius(2);
        // 40 ms matches the default 25 fps; setFps recomputes the delay as 1000 / fps scaled by
        // Log.timeScale, clamped at 0.
        myTimer = new Timer((long)(Log.timeScale * 40));
        myTimer.getOnTick().add(interpolationTick);
    }

    private void debugInterpolationTick() {
        if (Math.abs(myValue + myDebugDv) > 10) {
            myDebugDv = -myDebugDv;
        }
        myValue += myDebugDv;
        dispatchValueChange();
    }

    private void dispatchValueChange() {
        onChange.dispatch(null);
    }

    private float getMax() {
        return myBaseValue + myHiRadius;
    }

    private float getMin() {
        return myBaseValue - myLoRadius;
    }

    private void invalidateInterpolation() {
        myLastValue = Float.NaN;
    }

    private void startInterpolation(float forValue) {
        myLastValue = forValue;
        myLastTime = new Date();
        // Uniform random target in [min, max); with base 5 and both radii 2 it lies between 3 and
        // 7.
        myNextValue = (float)(getMin() + Math.random() * (getMax() - getMin()));
    }

    private void validateDelay() {
        long delay = (long)Math.max(0, 1000 / myFps * Log.timeScale);
        myTimer.setDelay(delay);
    }

    private void validateTimer() {
        boolean isPlay = myIsPlay;
        if (myTimer.isRunning() == isPlay) {
            // validated
            return;
        }
        if (isPlay) {
            myTimer.start();
        } else {
            myTimer.stop();
        }
        // Stopping invalidates the segment so a later start does not resume it with a stale start
        // time and a large elapsed time.
        if (!isPlay) {
            invalidateInterpolation();
        }
    }

    /**
     * Only detaches the tick and stops the timer; onChange listeners stay registered.
     */
    public void dispose() {
        myTimer.getOnTick().remove(interpolationTick);
        myTimer.stop();
    }

    public float getBaseValue() {
        return myBaseValue;
    }

    public float getValue() {
        return myValue;
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setBaseValue(float v) {
        if (Float.isNaN(v)) {
            Log.error("v is NaN");
            return;
        }
        if (myBaseValue == v) {
            return;
        }
        myBaseValue = v;
        // The value jumps to the new base at once, without an onChange dispatch.
        myValue = myBaseValue;
        invalidateInterpolation();
    }

    public void setFps(float fps) {
        if (myFps == fps) {
            return;
        }
        myFps = fps;
        validateDelay();
        invalidateInterpolation();
    }

    public void setHiRadius(float value) {
        if (myHiRadius == value) {
            return;
        }
        myHiRadius = value;
        invalidateInterpolation();
    }

    /**
     * Does not invalidate: the current segment continues with the new functor from the next tick,
     * using the time already elapsed.
     */
    public void setInterpolationFunctor(InterpolationFunctor functor) {
        myInterpolationFunctor = functor;
    }

    public void setLoRadius(float value) {
        if (myLoRadius == value) {
            return;
        }
        myLoRadius = value;
        invalidateInterpolation();
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) {
            return;
        }
        myIsPlay = value;
        validateTimer();
    }

    /**
     * Sets both radii; the constructor uses this for a default spread of 2 each way.
     */
    public void setRadius(float value) {
        if (myHiRadius == value && myLoRadius == value) {
            return;
        }
        myHiRadius = value;
        myLoRadius = value;
        invalidateInterpolation();
    }

    public static class SimpleInterpolationFunctor extends InterpolationFunctor {
        public SimpleInterpolationFunctor(float v, float a) {
            super(v, a);
        }

        @Override
        public float f(float dt) {
            // Distance under constant acceleration: start speed v and acceleration a over dt
            // seconds.
            return v * dt + a * dt * dt / 2;
        }
    }

    public abstract static class InterpolationFunctor {
        public float v;
        public float a;

        public InterpolationFunctor(float v, float a) {
            this.v = v;
            this.a = a;
        }

        public abstract float f(float dt);
    }

}
