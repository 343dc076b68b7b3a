package yo.lib.gl.ui.timeBar;

/**
 * A temperature label of the time bar: the temperature and the x its label is centred on.
 */
public class TemperatureItem {
    public float temperature;
    /**
     * The centre of the label, not its left edge.
     */
    public float x;

    public TemperatureItem(float temperature, float x) {
        this.temperature = temperature;
        this.x = x;
    }
}
