package yo.app;

import rs.lib.mp.display.Stage;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.time.Moment;
import yo.host.Host;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;

/**
 * The launcher stage's controls over the landscape: the home location's forecast panel along the
 * bottom of the stage and its time bar above it, added once the icons are loaded. They show while
 * the location's forecast is known. Both show the
 * stage model's moment: a tapped day or a moved cursor sets it, and the panel's day follows it.
 */
public class StageUi {
    private final AppRenderer renderer;
    private final MomentModel momentModel;
    private ForecastPanel panel;
    private TimeBar timeBar;
    private Location location;

    public StageUi(AppRenderer renderer, MomentModel momentModel) {
        this.renderer = renderer;
        this.momentModel = momentModel;
    }

    public ForecastPanel getPanel() {
        return panel;
    }

    public TimeBar getTimeBar() {
        return timeBar;
    }

    /** Loads the icons, then adds the controls to the renderer's stage. */
    public void start() {
        LoadTask task = res.gl.icons.IconResources.createLoadTask(renderer);
        task.onFinishSignal.add(e -> {
            // If the icons fail to load, no controls are made and layout() stays a no-op.
            if (task.isSuccess()) create();
        });
        task.start();
    }

    private void create() {
        location = new Location(Host.geti().getModel().getLocationManager(), "main");
        location.setId(LocationManager.HOME);
        panel = new ForecastPanel(location);
        // Both controls stay hidden until the location's weather is known.
        panel.setVisible(false);
        timeBar = new TimeBar(momentModel, location);
        timeBar.setVisible(false);
        panel.setTimeBar(timeBar);
        location.changeEvent.add(e -> {
            panel.setVisible(location.getWeather() != null);
            timeBar.setVisible(location.getWeather() != null);
        });
        Moment stageMoment = momentModel.moment;
        Moment panelMoment = panel.getMoment();
        // The panel starts from the stage's moment. The two listeners below then keep the two
        // moments in step both ways.
        panelMoment.assign(stageMoment);
        panelMoment.changeEvent.add(e -> {
            // A day tapped or a cursor moved on the controls becomes the stage's moment.
            stageMoment.assign(panelMoment);
            stageMoment.commit();
        });
        stageMoment.changeEvent.add(e -> {
            // A change to the stage's moment moves the panel's day.
            panelMoment.assign(stageMoment);
            panelMoment.commit();
        });
        Stage stage = renderer.rootContainer;
        // The time bar is added first, so the panel is drawn over it.
        stage.addChild(timeBar);
        stage.addChild(panel);
        // Lays out at once, since onSurfaceChanged may have come before the controls existed.
        layout();
    }

    /** The location stops following the host; the controls go with the stage. */
    public void dispose() {
        if (location != null) location.dispose();
    }

    /** Spans the controls across the stage, the panel at its bottom. */
    public void layout() {
        if (panel == null) return;
        Stage stage = renderer.rootContainer;
        panel.setWidth(stage.getWidth());
        // This reads the panel's height, so the panel must be sized before the time bar is placed.
        panel.setY(stage.getHeight() - panel.getHeight());
        timeBar.setWidth(stage.getWidth());
        // The time bar sits right above the panel, one time-bar height up from the panel's top.
        timeBar.setY(panel.getY() - panel.getTimeBarHeight());
    }
}
