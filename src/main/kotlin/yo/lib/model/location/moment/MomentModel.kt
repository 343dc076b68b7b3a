package yo.lib.model.location.moment

import rs.lib.mp.time.Moment

/**
 * The moment a stage shows and the forecast its days are read from.
 */
class MomentModel {
    @JvmField
    val moment = Moment()

    @JvmField
    val day = MomentDay()
}
