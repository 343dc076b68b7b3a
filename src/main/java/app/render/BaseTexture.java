package app.render;

import android.content.Context;
import android.opengl.GLES20;

import app.bitmap.BitmapManager;
import app.bitmap.DecodedBitmap;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * A texture of a TextureManager: its pixels (a DecodedBitmap, from a path or a resource, or set
 * directly) and its GL name, -1 until the manager uploads it on the render thread. Width and
 * height are -1 until the pixels are known.
 */
public class BaseTexture {
    private final TextureManager textureManager;
    private final Signal<Event> onReload = new Signal<>();
    private String path;
    private boolean assetsPath;
    private Context context;
    /**
     * -1 means the pixels do not come from a resource.
     */
    private int resourceId = -1;
    private String name;
    private int width = -1;
    private int height = -1;
    private int originalHeight = -1;
    private int extraHeight = -1;
    private int pixelFormat = GLES20.GL_RGBA;
    private int filtering = -1;
    private boolean repeatMode = false;
    /** 0: pixels kept after upload while the renderer renders continuously; 2: always dropped. */
    private int memoryPolicy = 0;
    private float hackScale = 1;
    private int glTextureName = -1;
    private boolean myMipMapGenerated = false;
    private boolean myIsRegistered = false;
    private boolean disposed = false;
    private DecodedBitmap pixelBuffer;
    private AsyncTask.TaskFactory loadTaskBuilder;

    /** Not registered; the caller registers it. */
    public BaseTexture(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    public BaseTexture(TextureManager textureManager, Context context, int resourceId, int filtering) {
        this(textureManager);
        this.context = context;
        this.resourceId = resourceId;
        // The name is "resource:" followed by the id, e.g. "resource:42".
        this.name = "resource:" + resourceId;
        this.filtering = filtering;
        // The path and resource constructors register at once; the plain constructor leaves this
        // to the caller.
        register();
    }

    /**
     * A path without a leading "/" is in the assets. A texture that is not persistent drops its
     * pixels after upload and loads them again when the GL context is lost.
     */
    public BaseTexture(TextureManager textureManager, String path, boolean persistent, int filtering) {
        this(textureManager);
        this.path = path;
        // "textures/sky.png" is read from the assets and "/sdcard/sky.png" from a file.
        this.assetsPath = !path.startsWith("/");
        this.name = path;
        // A persistent texture gets policy 0; otherwise it gets 2, so its pixels are dropped after
        // upload.
        this.memoryPolicy = persistent ? 0 : 2;
        this.filtering = filtering;
        register();
    }

    private void register() {
        textureManager.registerTexture(this);
        // This flag tells dispose whether to unregister and tells setLoadTaskBuilder whether to
        // register.
        myIsRegistered = true;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public String getPath() {
        return path;
    }

    public boolean isAssetsPath() {
        return assetsPath;
    }

    public Context getContext() {
        return context;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        height = value;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    /** Height of the GL storage when it is taller than the pixels, or -1. */
    public int getExtraHeight() {
        return extraHeight;
    }

    public int getPixelFormat() {
        return pixelFormat;
    }

    /** -1 means the sprite's default. */
    public int getFiltering() {
        return filtering;
    }

    public void setFiltering(int value) {
        filtering = value;
    }

    public boolean getRepeatMode() {
        return repeatMode;
    }

    public int getMemoryPolicy() {
        return memoryPolicy;
    }

    /** The scale sprites of this texture start with. */
    public float getHackScale() {
        return hackScale;
    }

    public int getGlTextureName() {
        return glTextureName;
    }

    /** Losing the GL name (the context was lost) tells getOnReload() listeners. */
    public void setGlTextureName(int value) {
        // The texture is lost only when it had a name and now gets -1; a first name or a new name
        // dispatches nothing.
        boolean lost = glTextureName != -1 && value == -1;
        glTextureName = value;
        // The event is sent after the field is set, so listeners already read -1.
        if (lost) {
            onReload.dispatch(new Event("reload"));
        }
    }

    public Signal<Event> getOnReload() {
        return onReload;
    }

    public boolean getMyMipMapGenerated() {
        return myMipMapGenerated;
    }

    public void setMyMipMapGenerated(boolean value) {
        myMipMapGenerated = value;
    }

    public void invalidateMipMapsGenerated() {
        myMipMapGenerated = false;
    }

    public void setMyIsRegistered(boolean value) {
        myIsRegistered = value;
    }

    public DecodedBitmap getPixelBuffer() {
        return pixelBuffer;
    }

    public void setPixelBuffer(DecodedBitmap bitmap) {
        // The bitmap must not be null, because its size is read here.
        pixelBuffer = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // originalHeight keeps the height of these pixels; a later setHeight leaves it as it is.
        originalHeight = height;
    }

    /**
     * Pixels the BitmapManager keeps for a file or asset path, given back to it when they are
     * released.
     */
    public void setPixelBuffer(DecodedBitmap bitmap, String path, boolean assetsPath) {
        // The plain overload leaves the path alone; it is replaced afterwards, so
        // releasePixelBuffer gives the pixels back under this path.
        setPixelBuffer(bitmap);
        this.path = path;
        this.assetsPath = assetsPath;
    }

    /** Gives the pixels of a path or resource back to the BitmapManager. */
    public void releasePixelBuffer() {
        // Without pixels this does nothing, so each buffer is given back once only.
        if (pixelBuffer == null) {
            return;
        }
        pixelBuffer = null;
        // The path is used before the resource; pixels that have neither are just dropped.
        if (path != null) {
            BitmapManager.getInstance().releasePath(path, assetsPath);
        } else if (resourceId != -1) {
            BitmapManager.getInstance().releaseResource(context, resourceId);
        }
    }

    /** How to load the pixels again after a context loss, or null when they cannot be. */
    public AsyncTask.TaskFactory getLoadTaskBuilder() {
        // A builder that was set wins over the path and the resource.
        if (loadTaskBuilder != null) {
            return loadTaskBuilder;
        }
        if (path == null && resourceId == -1) {
            return null;
        }
        // A new factory is made on each call.
        return new TextureLoadTask.TextureLoadTaskFactory(this);
    }

    /**
     * Makes the task that loads the pixels, which then come from it, also after a context loss;
     * the texture gets registered with its manager.
     */
    public void setLoadTaskBuilder(AsyncTask.TaskFactory builder) {
        loadTaskBuilder = builder;
        // The texture is registered once at most, also when the builder is set again.
        if (!myIsRegistered) {
            register();
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // A second dispose does nothing.
        if (disposed) {
            return;
        }
        disposed = true;
        if (myIsRegistered) {
            textureManager.unregisterTexture(this);
            myIsRegistered = false;
        }
        // Pixels are given back after unregistering, and doDispose runs last.
        releasePixelBuffer();
        doDispose();
    }

    protected void doDispose() {
    }
}
