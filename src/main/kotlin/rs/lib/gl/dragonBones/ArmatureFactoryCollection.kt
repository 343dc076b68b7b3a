package rs.lib.gl.dragonBones

import dragonBones.Armature
import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.display.Container

/**
 * Armature factories by name (the last part of the folder each was loaded from). A factory's
 * skeleton names the sprite-tree objects its slots show; it builds armatures once the sprite tree
 * that holds those objects is attached.
 */
class ArmatureFactoryCollection {
    private val factories = LinkedHashMap<String, ArmatureFactory>()
    private var spriteTree: SpriteTree? = null

    /**
     * A live view of the keys, in the order in which the factories were first added.
     */
    val names: Set<String>
        get() = factories.keys

    fun add(factory: ArmatureFactory) {
        // A factory with the same name replaces the earlier one but keeps its place in the order.
        factories[factory.name] = factory
    }

    fun attachSpriteTree(spriteTree: SpriteTree) {
        this.spriteTree = spriteTree
    }

    /** A new armature of the named factory, its display scaled by the factory's scale. */
    fun buildArmature(name: String): Armature {
        val factory = factories[name] ?: throw IllegalArgumentException("No armature factory, name=$name")
        // attachSpriteTree must come before any build.
        val tree = spriteTree ?: throw IllegalStateException("No sprite tree attached")
        val display = Container()
        display.name = name
        // Slots the tree has no object for are left out; the others keep the slot order.
        for (slot in factory.slots) tree.buildDob(slot)?.let { display.addChild(it) }
        display.scaleX = factory.scale
        display.scaleY = factory.scale
        return Armature(display)
    }
}

/** A skeleton: its name, the sprite-tree objects of its slots, and the scale of its armatures. */
class ArmatureFactory(val name: String, val slots: List<String>, val scale: Float)
