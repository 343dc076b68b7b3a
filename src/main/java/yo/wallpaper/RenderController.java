/*
 * Keeps the stage's play flag equal to the state being enabled and the controller not paused.
 * State changes and setPaused both recompute the flag and post it to the wallpaper's thread
 * controller. dispose removes the state listener that the constructor added.
 */
package yo.wallpaper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.host.core.StateStore;
import yo.wallpaper.scene.StageHolder;

/**
 * Plays the wallpaper's stage while its state is enabled and the controller is not paused; the
 * stage takes it on the wallpaper thread.
 */
class RenderController {
    private final WallpaperController controller;
    private boolean paused;
    private final EventListener<Event> stateListener = event -> update();

    RenderController(WallpaperController controller) {
        this.controller = controller;
        controller.getState().onChange.add(stateListener);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        update();
    }

    private void update() {
        StateStore state = controller.getState();
        // Computed on the calling thread and captured, so the posted task applies the value from
        // when update ran.
        boolean play = state.isEnabled() && !paused;
        Wallpaper.WallpaperEngine wallpaper = controller.getWallpaper();
        wallpaper.getThreadController().post(() -> {
            StageHolder holder = wallpaper.getStageHolder();
            // Before the stage holder exists the posted task does nothing; a later state change or
            // setPaused call posts again.
            if (holder != null) {
                holder.stageHost.stage.getModel().setPlay(play);
            }
        });
    }

    public void dispose() {
        controller.getState().onChange.remove(stateListener);
    }
}
