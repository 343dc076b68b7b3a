package rs.lib.gl.shape

import app.render.UnitQuad

/**
 * A rectangle filled with one colour.
 */
class ColorRect : UnitQuad()
