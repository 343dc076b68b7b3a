package yo.lib.gl.stage.sky.lightening

import app.render.TextureSprite
import rs.lib.mp.display.Container

/** A lightning bolt: a clip whose child "body" is the bolt. */
class Lightening(clip: Container) : Container() {
    /**
     * The clip must have a TextureSprite child named "body", or construction fails on this cast.
     */
    private val body = clip.getChildByName("body") as TextureSprite

    init {
        addChild(clip)
    }

    fun getBody(): TextureSprite = body
}
