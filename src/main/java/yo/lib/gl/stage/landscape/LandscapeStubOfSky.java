/*
 * Draws a unit quad in one sky color that follows the stage model while the quad is on stage.
 * Adding it to a stage subscribes it to model changes and sets the color at once. Removal
 * unsubscribes it, so no updates arrive while it is off stage.
 */
package yo.lib.gl.stage.landscape;

import app.render.UnitQuad;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * Fills the sky with a single color taken from the stage model.
 */
public class LandscapeStubOfSky extends UnitQuad {
    private final LandscapeView myLandscapeView;
    private EventListener<Event> onStageModelChange = (event) -> {
        onStageModelChanged(event);
    };

    public LandscapeStubOfSky(LandscapeView landscapeView) {
        myLandscapeView = landscapeView;
    }

    private void onStageModelChanged(Event event) {
        updateColor();
    }

    private void updateColor(){
        YoStageModel model = myLandscapeView.getStageModel();
        // Under an overcast sky the air color is used; otherwise it is the sky gradient color at
        // ratio 255.
        int color = model.getWeather().sky.isOvercast() ? model.air.airColor : myLandscapeView.getSkyModel().findGradientColorForRatio(255);
        setColor(color);
    }

    @Override
    protected void doStageAdded() {
        myLandscapeView.getStageModel().onChange.add(onStageModelChange);
        updateColor();
    }

    @Override
    protected void doStageRemoved() {
        myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
    }
}
