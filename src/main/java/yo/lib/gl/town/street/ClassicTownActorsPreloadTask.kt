/*
 * Loads the shared actor assets for the street as two child tasks of one composite task: a sprite
 * tree read from the "landscape/share/actors" folder, and a collection of armature factories for
 * four people categories, a cat and a dog. The child tasks are created in doInit, so spriteTree
 * and armatureFactoryCollection can only be read after it has run. When the whole composite
 * finishes successfully, doFinish joins the two results by attaching the sprite tree to the
 * armature collection.
 */
package yo.lib.gl.town.street

import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.sprite.GlSpriteTreeLoadTask
import rs.lib.gl.sprite.SpriteTree
import rs.lib.gl.sprite.SpriteTreeLoadTask
import rs.lib.mp.ErrorReporter
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.TaskEvent

import yo.lib.gl.stage.YoStage

class ClassicTownActorsPreloadTask(private val myYoStage: YoStage):CompositeTask() {
    private lateinit var mySpriteTreeLoadTask: SpriteTreeLoadTask
    private lateinit var myArmatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask
    val armatureFactoryCollection: ArmatureFactoryCollection
        get() = myArmatureFactoryCollectionLoadTask.result
    val spriteTree: SpriteTree
        get() = mySpriteTreeLoadTask.spriteTree

    override fun doInit() {
        val spriteTreeLoadTask = GlSpriteTreeLoadTask(myYoStage.renderer, "landscape/share/actors", true)
        add(spriteTreeLoadTask)
        mySpriteTreeLoadTask = spriteTreeLoadTask
        val model = myYoStage.model
        val armatureTask = ArmatureFactoryCollectionLoadTask(model.clipDir + "/stage/man")
        val manScale = 0.37333333f
        val categories = arrayOf("gentleman", "woman", "boy", "girl")
        // The four people categories and the dog share the manScale factor; only the cat gets its
        // own scale.
        armatureTask.addFactories(categories, manScale)
        val cat = model.clipDir + "/stage/animals/cat"
        armatureTask.addFactories(arrayOf(cat), 0.53333336f)
        val dog = model.clipDir + "/stage/animals/dog"
        armatureTask.addFactories(arrayOf(dog), manScale)
        add(armatureTask)
        armatureTask.onFinishCallback = object: LoadTask.FinishCallback {
            // check if collection wasn't loaded
            override fun onFinish(e: TaskEvent) {
                val armatureFactoryCollectionLoadTask = e.task as ArmatureFactoryCollectionLoadTask
                // A null result on a task that wasn't cancelled counts as a failed load and is
                // only reported; in every other case the armature task is removed from this
                // composite's children.
                if (!armatureFactoryCollectionLoadTask.isCancelled && armatureFactoryCollectionLoadTask.result == null) {
                    ErrorReporter.report(IllegalStateException("Americana actors load failed"))
                } else {
                    removeChild(myArmatureFactoryCollectionLoadTask)
                }
            }

        }
        myArmatureFactoryCollectionLoadTask = armatureTask
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Failed or cancelled runs stop here, so the sprite tree is touched only after a
        // successful load.
        if (!isSuccess) return
        val spriteTree = mySpriteTreeLoadTask.spriteTree
        val texture = spriteTree.texture
        texture.filtering = 1
        armatureFactoryCollection.attachSpriteTree(spriteTree)
    }


}
