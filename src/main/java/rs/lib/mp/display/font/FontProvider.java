package rs.lib.mp.display.font;

import rs.lib.mp.event.Signal;

/**
 * Gives glyphs of font styles to text; getOnChange() fires when glyphs made before are gone.
 */
public abstract class FontProvider {
    private final Signal<Object> onChange = new Signal<>();

    /**
     * When it fires, glyphs obtained earlier must be requested again.
     */
    public Signal<Object> getOnChange() {
        return onChange;
    }

    public abstract void dispose();
}
