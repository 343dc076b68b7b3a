/*
 * Sets up and drives an OpenGL ES 2 frame loop for a scene of display objects, bridging
 * GLSurfaceView callbacks to a sprite batcher, a texture manager and a subclass-supplied
 * FrameRenderer. onSurfaceCreated makes the frame renderer and root stage once; the next
 * onSurfaceChanged resets GL-bound state, rebuilds the batcher, sets the projection and fires
 * createdEvent. Each onDrawFrame runs queued tasks, renders the stage, runs deferred tasks and
 * fires postRenderEvent, unless the frame timer has ticked in continuous mode, in which case it
 * only fires renderedEvent. renderFrame also paces frames by sleeping up to the frame interval and
 * counts frames per second.
 */
package app.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.lib.audio.AudioManager;
import app.lib.audio.SoundPlayer;
import app.dispatch.FrameRenderer;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Features;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Stage;
import rs.lib.mp.pixi.MathUtil;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.time.Timer;

/**
 * GL renderer.
 * Holds the texture manager, the sprite batch and the root display container.
 */
public abstract class GlRenderer extends Renderer implements GLSurfaceView.Renderer  {

    private static final Boolean debugEnabled = Boolean.FALSE;

    public String rendererName;
    GLSurfaceView glView;
    public Stage rootContainer;

    private SpriteBatcher spriteBatch;
    private TextureManager textureManager;
    private FrameRenderer frameRenderer;
    private AudioManager audioManager;
    private SoundPlayer debugSound;
    private Timer frameTimer;
    /**
     * target frame rate
     */
    private int frameRate;
    /**
     * frame interval in milliseconds
     */
    private long frameInterval;
    private long lastSnortTime;

    /**
     * Only sets frameReady; once it is true onDrawFrame stops drawing and fires renderedEvent
     * until setContinuous(false) clears it.
     */
    private EventListener frameListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            frameReady = true;
        }
    };

    public Signal createdEvent;
    public Signal renderedEvent;
    public Signal postRenderEvent;
    public ArrayList<Runnable> pendingTasks;
    public ArrayList<Runnable> deferredTasks;
    public float[] outerTransform;
    public Rectangle outerClipRect;

    private int viewportWidth;
    private int viewportHeight;
    private boolean renderRequested;

    /**
     * hash codes of the nodes that were initialized
     */
    private Vector<Integer> initializedObjects;
    public boolean continuous;
    public boolean frameReady;
    private boolean disposed;
    public boolean autoRender;

    /**
     * Stays the same array for the renderer's life; setViewportSize writes into it in place and
     * renderFrame passes it to the batcher each frame.
     */
    private final float[] projectionMatrix = MathUtil.INSTANCE.createMatrix();
    private long lastFrameTime;
    /**
     * milliseconds accumulated for the current fps measurement
     */
    private int fpsTime;
    /**
     * frames counted for the current fps measurement
     */
    private int fpsFrameCount;
    private int lastFps;
    private boolean surfaceNew;

    public GlRenderer(String name, GLSurfaceView glView) {
        initializedObjects = new Vector<Integer>();
        continuous = false;
        frameReady = false;
        disposed = false;
        this.autoRender = true;
        this.lastFrameTime = 0;
        this.fpsTime = 0;
        this.fpsFrameCount = 0;
        this.lastFps = 0;
        this.surfaceNew = true;
        this.lastSnortTime = -1;

        /**
         * Event dispatched once the surface was set up
         */
        this.createdEvent = new Signal();

        /**
         * Event dispatched instead of rendering once the frame timer has fired
         */
        this.renderedEvent = new Signal();

        /**
         * Event dispatched after frame was rendered
         */
        this.postRenderEvent = new Signal();

        /**
         * Tasks to be executed before frame is rendered
         */
        this.pendingTasks = new ArrayList<Runnable>();

        /**
         * Tasks to be executed after frame is rendered before post render
         */
        this.deferredTasks = new ArrayList<Runnable>();

        // Nothing in this class reads these two; they start out null.
        this.outerTransform = null;
        this.outerClipRect = null;
        this.rendererName = name;
        this.glView = glView;
        this.textureManager = new TextureManager(this);
        // The tick listener is attached here and removed again in dispose.
        this.frameTimer = new Timer(2000, 1);
        this.frameTimer.getOnTick().add(this.frameListener);
		setFrameRate(50);
	}

    /**
     * Created lazily so the draw-count getters and drawWorld work before the surface exists;
     * onSurfaceChanged replaces it when the GL context is new.
     */
    private SpriteBatcher getSpriteBatch () {
        if (spriteBatch == null) {
            spriteBatch = new SpriteBatcher(this);
        }
        return spriteBatch;
    }

    /**
     * Flushes even when the node is not visible, so batched sprites still get drawn.
     */
    public void drawWorld(DisplayObject c) {
        SpriteBatcher batch = getSpriteBatch();
        if (c.isWorldVisible()) {
            batch.drawNode(c);
        }
        batch.flush();
    }

    /**
     * Returns early on an unchanged size, so onSurfaceChanged can call it again without rewriting
     * the matrix.
     */
    public void setViewportSize(int width, int height) {
        if (this.viewportWidth == width && this.viewportHeight == height) {
            return;
        }
        this.viewportWidth = width;
        this.viewportHeight = height;
        // orthographic projection from pixels to clip space, y pointing down
        float[] m = this.projectionMatrix;
        m[0] = 2 / (float) width;
        m[5] = -2 / (float) height;
        m[12] = -1;
        m[13] = 1;
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void setFrameRate(int frameRate) {
        if (this.frameRate == frameRate) {
            return;
        }
        this.frameRate = frameRate;
        // The cast truncates: 50 gives 20 ms, 60 gives 16 ms rather than 16.67.
        this.frameInterval = (long) (1000.0F / frameRate);
    }

    public void requestRender() {
        renderRequested = true;
    }

    @Override
    public boolean isRenderOnDemand() {
        // Called once per drawn frame from onDrawFrame, so it also asks the frame renderer to
        // prepare the next frame as a side effect.
        getFrameRenderer().prepareNextFrame();
        return glView.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    }

    public boolean uploadTexture(BaseTexture texture, int filtering) {
        return textureManager.bindTexture(texture, filtering);
    }

    public BaseTexture getDefaultTexture() {
        return textureManager.createEmptyTexture();
    }

    /**
     * Throws once dispose has nulled the texture manager, with the disposed flag in the message.
     */
    public BaseTexture loadTexture(Context context, int resourceId, int filtering) {
        TextureManager textureManager = this.textureManager;
        if (textureManager == null) {
            throw new RuntimeException("PixiRenderer.myTextureManager is null, myIsDisposed=" + disposed);
        }
        return textureManager.createBitmapTexture(context, resourceId, filtering);
    }

    public BaseTexture loadTextureFromFile(String fileName, boolean persistent, int filtering) {
        TextureManager textureManager = this.textureManager;
        if (textureManager == null) {
            throw new RuntimeException("PixiRenderer.myTextureManager is null, myIsDisposed=" + disposed);
        }
        return textureManager.createPathTexture(fileName, persistent, filtering);
    }

    /**
     * After this the timer, texture manager and frame renderer are null, so the frame and texture
     * methods that use them fail if called later.
     */
    public void dispose() {
        disposed = true;
        frameTimer.getOnTick().remove(frameListener);
        frameTimer = null;
        if (rootContainer != null) {
            rootContainer.dispose();
            rootContainer = null;
        }
        if (spriteBatch != null) {
            spriteBatch.release();
            spriteBatch = null;
        }
        textureManager.dispose();
        textureManager = null;
        if (frameRenderer != null) {
            frameRenderer.dispose();
            frameRenderer = null;
        }
    }

    public void cancelRender() {
        renderRequested = false;
    }

    public double getUsedMemoryMb() {
        return textureManager.usedMemoryMb;
    }

    public int getDrawCount() {
        return getSpriteBatch().getLastDrawCount();
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    public int getLastFps() {
        return lastFps;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public FrameRenderer getFrameRenderer() {
        return frameRenderer;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The frame renderer decides whether to draw this frame at all.
        if (frameRenderer.shouldSkipFrame()) {
            return;
        }
        // start the frame timer when continuous rendering begins
        if (continuous && !frameReady && !frameTimer.isRunning()) {
            frameTimer.reset();
            frameTimer.start();
        }
        if (frameReady) {
            if (debugEnabled && Features.isDebug) {
                long time = System.currentTimeMillis();
                if (lastSnortTime == -1 || time - lastSnortTime > 1000) {
                    lastSnortTime = time;
                    if (debugSound == null) {
                        debugSound = new SoundPlayer(audioManager);
                    }
                    audioManager.setVolume(0.5F);
                    debugSound.play("yolib/horse_snort-03");
                }
            }
            // A ready frame is not drawn; frameReady stays true, so each later frame also lands
            // here until setContinuous(false).
            renderedEvent.dispatch(null);
            return;
        }
        // The count is taken before running, so tasks added by a running task wait for the next
        // frame; subList clear then drops only those that ran.
        int count = pendingTasks.size();
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                pendingTasks.get(i).run();
            }
            pendingTasks.subList(0, count).clear();
        }
        renderFrame(rootContainer);
        // Deferred tasks run after the stage has been drawn; null entries are reported and skipped
        // rather than stopping the loop.
        count = deferredTasks.size();
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                Runnable r = deferredTasks.get(i);
                if (r == null) {
                    ErrorReporter.report(new IllegalStateException("runnable is null, skipped"));
                } else {
                    r.run();
                }
            }
            deferredTasks.subList(0, count).clear();
        }
        postRenderEvent.dispatch(null);
        // In when-dirty mode the view does not redraw by itself, so a render request is dispatched
        // after each drawn frame.
        if (isRenderOnDemand()) {
            getOnRenderRequest().dispatch(null);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The first change after onSurfaceCreated means a new GL context, so textures and init
        // records are reset and the batcher is rebuilt before the size is applied.
        if (surfaceNew) {
            surfaceNew = false;
            reset();
            if (spriteBatch != null) {
                spriteBatch.release();
            }
            spriteBatch = new SpriteBatcher(this);
            setViewportSize(width, height);
            // Listeners get createdEvent before the root stage takes the new size.
            createdEvent.dispatch(new Event("created"));
            rootContainer.setSize(width, height);
            return;
        }
        setViewportSize(width, height);
        rootContainer.setSize(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The frame renderer and root stage survive context loss; only surfaceNew is set again so
        // the next onSurfaceChanged rebuilds GL state.
        if (frameRenderer == null) {
            frameRenderer = createFrameRenderer();
        }
        if (rootContainer == null) {
            rootContainer = new SceneStage(this);
        }
        surfaceNew = true;
    }

    public int getSpriteBatchFlushCount() {
        return getSpriteBatch().getLastFlushCount();
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    /**
     * Records the node's hash code, not the node, so two nodes with equal hash codes count as one
     * for isInitialized; adding twice stores two entries.
     */
    public void addInitializable(RenderableNode node) {
        this.initializedObjects.add(node.hashCode());
        node.doInit();
    }

    /**
     * resets state; to be called each time GL context is recreated
     */
    public void reset() {
        // Texture handles and per-node GL setup from the old context are invalid, so every texture
        // is marked for reupload and every node must init again.
        this.textureManager.invalidateTextures();
        this.initializedObjects.clear();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isRenderRequested() {
        return renderRequested;
    }

    public boolean isInitialized(RenderableNode node) {
        return initializedObjects.contains(node.hashCode());
    }

    public void setContinuous(boolean value) {
        if (!value) {
            frameReady = false;
            // Stopping the timer and clearing frameReady returns onDrawFrame to normal drawing.
            frameTimer.stop();
        }
        this.continuous = value;
    }

    public void removeInitializable(RenderableNode node) {
        // Vector.removeElement removes only the first equal entry, so a node added twice needs two
        // removes.
        this.initializedObjects.removeElement(node.hashCode());
    }

    /**
     * Every texture in the list must have no GL name (-1) yet; otherwise this throws.
     */
    public void uploadPendingTextures() {
        ArrayList<BaseTexture> textures = textureManager.getTexturesToReload();
        int size = textures.size();
        for (int i = 0; i < size; i++) {
            BaseTexture texture = textures.get(i);
            if (texture.getGlTextureName() != -1) {
                throw new RuntimeException("baseTexture.glTextureName != -1");
            }
            // an uploaded texture leaves the pending list
            if (uploadTexture(texture, texture.getFiltering())) {
                size--;
                i--;
            }
        }
    }

    public void renderFrame(Stage stage) {
        // Textures marked for deletion are freed before drawing so their memory is returned first.
        textureManager.flushDeletedTextures();
        stage.updateTransform();
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        getSpriteBatch().drawFrame(stage, projectionMatrix);
        long now = System.currentTimeMillis();
        // The first frame only records the time; pacing and fps counting start from the second
        // frame.
        if (lastFrameTime == 0) {
            lastFrameTime = now;
        } else {
            long passedTime = now - lastFrameTime;
            // A clock moved backwards is treated as no time passed.
            if (passedTime < 0) {
                passedTime = 0;
            }
            // sleep to keep the target frame rate
            if (passedTime < frameInterval) {
                try {
                    // With a 20 ms interval and 12 ms passed this sleeps 8 ms, then remeasures so
                    // fpsTime gets the real elapsed time.
                    Thread.sleep(frameInterval - passedTime);
                    now = System.currentTimeMillis();
                    passedTime = now - lastFrameTime;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            lastFrameTime = now;
            fpsTime += passedTime;
            // When a second has built up, lastFps gets the frames counted before this one, the
            // surplus over 1000 ms is dropped, and this frame starts the new count at 1.
            if (fpsTime >= 1000) {
                lastFps = fpsFrameCount;
                fpsFrameCount = 0;
                fpsTime = 0;
            }
            fpsFrameCount++;
        }
        frameRenderer.onFrameDrawn();
    }

    protected abstract FrameRenderer createFrameRenderer();

}
