package yo.lib.gl.stage.model

/** What changed in a YoStageModel: all of it, the light, the weather, or whether photo landscapes animate. */
class YoStageModelDelta {
    @JvmField
    var all = false

    @JvmField
    var light = false

    @JvmField
    var weather = false

    @JvmField
    var animatePhotoLandscapes = false
}
