/*
 * Loads a photo landscape for a stage. doInit creates a PhotoLandscape from the URL and
 * initializes it with a fresh info whose default view wants a sky and is sized to the device
 * density. It then adds the landscape's preload task as a non-progressable child. If the task ends
 * cancelled, the landscape is disposed and cleared.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import lib.base.DeviceProfile;

import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;

public class PhotoLandscapeLoadTask extends LandscapeLoadTask {
	
	private Uri myUrl;
	
	public PhotoLandscapeLoadTask(YoStage stage, Uri url) {
		super(stage, url.toString());
		myUrl = url;
		setName("PhotoLandscapeLoadTask, uri:" + url);
	}
	
	/**
	 * The view size is 1024x768 scaled by density and truncated to int; for example, density 1.5
	 * gives 1536x1152 and density 2 gives 2048x1536.
	 */
	private LandscapeInfo createCleanInfo() {
		float density = DeviceProfile.density;
		
		// **************************
		// info
		LandscapeInfo info = new LandscapeInfo(myUrl.toString());
		
		// **************************
		// manifest
		LandscapeManifest manifest = new LandscapeManifest();
		LandscapeViewManifest viewManifest = manifest.getDefaultView();
		viewManifest.setWantSky(true);
		viewManifest.setWidth((int)(1024 * density));
		viewManifest.setHeight((int)(768 * density));
		info.setManifest(manifest);
		
		return info;
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		// Runs after super.doFinish, so a cancelled load disposes the half-built landscape and
		// leaves the landscape field null.
		if (isCancelled()) {
			if (landscape != null) {
				landscape.dispose();
				landscape = null;
			}
		}
	}
	
	@Override
	protected void doInit() {
		super.doInit();
		Landscape landscape = new PhotoLandscape(myUrl);
		LandscapeInfo info = createCleanInfo();
		landscape.init(myYoStage, info);
		LoadTask preloadTask = landscape.createPreloadTask(myYoStage);
		preloadTask.setProgressable(false);
		add(preloadTask, false);
		// The field is assigned only after the preload child is added, so doFinish can dispose it
		// if the load is cancelled.
		this.landscape = landscape;
	}
}
