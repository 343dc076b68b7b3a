/*
 * Fixed values shared by the goods van code. Some are plain arrays, where the caller chooses an
 * index; others are WeightedRandomiser objects built by even(), where the randomiser does the
 * picking.
 */
package yo.lib.gl.town.train

import core.math.random.WeightedRandomiser
import rs.lib.mp.display.Point

// Where GoodsVan puts the loads on a van's trolley (vector units, the van's clip's coordinates),
// the colours of its paint and the kinds it picks from, each with the same chance.

val COAL_POINT = Point(30f, -72f)
val SAND_POINT = Point(30f, -72f)
val NTV_POINT = Point(12f, -38f)
val OPEN_CONTAINER_POINT = Point(20f, -38f)
val TANK_POINT = Point(16f, -38f)
val TANK_CENTER_POINT = Point(112f, -72f)
val BARRELS_POINT = Point(30f, -80f)
val FLAT_CAR_POINT = Point(12f, -40f)
val WOOD_POINT = Point(24f, -80f)
val FLAT_CAR_POLES_POINT = Point(14f, -76f)
val CONTAINER_POINT = Point(16f, -38f)

val COLORS_NTV = arrayOf(0x6B4A3A, 0x3A5A6B, 0x7A7A3A)
val COLORS_CONTAINER = arrayOf(0xA33B2C, 0x2C5AA3, 0x3C8C4A, 0xC08A2C)

/**
 * Unlike the two colour arrays above, these lists are randomisers rather than arrays.
 */
val COLORS_CHEM = even(0xE0E0E0, 0xF0C040, 0x4A90C0)
val COLORS_MILK = even(0xF4F4F4)
val COLORS_CHINESE_CONTAINER = even(0xB03030, 0x3050A0)
val COLORS_SUNRISE_CONTAINER = even(0xE07030)
val COLORS_COLOMBOS_CONTAINER = even(0x2F6FA8, 0x9A9A9A)
val COLORS_WHEAT_CONTAINER = even(0xD8B45A)
val COLORS_BANANAS_CONTAINER = even(0x3A7A3A, 0xE0C030)

val ICONS_CHEM = even<String?>("flammable", "toxic", "corrosive")

/**
 * Six van kinds, each weighted 1 like the others, which gives each one chance in six.
 */
val vanTypeRandomiser = even<String?>("openContainer", "tank", "wood", "barrels", "ntv", "container")
val containerDesignRandomiser = even<String?>("plain", "horizon", "chinese", "sunrise", "colombos", "wheat", "bananas", "green")
/**
 * Eleven tank designs, each at weight 1.
 */
val tankDesignRandomiser = even<String?>("milk", "chem", "sulfuric", "propane", "alcohol", "oink", "vegOil", "water", "oil", "well", "empty")

val openContainerTypes = arrayOf("coal", "sand", "empty")

/**
 * Pairs every value with weight 1f, in the order given.
 */
private inline fun <reified T> even(vararg values: T) = WeightedRandomiser(Array(values.size) { Pair(1f, values[it]) })
