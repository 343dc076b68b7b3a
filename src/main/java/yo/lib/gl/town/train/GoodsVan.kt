/*
 * Builds the cargo artwork of a goods wagon on a train: randomise() resolves a van type and calls
 * one builder, which adds sprites from the sprite tree to the van's display containers and tints
 * them. Each setting (type, design, colour, texture, load) is taken from the van's own field
 * first, then from an optional Template, then from a random or fixed fallback, with -1 and null
 * meaning unset. Template.randomise() fills in a template's missing settings ahead of time, so the
 * template carries a fully chosen look. Most builders first tint the trolley top, so the van's
 * container must already hold a "trolley" child with a "top" child.
 */
package yo.lib.gl.town.train

import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Container as DisplayObjectContainer
import rs.lib.util.RandomUtil
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * The van's attach point is set once here as 257.2 scaled by landscapeVectorScale, so it follows
 * the landscape's vector scale like the scaled cargo positions below.
 */
class GoodsVan(train: Train, val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject): Van(train, landscapeView, dob) {
    /**
     * -1 means no colour is set, so the template's colour or a random one is used instead.
     */
    var primaryColor: Int = -1
    var textureName: String? = null
    var template: Template? = null
    /**
     * "random" means the type is taken from the template. randomise() writes the resolved type
     * back here.
     */
    var type = "random"
    /**
     * Only the open-container builder reads this. "coal" and "sand" add a load sprite, and any
     * other value leaves the container empty.
     */
    var openContainerLoad: String? = null
    var design: String? = null

    init {
        attachX = landscapeVectorScale * 257.2f
    }

    /**
     * Inserted at index 0 of container rather than appended, so it is added ahead of the existing
     * children. Its position is used unscaled.
     */
    private fun randomiseCoal() {
        val sprite = spriteTree.buildDob("Coal") as DisplayObjectContainer
        sprite.x = COAL_POINT.x
        sprite.y = COAL_POINT.y
        container.addChildAt(sprite, 0)
        sprite.name = "coal"
        val ct = sprite.requestColorTransform()
        ColorTransformUtil.setColor(ct, 2236962)
    }

    /**
     * Same placement rule as the coal load: child index 0 of container, with an unscaled position.
     */
    private fun randomiseSand() {
        val sprite = spriteTree.buildDob("Sand") as DisplayObject
        sprite.x = SAND_POINT.x
        sprite.y = SAND_POINT.y
        container.addChildAt(sprite, 0)
        sprite.name = "sand"
        val ct = sprite.requestColorTransform()
        ColorTransformUtil.setColor(ct, 10914876)
    }

    /**
     * Casts would throw if container lacks a "trolley" child with a "top" child, so this needs the
     * van's base sprites to be built already. The open-container builder is the only one that
     * skips it.
     */
    private fun softBlackTrolleyTop() {
        val trolley: DisplayObjectContainer = container.getChildByName("trolley") as DisplayObjectContainer
        val top: DisplayObject = trolley.getChildByName("top") as DisplayObject
        val ct = top.requestColorTransform()
        ColorTransformUtil.setTint(ct, 89478485, 1f)
        top.applyColorTransform()
    }

    /**
     * Body and top share one resolved colour, and the label is drawn at half alpha. The horn is
     * added only for the "post" design.
     */
    private fun randomiseNtv() {
        softBlackTrolleyTop()
        val sprite = spriteTree.buildContainerDob("NtvVan") as DisplayObjectContainer
        sprite.x = NTV_POINT.x * landscapeVectorScale
        sprite.y = NTV_POINT.y * landscapeVectorScale
        container.addChild(sprite)
        sprite.name = "ntv"
        // Resolution order: own field, then template colour, then a random pick from COLORS_NTV.
        // So a template whose colour is still -1 also falls through to the random pick.
        var primaryColor = primaryColor
        if (primaryColor == -1) {
            val template = template
            if (template != null) {
                primaryColor = template.primaryColor
            }
        }
        if (primaryColor == -1) {
            primaryColor = (RandomUtil.randomItem(COLORS_NTV) as Number).toInt()
        }
        var design = design
        if (design == null) {
            val template = template
            if (template != null) {
                design = template.design
            }
        }
        val body = spriteTree.buildChildDob(sprite, "body") as DisplayObject
        val bodyCt = body.requestColorTransform()
        ColorTransformUtil.setTint(bodyCt, primaryColor, 1f)
        body.applyColorTransform()
        val top = spriteTree.buildChildDob(sprite, "top") as DisplayObject
        val topCt = top.requestColorTransform()
        ColorTransformUtil.setTint(topCt, primaryColor, 1f)
        top.applyColorTransform()
        (spriteTree.buildChildDob(sprite, "label") as DisplayObject).setAlpha(0.5f)
        if (design == "post") {
            spriteTree.buildChildDob(sprite, "horn") as DisplayObject
        }
    }

    /**
     * The open container goes into content, while the coal or sand load goes into container at
     * index 0. The load is therefore added to a different parent than the box it fills.
     */
    private fun randomiseOpenContainer() {
        val sprite = spriteTree.buildDob("VanContainer") as DisplayObjectContainer
        sprite.x = OPEN_CONTAINER_POINT.x
        sprite.y = OPEN_CONTAINER_POINT.y
        (content as DisplayObjectContainer).addChild(sprite)
        sprite.name = "container"
        val dob = sprite.getChildByName("body") as DisplayObject
        val ct = dob.requestColorTransform()
        ColorTransformUtil.setTint(ct, 6373435, 1f)
        dob.applyColorTransform()
        // The template's openContainerLoad is non-null and defaults to "empty". So this second
        // fallback to "empty" only applies when there is no template.
        var load = openContainerLoad
        if (load == null) {
            val template = template
            load = template?.openContainerLoad
        }
        if (load == null) {
            load = "empty"
        }
        if (load == "coal") {
            randomiseCoal()
        } else if (load == "sand"){
            randomiseSand()
        }
    }

    /**
     * Resolves design and colour, then lets each design branch override the colour, add panels and
     * mark them with "mirror". After that it adds an optional logo and tints body, right plate and
     * visible rails with the final colour.
     */
    private fun randomiseTank() {
        softBlackTrolleyTop()
        var design = design
        if (design == null) {
            val template = template
            if (template != null) {
                design = template.design
            }
        }
        // There is no random fallback here. Only the chem and oink branches, and the designs that
        // set a fixed colour, replace a -1 left after this step.
        var primaryColor = primaryColor
        if (primaryColor == -1) {
            val template = template
            if (template != null) {
                primaryColor = template.primaryColor
            }
        }
        // Only the template supplies a logo colour. The oink branch uses it to tint its whole
        // panel.
        val logoColor = this.template?.logoColor ?: -1
        val sprite = spriteTree.buildContainerDob("Tank") as DisplayObjectContainer
        sprite.x = TANK_POINT.x
        sprite.y = TANK_POINT.y
        container.addChild(sprite)
        sprite.name = "tank"
        val body = spriteTree.buildChildDob(sprite, "body") as DisplayObject
        val rails = spriteTree.buildChildDob(sprite, "rails") as DisplayObject
        spriteTree.buildChildDob(sprite, "leftPlate") as DisplayObject
        val rightPlate = spriteTree.buildChildDob(sprite, "rightPlate") as DisplayObject
        var logo: String? = null
        var panel: DisplayObjectContainer
        var label: DisplayObject
        if (design == "milk") {
            panel = spriteTree.buildChildDob(sprite, "milk") as DisplayObjectContainer
            label = panel.getChildByName("label") as DisplayObject
            label.data = "mirror"
        } else if (design == "chem") {
            // The chem colour comes from COLORS_CHEM() only when neither the van nor the template
            // set one.
            if (primaryColor == -1) {
                primaryColor = COLORS_CHEM()
            }
            panel = spriteTree.buildChildContainer(sprite, "chem") as DisplayObjectContainer
            // The icon comes from the template's iconName, or else from ICONS_CHEM(). checkNotNull
            // throws if both are null.
            val iconName = template?.iconName ?: ICONS_CHEM()
            spriteTree.buildChildDob(panel, checkNotNull(iconName)) as DisplayObject
            spriteTree.buildChildDob(panel, "stripe")
            // Math.random() is uniform in [0, 1), so about one chem tank in five gets a dirt
            // overlay.
            if (Math.random() < 0.2) {
                spriteTree.buildChildDob(panel, "dirt")
            }
            label = spriteTree.buildChildDob(panel, "label") as DisplayObject
            label.data = "mirror"
        } else if (design == "sulfuric"){
            panel = spriteTree.buildChildContainer(sprite, "chem") as DisplayObjectContainer
            val biohazard = spriteTree.buildChildDob(panel, "biohazard") as DisplayObject
            biohazard.color = 14791525
            val dirt = spriteTree.buildChildDob(panel, "dirt") as DisplayObject
            dirt.color = 4671303
            val sulfuric = spriteTree.buildChildDob(panel, "sulfuric") as DisplayObjectContainer
            spriteTree.buildChildDob(panel, "plateRight") as DisplayObject
            val plateRight = spriteTree.buildChildDob(panel, "plateRight") as DisplayObject
            plateRight.color = 5592405
            label = sulfuric.getChildByName("label") as DisplayObject
            label.data = "mirror"
            // Sulfuric always uses this fixed colour, overriding any van or template colour, and
            // the tint steps below apply it.
            primaryColor = 6842471
        } else if (design == "propane"){
            panel = spriteTree.buildChildContainer(sprite, "chem") as DisplayObjectContainer
            val propane = spriteTree.buildChildDob(panel, "propane") as DisplayObjectContainer
            val plateRight = spriteTree.buildChildDob(panel, "plateRight") as DisplayObject
            plateRight.color = 5592405
            propane.data = "mirror"
        } else if (design == "alcohol") {
            panel = spriteTree.buildChildDob(sprite, "alcohol") as DisplayObjectContainer
            panel.data = "mirror"
        } else if (design == "oink") {
            // Stays -1, which means the label colours are left untouched, unless the tank ends up
            // with colour 16777215. For example, an unset colour with a random value of 0.3 gives
            // 16777215, and then 4604218 is applied to both labels.
            var logoColor2 = -1
            if (primaryColor == -1) {
                if (Math.random() >= 0.5) {
                    primaryColor = 4604218
                } else {
                    primaryColor = 16777215
                }
            }
            // Dark labels on a white tank
            if (primaryColor == 16777215) {
                logoColor2 = 4604218
            }
            panel = spriteTree.buildChildDob(sprite, "oink") as DisplayObjectContainer
            if (logoColor != -1) {
                panel.setColor(logoColor)
            }
            label = panel.getChildByName("label") as DisplayObject
            label.data = "mirror"
            if (logoColor2 != -1) {
                label.setColor(logoColor2)
            }
            label = panel.getChildByName("plateLabel") as DisplayObject
            if (logoColor2 != -1) {
                label.setColor(logoColor2)
            }
        } else if (design == "vegOil") {
            panel = spriteTree.buildChildDob(sprite, "vegOil") as DisplayObjectContainer
            label = panel.getChildByName("label") as DisplayObject
            label.data = "mirror"
            label = panel.getChildByName("plateLabel") as DisplayObject
            label.data = "mirror"
            // vegOil and water return here, before the logo and tint steps, so their body, right
            // plate and rails are not tinted by this method.
            return
        } else if (design == "water") {
            panel = spriteTree.buildChildDob(sprite, "water") as DisplayObjectContainer
            label = panel.getChildByName("label") as DisplayObject
            label.data = "mirror"
            label = panel.getChildByName("plateLabel") as DisplayObject
            label.data = "mirror"
            return
        } else if (design == "oil") {
            // Oil is the only branch that makes the rails visible, so it is also the only case
            // where the rails get tinted below.
            primaryColor = 4604218
            logo = "Oil"
            rails.setVisible(true)
        } else if (design == "well") {
            logo = "WellLogo"
            primaryColor = 16768107
        } else if (design == "empty") {
            primaryColor = 4604218
        }
        // Only oil and well set a logo. It is centred on the tank at TANK_CENTER_POINT scaled by
        // landscapeVectorScale and appended to the tank sprite.
        if (logo != null) {
            val logoDob = spriteTree.buildDob(logo) as DisplayObject
            logoDob.x = TANK_CENTER_POINT.x * landscapeVectorScale
            logoDob.y = TANK_CENTER_POINT.y * landscapeVectorScale
            if (design=="oil"){
                logoDob.setAlpha(0.15f)
            }
            logoDob.data = "mirror"
            sprite.addChild(logoDob)
        }
        val bodyCt = body.requestColorTransform()
        ColorTransformUtil.setTint(bodyCt, primaryColor, 1f)
        body.applyColorTransform()
        val rightPlateCt = rightPlate.requestColorTransform()
        ColorTransformUtil.setTint(rightPlateCt, primaryColor, 1f)
        rightPlate.applyColorTransform()
        // Rails are tinted only when visible. In this method only the oil branch sets them
        // visible.
        if (rails.isVisible()) {
            val railsCt = rails.requestColorTransform()
            ColorTransformUtil.setTint(railsCt, primaryColor, 1f)
            rails.applyColorTransform()
        }
    }

    /**
     * Barrels are added before the flat car. Both use positions scaled by landscapeVectorScale and
     * get fixed tints, with no van or template setting involved.
     */
    private fun randomiseBarrels() {
        var dob: DisplayObject
        softBlackTrolleyTop()
        dob = spriteTree.buildDob("Barrels") as DisplayObject
        dob.x = BARRELS_POINT.x * landscapeVectorScale
        dob.y = BARRELS_POINT.y * landscapeVectorScale
        container.addChild(dob)
        dob.name = "barrels"
        ColorTransformUtil.setTint(dob.requestColorTransform(), 9400647, 1f)
        dob.applyColorTransform()
        dob = spriteTree.buildDob("FlatCar") as DisplayObject
        dob.x = FLAT_CAR_POINT.x * landscapeVectorScale
        dob.y = FLAT_CAR_POINT.y * landscapeVectorScale
        container.addChild(dob)
        dob.name = "flatCar"
        ColorTransformUtil.setTint(dob.requestColorTransform(), 7885888, 1f)
        dob.applyColorTransform()
    }

    /**
     * Adds wood, then poles, then flat car, each appended to container with a fixed tint. Poles
     * and flat car share the same tint value.
     */
    private fun randomiseWood() {
        var dob:DisplayObject
        softBlackTrolleyTop()
        dob = spriteTree.buildDob("Wood") as DisplayObject
        dob.x = WOOD_POINT.x * landscapeVectorScale
        dob.y = WOOD_POINT.y * landscapeVectorScale
        container.addChild(dob)
        dob.name = "wood"
        ColorTransformUtil.setTint(dob.requestColorTransform(), 14259783, 1f)
        dob.applyColorTransform()
        dob = spriteTree.buildDob("FlatCarPoles") as DisplayObject
        dob.x = FLAT_CAR_POLES_POINT.x * landscapeVectorScale
        dob.y = FLAT_CAR_POLES_POINT.y * landscapeVectorScale
        container.addChild(dob)
        dob.name = "poles"
        ColorTransformUtil.setTint(dob.requestColorTransform(), 7885888, 1f)
        dob.applyColorTransform()
        dob = spriteTree.buildDob("FlatCar") as DisplayObject
        dob.x = FLAT_CAR_POINT.x * landscapeVectorScale
        dob.y = FLAT_CAR_POINT.y * landscapeVectorScale
        container.addChild(dob)
        dob.name = "flatCar"
        ColorTransformUtil.setTint(dob.requestColorTransform(), 7885888, 1f)
        dob.applyColorTransform()
    }

    private fun randomiseContainer() {
        softBlackTrolleyTop()
        var sprite = spriteTree.buildContainerDob("Container") as DisplayObject
        sprite.x = CONTAINER_POINT.x * landscapeVectorScale
        sprite.y = CONTAINER_POINT.y * landscapeVectorScale
        container.addChild(sprite)
        sprite.name = "container"
        // The same object is cast to a container so that buildChildDob can add texture, decor,
        // body and label children to it.
        sprite = sprite as DisplayObjectContainer
        var design = design
        if (design == null) {
            design = template?.design;
        }
        var primaryColor = primaryColor
        // Order is own field, then template colour, then a random pick from COLORS_CONTAINER, so
        // the result is never -1 after the next check.
        if (primaryColor == -1) {
            primaryColor = template?.primaryColor ?: primaryColor
        }
        if (primaryColor == -1) {
            primaryColor = (RandomUtil.randomItem(COLORS_CONTAINER) as Number).toInt()
        }
        var textureName = textureName
        if (textureName == null) {
            textureName = template?.textureName
        }
        // The texture is optional and is tinted with the colour resolved at this point. That
        // happens before the "green" design replaces the colour, so only the body picks up the
        // green value.
        if (textureName != null) {
            val texture = spriteTree.buildChildDob(sprite, checkNotNull(textureName)) as DisplayObject
            ColorTransformUtil.setTint(texture.requestColorTransform(), primaryColor, 1f)
            texture.applyColorTransform()
        }
        // Each named design adds a decor child with the same name and marks it "mirror". Every
        // design except "chinese" also draws its decor at 0.8 alpha. An unknown design adds no
        // decor.
        if (design == "horizon") {
            val decor = spriteTree.buildChildDob(sprite, "horizon") as DisplayObject
            decor.setAlpha(0.8f)
            decor.data = "mirror"
        }
        if (design=="chinese") {
            val decor = spriteTree.buildChildDob(sprite, "chinese") as DisplayObject
            decor.data = "mirror"
        }
        if (design=="sunrise") {
            val decor = spriteTree.buildChildDob(sprite, "sunrise") as DisplayObject
            decor.setAlpha(0.8f)
            decor.data = "mirror"
        }
        if (design=="colombos") {
            val decor = spriteTree.buildChildDob(sprite, "colombos") as DisplayObject
            decor.setAlpha(0.8f)
            decor.data = "mirror"
        }
        if (design=="wheat") {
            val decor = spriteTree.buildChildDob(sprite, "wheat") as DisplayObject
            decor.setAlpha(0.8f)
            decor.data = "mirror"
        }
        if (design=="bananas") {
            val decor = spriteTree.buildChildDob(sprite, "bananas") as DisplayObject
            decor.setAlpha(0.8f)
            decor.data = "mirror"
        }
        if (design=="green") {
            primaryColor = 3841119
            val decor = spriteTree.buildChildDob(sprite, "green") as DisplayObject
            decor.setAlpha(0.8f)
            decor.data = "mirror"
        }
        val body = spriteTree.buildChildDob(sprite, "body") as DisplayObject
        ColorTransformUtil.setTint(body.requestColorTransform(), primaryColor, 1f)
        body.applyColorTransform()
        (spriteTree.buildChildDob(sprite, "label") as DisplayObject).setAlpha(0.5f)
    }

    /**
     * Nothing is built when the type stays "random", for example without a template or with a
     * template whose type is null, or when the type matches no builder.
     */
    fun randomise() {
        var type = type
        if (type == "random") {
            type = template?.type ?: type
        }
        if (type == "openContainer") {
            randomiseOpenContainer()
        } else if (type == "tank") {
            randomiseTank()
        } else if (type == "wood") {
            randomiseWood()
        } else if (type == "barrels") {
            randomiseBarrels()
        } else if (type == "ntv") {
            randomiseNtv()
        } else if (type == "container"){
            randomiseContainer()
        }
        // The resolved type is stored so that later reads of type report the built kind instead of
        // "random".
        this.type = type
    }
    /**
     * Holds one pre-chosen van look. GoodsVan reads it for every setting its own fields leave at
     * -1 or null.
     */
    class Template {
        var primaryColor: Int = -1
        var logoColor: Int = -1
        var type: String? = null
        var design: String? = null
        var iconName: String? = null
        var openContainerLoad: String = "empty"
        var textureName: String? = null
        /**
         * Only fills gaps where a choice depends on type. Some branches below overwrite values
         * that were already set.
         */
        fun randomise() {
            if (type == null) {
                type = vanTypeRandomiser()
            }
            if (type == "ntv") {
                if (primaryColor == -1) {
                    primaryColor = (RandomUtil.randomItem(COLORS_NTV) as Number).toInt()
                }
            }
            if (type == "container") {
                if (design == null) {
                    design = containerDesignRandomiser()
                }
                if (design == "chinese") {
                    // For container types, every branch replaces primaryColor, even one already
                    // set, with a colour picked for the chosen design.
                    primaryColor = COLORS_CHINESE_CONTAINER()
                } else if (design == "sunrise") {
                    primaryColor = COLORS_SUNRISE_CONTAINER()
                } else if (design == "colombos") {
                    primaryColor = COLORS_COLOMBOS_CONTAINER()
                } else if (design == "wheat") {
                    primaryColor = COLORS_WHEAT_CONTAINER()
                } else if (design == "bananas") {
                    primaryColor = COLORS_BANANAS_CONTAINER()
                } else {
                    primaryColor = (RandomUtil.randomItem(COLORS_CONTAINER) as Number).toInt()
                }
            }
            if (type == "openContainer") {
                // For open containers, the load is always re-picked from openContainerTypes, even
                // when it was already set.
                openContainerLoad = RandomUtil.randomString(openContainerTypes)
            }
            if (type == "tank") {
                if (design == null) {
                    design = tankDesignRandomiser()
                }
                // Milk and chem always overwrite the colour, and chem also always replaces
                // iconName.
                if (design == "milk") {
                    primaryColor = COLORS_MILK()
                }
                if (design == "chem") {
                    primaryColor = COLORS_CHEM()
                    iconName = ICONS_CHEM()
                }
                if (design == "oink") {
                    // There is a 50/50 choice between two colours. Only the 4604218 result can get
                    // a logo colour, with a 70% chance. For example, a first draw of 0.6 gives
                    // 4604218, and a second draw of 0.5 (below 0.7) sets logoColor to 14121634.
                    if (Math.random() >= 0.5) {
                        primaryColor = 4604218
                    } else {
                        primaryColor = 16777215
                    }
                    if (primaryColor == 4604218 && Math.random() < 0.7) {
                        logoColor = 14121634
                    }
                }
            }
        }
    }

}
