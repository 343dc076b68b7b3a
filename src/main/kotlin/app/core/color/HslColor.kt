package app.core.color

/**
 * A colour given as hue, saturation and lightness; the forecast panel keeps one for tinting its
 * temperatures.
 */
class HslColor
