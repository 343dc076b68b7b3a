package app.core.render.font;

import app.render.TextureSprite;
import app.texture.font.FontManager;
import app.texture.font.Glyph;
import app.texture.font.GlyphCache;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.font.FontStyle;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localizer;

/**
 * One line of text in a font style, drawn as glyph sprites from the font atlas of its stage's
 * renderer (or as one sprite of the whole text when Localizer.renderWholeText is set). The glyphs
 * are built while it is on a stage; its size is known from then on. Colour and alpha apply to all
 * the glyphs.
 */
public class TextLabel extends Container {
    private final FontStyle fontStyle;
    private String text;
    private float width;
    private float height;
    private FontManager fontManager;

    /**
     * Kept in a field so that the same listener instance can be removed in doStageRemoved.
     */
    private final EventListener<Object> onFontChange = e -> rebuild();

    public TextLabel(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        // This is a null-safe equality check, so setting the same text again skips the rebuild.
        if (value == null ? text == null : value.equals(text)) {
            return;
        }
        text = value;
        rebuild();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        Stage stage = getStage();
        // The renderer may have no font provider; the label then stays empty with size 0 until it
        // is added to a stage again.
        fontManager = (FontManager) stage.getRenderer().getFontProvider();
        if (fontManager != null) {
            fontManager.getOnChange().add(onFontChange);
        }
        // Glyphs need the stage's atlas, so text set before the label was attached is built here.
        rebuild();
    }

    @Override
    protected void doStageRemoved() {
        if (fontManager != null) {
            fontManager.getOnChange().remove(onFontChange);
            fontManager = null;
        }
        super.doStageRemoved();
    }

    /**
     * Each glyph is placed at the pen position less its offset, the pen moving by the glyph's
     * advance; the line is as high as the font's line.
     */
    private void rebuild() {
        removeChildren();
        width = 0;
        height = 0;
        // Off stage there are no sprites and the size is 0.
        if (fontManager == null || fontStyle == null) {
            return;
        }
        GlyphCache cache = fontManager.getGlyphCache(fontStyle);
        // Blank text still takes the line height, but its width stays 0.
        height = cache.getLineHeight();
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        if (Localizer.renderWholeText) {
            addGlyph(cache.getTextCache().getTextGlyph(text), 0);
            return;
        }
        float penX = 0;
        // The loop steps by code point, so a surrogate pair gives one glyph rather than two
        // halves.
        for (int i = 0; i < text.length(); ) {
            int codepoint = text.codePointAt(i);
            i += Character.charCount(codepoint);
            Glyph g = cache.getGlyph(codepoint);
            // Whitespace moves the pen but adds no sprite.
            if (!Character.isWhitespace(codepoint)) {
                addGlyph(g, penX);
            }
            penX += g.advance;
        }
        // The pen's end wins over the maximum kept by addGlyph, so trailing spaces count toward
        // the width.
        width = penX;
    }

    private void addGlyph(Glyph g, float penX) {
        TextureSprite sprite = new TextureSprite(g.texture, true);
        sprite.setX(penX - g.offsetX);
        sprite.setY(-g.offsetY);
        addChild(sprite);
        // In whole-text mode this is the only place the width is set: the text glyph's advance.
        if (width < penX + g.advance) {
            width = penX + g.advance;
        }
    }
}
