/*
 * An actor tied to a LandscapeView whose play state and ticker follow the view's stage model only
 * while the actor is on stage. When it is added to the stage it copies the model's play state,
 * subscribes to play changes and takes the model's ticker. When it is removed it stops playing,
 * unsubscribes and clears the ticker. The other methods read the scale, model and weather through
 * the view.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import weather.model.WeatherSnapshot;
import yo.lib.gl.stage.model.YoStageModel;

public class LandscapeActor extends Actor {
    public LandscapeView landscapeView;
    private boolean myIsInsideStageAdded;
    private final EventListener<Event> onStagePlayChange;

    public LandscapeActor(LandscapeView landscapeView, DisplayObject parent) {
        super(parent);

        this.onStagePlayChange = new EventListener<Event>() {
            public void onEvent(Event event) {
                // Play changes that arrive after the actor is disposed are ignored.
                if (!LandscapeActor.this.isDisposed()) {
                    LandscapeActor.this.handleStagePlayChange();
                }
            }
        };

        this.landscapeView = landscapeView;
    }

    private final void handleStagePlayChange() {
        this.setPlay(this.landscapeView.getStageModel().isPlay());
    }

    protected void doStageAdded() {
        super.doStageAdded();
        this.setPlay(this.getStageModel().isPlay());
        YoStageModel stageModel = this.landscapeView.getStageModel();
        stageModel.onPlayChange.add(this.onStagePlayChange);
        this.setTicker(stageModel.ticker);
    }

    protected void doStageRemoved() {
        // Play is stopped before the listener and ticker are released, and the superclass hook
        // runs last, mirroring the order in doStageAdded.
        this.setPlay(false);
        this.landscapeView.getStageModel().onPlayChange.remove(this.onStagePlayChange);
        this.setTicker(null);
        super.doStageRemoved();
    }

    public final float getLandscapeVectorScale() {
        return this.landscapeView.getVectorScale();
    }

    public final YoStageModel getStageModel() {
        return this.landscapeView.getStageModel();
    }

    public WeatherSnapshot getWeather() {
        return this.landscapeView.getStageModel().getWeather();
    }
}
