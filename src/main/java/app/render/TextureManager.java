/*
 * Keeps the textures registered with one renderer and turns each into a GL texture the first time
 * it is bound, uploading pixels and applying wrap and filter settings. Registration and
 * invalidation queue textures in texturesToReload, and the first bind takes them off again. After
 * invalidation every texture is marked as not uploaded, and a composite reload task is started.
 * Unregistered GL names are queued and only deleted in flushDeletedTextures, and sub-image updates
 * are queued on the renderer's pending tasks. GL calls are expected on the frame renderer's
 * thread.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import app.core.Log;
import app.bitmap.BitmapManager;

import java.util.ArrayList;
import java.util.Vector;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Features;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.thread.ThreadController;

public class TextureManager {
	public static final int FILTER_NEAREST = 0;
	public static final int FILTER_LINEAR = 1;
	public static final int FILTER_MIPMAP = 2;
    /**
     * Dispatched by invalidateTextures before the reload task starts.
     */
    public final Signal<Object> onTexturesInvalidated = new Signal<>();
    /**
     * Estimate at 4 bytes per pixel: added on first upload in bindTexture, subtracted in
     * unregisterTexture, reset to 0 by invalidateTextures.
     */
    public double usedMemoryMb = 0;
    /**
     * Only the first glTexSubImage2D error seen by this manager is reported.
     */
    private boolean glErrorLogged = false;
    /**
     * GL names from unregisterTexture that wait for flushDeletedTextures.
     */
    private Vector<Integer> deletedTextureIds = new Vector<>();
    private GlRenderer renderer;
    private ArrayList<BaseTexture> textures = new ArrayList<>();
    /**
     * Registered or invalidated textures not yet uploaded; bindTexture removes each one once its
     * GL texture exists.
     */
    private ArrayList<BaseTexture> texturesToReload = new ArrayList<>();
    private CompositeTask reloadTask = null;
    /**
     * -1 means no framebuffer; getFramebuffer creates one that every render texture of this
     * manager shares.
     */
    private int framebufferId = -1;
    
    public TextureManager(GlRenderer renderer) {
    	this.renderer = renderer;
    }
    
    /**
     * Runs from the renderer's pending tasks. Binding first may upload the whole texture, and the
     * region written afterwards leaves any mipmaps out of date, so the flag is cleared and the
     * next FILTER_MIPMAP bind regenerates them.
     */
    private void texSubImage2dNow(BaseTexture baseTexture, int tx, int ty, Bitmap bitmap) {
		bindTexture(baseTexture, baseTexture.getFiltering());
		GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, tx, ty, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
		baseTexture.invalidateMipMapsGenerated();
	    if (Features.isDebug) {
	    	Log.debug("glTexSubImage2D, x=" + tx + ", y=" + ty + ", bitmap.width=" + bitmap.getWidth() + ", bitmap.height=" + bitmap.getHeight() + ", baseTexture.width=" + baseTexture.getWidth() + ", baseTexture.height=" + baseTexture.getHeight());
	    	int error = GLES20.glGetError();
			if (error != GLES20.GL_NO_ERROR && !this.glErrorLogged) {
				ErrorReporter.report(new IllegalStateException("glTexSubImage2D, GLES20 error=" + error));
				this.glErrorLogged = true;
			}
	    }
    }
    
    /**
     * Acts on whatever texture is bound to GL_TEXTURE_2D, so callers bind first.
     */
    private void applyWrapMode(BaseTexture baseTexture) {
		// setup wrap mode related settings
		if (baseTexture.getRepeatMode()) {
		    // wrap
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		} else {
		    // clamp
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);		
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}    	
    }
 
    /**
     * Values other than the three FILTER constants set no parameters. Mipmaps are generated at
     * most once until a new upload or invalidateMipMapsGenerated clears the flag.
     */
    private void applyFiltering(BaseTexture baseTexture, int filtering) {
		// setup filter mode related settings
		    switch (filtering) {
				    case TextureManager.FILTER_NEAREST:
				    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
				    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
				    	break;
				    case TextureManager.FILTER_LINEAR:  
				    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				    	break;
				    case TextureManager.FILTER_MIPMAP:
				    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR_MIPMAP_LINEAR);
				    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
				    	if (!baseTexture.getMyMipMapGenerated()) {
			    			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			    			baseTexture.setMyMipMapGenerated(true);
				    	}
				    	break;
		    }
    }
    
	/**
	 * Returns false only when an unuploaded, non-render texture has no pixel buffer; otherwise it
	 * ensures a GL texture exists, binds it and applies wrap and filter settings again, since
	 * filtering is passed per call.
	 */
	protected boolean bindTexture(BaseTexture baseTexture, int filtering) {
		
		// A call on the wrong thread only logs a warning and goes on.
		if (!renderer.getFrameRenderer().isValidThread()) {
			Log.warn("TextureManager.bindTexture() is not expected to be called in main thread=" + Thread.currentThread());
		}

		// -1 marks a texture with no GL object yet, as after registration or invalidateTextures.
		if (baseTexture.getGlTextureName() == -1) {
			
			int width = baseTexture.getWidth();
			int height = baseTexture.getHeight();
			
			// Render textures get storage without pixel data, and the shared framebuffer.
			if (baseTexture instanceof RenderTexture) {
				RenderTexture renderTexture = (RenderTexture)baseTexture;
				int[] data = new int[1];
				
				renderTexture.framebufferId = this.getFramebuffer();
				
				GLES20.glGenTextures(1, data, 0);
				renderTexture.setGlTextureName(data[0]);

			    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTexture.getGlTextureName());
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, renderTexture.getWidth(), renderTexture.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			} else {
				if (baseTexture.getPixelBuffer() == null) {
					return false;
				}

				if (Log.verbose) Log.info("bindBaseTexture(), path=" + baseTexture.getPath() + ", texture.repeatMode=" + baseTexture.getRepeatMode() + ", filtering=" + filtering + ", name=" + renderer.rendererName);
				int[] data = new int[1];
	
				GLES20.glGenTextures(1, data, 0);
				baseTexture.setGlTextureName(data[0]);
	
			    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, baseTexture.getGlTextureName());
			    
			    if (Features.isDebug) Log.debug("glBindTexture(), texture width=" + baseTexture.getWidth() + ", height=" + baseTexture.getHeight());
				
			    // With extraHeight set, a taller texture is allocated and only the top rows are
			    // filled: originalHeight 300 and extraHeight 512 allocate 512 rows and copy the
			    // buffer into rows 0 to 299.
			    if (baseTexture.getExtraHeight() == -1) {
			    	int glFormat = baseTexture.getPixelFormat();
			    	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat, GLES20.GL_UNSIGNED_BYTE, baseTexture.getPixelBuffer().getBuffer());
			    } else {
			    	int originalHeight = baseTexture.getOriginalHeight();
			    	if (originalHeight != baseTexture.getPixelBuffer().getHeight()) {
			    		Log.error("height != originalHeight");
			    	}
			    	int extraHeight = baseTexture.getExtraHeight();
			    	// A smaller extraHeight is reported and clamped so the sub-image copy still
			    	// fits.
			    	if (extraHeight < originalHeight) {
			    		ErrorReporter.setInt("height", height);
			    		ErrorReporter.setInt("extraHeight", extraHeight);
			    		ErrorReporter.report(new IllegalStateException("extraHeight < height"));
			    		extraHeight = originalHeight;
			    	} 
			    	int glFormat = baseTexture.getPixelFormat();
			    	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat, width, extraHeight, 0, glFormat, GLES20.GL_UNSIGNED_BYTE, null);
				    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, originalHeight, glFormat, GLES20.GL_UNSIGNED_BYTE, baseTexture.getPixelBuffer().getBuffer());
			    }
			    if (Features.isDebug) Log.debug("glTexImage2D(), texture width=" + baseTexture.getWidth() + ", height=" + baseTexture.getHeight());
	
			    // The new storage has no mipmaps, so applyFiltering generates them for
			    // FILTER_MIPMAP.
			    baseTexture.setMyMipMapGenerated(false);
	
			    applyWrapMode(baseTexture);
			    applyFiltering(baseTexture, filtering);
			    
			    // Policies other than 0 and 2 keep the pixel buffer; once it is released, a later
			    // first bind returns false until the buffer is filled again.
			    switch (baseTexture.getMemoryPolicy()) {
			    	case 0:
			    		// release only when the renderer does not render continuously
			    		if (!renderer.autoRender) {
			    			baseTexture.releasePixelBuffer();
			    		}
			    		break;
			    	case 2:
			    		baseTexture.releasePixelBuffer();
			    		break;
			    }
			}
		    
		    // An uploaded texture no longer waits for reload.
		    int texIndex = texturesToReload.indexOf(baseTexture);
		    if (texIndex != -1) {
		    	texturesToReload.remove(texIndex);
		    }
		    
		    // For example 512x512x4 = 1048576 gives 1, and 256x256x4 gives 0.25.
		    double textureMemMb = width * height * 4 / 1024.0 / 1024.0;
		    usedMemoryMb += textureMemMb;
	    }
	    
		// Reached for new and existing textures alike, so every call ends with this texture bound.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, baseTexture.getGlTextureName());

	    applyWrapMode(baseTexture);
		applyFiltering(baseTexture, filtering);

		return true;
	}

	protected BaseTexture createEmptyTexture() {
	    return new BaseTexture(this);
	}
	
	protected BaseTexture createBitmapTexture(Context context, int resourceId, int filtering) {
	    return new BaseTexture(this, context, resourceId, filtering);
	}
	
	protected BaseTexture createPathTexture(String path, boolean persistent, int filtering) {
		return new BaseTexture(this, path, persistent, filtering);
	}
	
	public boolean isRegistered(BaseTexture texture) {
		return this.textures.contains(texture);
	}

	/**
	 * Deletes the shared framebuffer and drops the queued GL names and lists; afterwards
	 * unregisterTexture returns at once because renderer is null.
	 */
	public void dispose() {
		Log.info("TextureManager.dispose(), name=" + renderer.rendererName);
		
		if (framebufferId != -1) {
			int[] name = {framebufferId};
			GLES20.glDeleteFramebuffers(1, name, 0);
			framebufferId = -1;
		}
		
		deletedTextureIds.clear();
		deletedTextureIds = null;

		textures.clear();
		textures = null;
		
		texturesToReload.clear();
		texturesToReload = null;
		
		renderer = null;
		
		reloadTask = null;
	}
	
	public GlRenderer getRenderer() {
		return renderer;
	}

	public CompositeTask getReloadTask() {
		return reloadTask;
	}

	/**
	 * The live list is returned, so changes by callers affect this manager.
	 */
	public ArrayList<BaseTexture> getTextures() {
		return textures;
	}

	public ArrayList<BaseTexture> getTexturesToReload() {
		return texturesToReload;
	}

	/**
	 * Clears every texture's GL name and queues all of them for reload. Each texture with a load
	 * task builder adds one task to a new composite reload task, and textures without one are only
	 * queued. Pending deletions are dropped without glDeleteTextures and the framebuffer is
	 * deleted. Listeners hear of the invalidation before the task starts.
	 */
	protected void invalidateTextures() {
		if (Log.verbose) Log.info("RELOAD TEXTURES, TextureManager.invalidateTextures(), myTextures.size()=" + textures.size() + ", name=" + renderer.rendererName);
		
		usedMemoryMb = 0;

		reloadTask = new CompositeTask();
		reloadTask.setName("TextureManager.ReloadTask");

		texturesToReload.clear();

		for (int i = 0, n = textures.size(); i < n; i++) {
			BaseTexture baseTex = textures.get(i);
			// -1 makes the next bindTexture upload the texture again.
			baseTex.setGlTextureName(-1);
			texturesToReload.add(baseTex);
			AsyncTask.TaskFactory f = baseTex.getLoadTaskBuilder();
			if (f != null) {
				AsyncTask task = f.create();
				reloadTask.add(task, true);
			}
		}
		
		deletedTextureIds.clear();

		if (framebufferId != -1) {
			int[] name = {framebufferId};
			GLES20.glDeleteFramebuffers(1, name, 0);
			framebufferId = -1;
		}
		
		onTexturesInvalidated.dispatch(null);
		reloadTask.start();
	}

	/**
	 * Reports and ignores the call once the renderer is disposed; otherwise the thread is asserted
	 * and a second registration of the same texture throws.
	 */
	public void registerTexture(BaseTexture texture) {
		if (this.renderer.isDisposed()) {
			ErrorReporter.report(new IllegalStateException("PixiRenderer is already disposed, skipped"));
			return;
		}
		
		this.renderer.getFrameRenderer().assertThread();
		
		if (Log.verbose) {
			String path = texture.getPath();
			if (path == null) {
				path = texture.getName();
			}
			Log.info("registerTexture(), name=" + path + ", renderer.name=" + renderer.rendererName);
		}
		
		if (textures.contains(texture)) {
			throw new RuntimeException("Texture is already registered");
		} else {
			textures.add(texture);
			texturesToReload.add(texture);
		}
	}
	
	/**
	 * Created lazily and reused until dispose or invalidateTextures deletes it.
	 */
	public int getFramebuffer() {
		if (framebufferId == -1) {
			int[] name = new int[1];
			GLES20.glGenFramebuffers(1, name, 0);
			framebufferId = name[0];
		}
		
		return framebufferId;
	}

	/**
	 * Registration is checked at once on the calling thread, while the GL work waits for the
	 * renderer's pending tasks; the lambda keeps the bitmap reference, so the bitmap must not be
	 * recycled before that task runs.
	 */
	public void texSubImage2D(final BaseTexture baseTexture, final int tx, final int ty, final Bitmap bitmap) {
		if (!textures.contains(baseTexture)) {
			throw new RuntimeException("TextureManager.texSubImage2D(), texture is missing in myTextures, path=" + baseTexture.getPath());
		}
		
    	renderer.pendingTasks.add(() -> texSubImage2dNow(baseTexture, tx, ty, bitmap));
	}

	/**
	 * Returns silently when the renderer or its frame renderer is gone. The GL name is only queued
	 * for flushDeletedTextures, and the texture's own GL name is left as it is.
	 */
	protected void unregisterTexture(BaseTexture baseTexture) {
		if (renderer == null) {
			return;
		}
		ThreadController r = renderer.getFrameRenderer();
		if (r == null) {
			return;
		}
		r.assertThread();
	    int textureId = baseTexture.getGlTextureName();
	    if (textureId != -1) {
	    	this.deletedTextureIds.add(Integer.valueOf(textureId));

			// The same amount that bindTexture added.
			double textureMemMb = baseTexture.getWidth() * baseTexture.getHeight() * 4 / 1024.0 / 1024.0;
	    	usedMemoryMb -= textureMemMb;
	    	
	    	if (Log.verbose) {
	    	 	String path = baseTexture.getPath();
	    		if (path == null) {
	    			path = baseTexture.getName();
	    		}
	    		Log.info("Unregister texture, " + baseTexture.getWidth() + "x" + baseTexture.getHeight() + ", mb=" + textureMemMb + ", name=" + path + ", renderer.name=" + this.renderer.rendererName);
	    	}
	    }
	    else {
	    	if (Log.verbose) {
	    		Log.info("Unregister texture, texture was not bind, path=" + baseTexture.getPath() + ", skipped, name=" + this.renderer.rendererName);
	    	}
	    }
	    
	    // Unlike registerTexture, an unknown texture is not an error here.
	    this.textures.remove(baseTexture);
	    
	    int index = this.texturesToReload.indexOf(baseTexture);
	    if (index != -1) {
	    	this.texturesToReload.remove(baseTexture);
	    }
	}
	
	/**
	 * Static, so every manager shares one counter.
	 */
	private static int logCounter = 0;
	
	/**
	 * In verbose debug builds the bitmap summary is logged on every 200th call (0, 200, 400 and so
	 * on); then each queued GL name is deleted with its own call and the queue is emptied.
	 */
	protected void flushDeletedTextures() {

		if (Features.isDebug && Log.verbose && BitmapManager.getInstance() != null) {
			if (logCounter % 200 == 0) {
				Log.info("BitmapManager...\n" + BitmapManager.getInstance().describe());
			}
			logCounter++;
		}

	    if (this.deletedTextureIds.isEmpty()) {
	    	return;
	    }

	    int length = this.deletedTextureIds.size();
	    for (int i = 0; i < length; i++) {
	    	GLES20.glDeleteTextures(1, new int[] {this.deletedTextureIds.get(i).intValue()}, 0);
	    }
	    deletedTextureIds.clear();
	}
}
