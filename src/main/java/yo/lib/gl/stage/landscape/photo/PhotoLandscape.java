/*
 * A landscape identified by a URI whose content arrives through a delayed, lazily built preload.
 * doContributePreloadTask wraps a LazyLoadTask in myPreloadTask and adds it to the caller's group
 * behind a 2 second DelayTask. When the lazy task runs, createMainPreloadTask builds the main
 * task: it may first remove local files, then it loads the manifest. onLandscapeManifestLoad
 * refreshes timestamps for remote landscapes and persists them. glAfterMainTaskFinish then swaps
 * in the loaded info and passes control to the views controller.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import java.io.File;
import java.util.List;

import app.core.AppHost;
import app.core.Log;
import platform.android.task.DelayTask;

import landscape.url.LandscapeUrls;

import rs.lib.mp.event.Event;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.LazyLoadTask;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.TimeUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.gl.stage.landscape.RemoveLandscapeFilesTask;

public class PhotoLandscape extends Landscape {

	/**
	 * url of the landscape, its string form is also the landscape id
	 */
	private Uri myUrl;

	/**
	 * Set to true only by glAfterMainTaskFinish after the main preload task succeeds; exposed
	 * through isManifestLoaded.
	 */
	private boolean myIsManifestLoaded;

	private PhotoViewsController myViewsController;
	/**
	 * Recreated on each doContributePreloadTask call; doDispose cancels it if it is still running
	 * and drops the reference.
	 */
	private CompositeTask myPreloadTask;

	/**
	 * Returns silently on cancel, error or a disposed landscape, and logs when the collection has
	 * no info or no manifest for the id. Only remote ids get the expiration bump and the possible
	 * version check, and both changes are saved through info.apply and
	 * LandscapeInfoCollection.apply.
	 */
	private LoadTask.FinishCallback onLandscapeManifestLoad = new LoadTask.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			LandscapeManifestLoadTask loadTask = (LandscapeManifestLoadTask)event.getTask();
			if (loadTask.isCancelled()) return;
			if (loadTask.getError() != null) {
				return;
			}
			if (isDisposed()) {
				return;
			}
			LandscapeInfo info = LandscapeInfoCollection.get(loadTask.getLandscapeId());
			if (info == null) {
				Log.error("info is null", "myUrl=" + myUrl + ", loadTask.getLandscapeId()=" + loadTask.getLandscapeId());
				return;
			}
			if (info.getManifest() == null) {
				Log.error("info.manifest is null", "myUrl=" + myUrl + ", loadTask.getLandscapeId()=" + loadTask.getLandscapeId());
				return;
			}
			if (LandscapeInfo.isRemote(info.getId())) {
				updateLandscapeFileTimestamp(info);

				startCheckVersionTaskIfRequired(info);

				// store possible updates
				info.apply();
				LandscapeInfoCollection.apply();
			}
		}
	};
	
	/**
	 * The views controller joins the root part here, but it is initialized only in doInit and fed
	 * data only after the manifest preload.
	 */
	public PhotoLandscape(Uri uri) {
		this.myUrl = uri;
		myViewsController = new PhotoViewsController();
		myRootPart.add(myViewsController);
	}
	
	@Override
	protected void doDispose() {
		if (myPreloadTask != null) {
			if (!myPreloadTask.isFinished()) myPreloadTask.cancel();
			myPreloadTask = null;
		}
		
		super.doDispose();
	}
	
	@Override
	protected void doInit() {
		myViewsController.init();
	}
	
	@Override
	protected void doContributePreloadTask(CompositeTask group,	YoStage stage) {
		myPreloadTask = new CompositeTask();
		// The main task is not built until the lazy task runs; it is given the main thread, which
		// createMainPreloadTask asserts.
		LoadTask lazyLoadTask = new LazyLoadTask(AppHost.getInstance().mainThread, () -> getMainPreloadTask());
		// Runs when the lazy main task finishes, so info and assetsDir are switched before the
		// views controller continues.
		lazyLoadTask.onFinishCallback = glAfterMainTaskFinish;
		myPreloadTask.add(lazyLoadTask);
		
		myPreloadTask.setName("PhotoLandscape.myLoadTask, myUri=" + myUrl);
		// Reports the preload start through contentLoadTaskStart, using the same myPreloadTask
		// instance.
		myPreloadTask.onStartSignal.add(event -> onPreloadStart(event));
		
		// the preload runs behind a 2 second delay
		DelayTask delayTask = new DelayTask(2000L, myPreloadTask);
		group.add(delayTask, false, "successive");
		
		myPreloadTask.setName("PhotoLandscape.myPreloadTask, myUri=" + myUrl);
	}

	private void onPreloadStart(Event event) {
		contentLoadTaskStart(myPreloadTask);
	}
	
	/**
	 * Does nothing unless the main task succeeded. It replaces the info given at init with the
	 * collection entry for the URL, points assetsDir at its local path, and hands myPreloadTask to
	 * the views controller.
	 */
	private LoadTask.FinishCallback glAfterMainTaskFinish = new LoadTask.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (!event.getTask().isSuccess()) {
				return;
			}
			myIsManifestLoaded = true;
			LandscapeInfo info = LandscapeInfoCollection.get(myUrl.toString());
			PhotoLandscape.this.info = info;
			assetsDir = info.getLocalPath();
			myViewsController.afterManifestPreload(myPreloadTask);
		}
	};

	private LoadTask getMainPreloadTask() {
		return createMainPreloadTask();
	}

	/**
	 * When the info has a pending redownload and the local folder exists, file removal runs before
	 * the manifest load, and the flag is cleared and saved only if removal succeeds. When the
	 * folder is missing, the flag is cleared and saved at once.
	 */
	private CompositeTask createMainPreloadTask() {
		AppHost.getInstance().mainThread.assertThread();
		CompositeTask mainTask = new CompositeTask();
		mainTask.setName("PhotoLandscape.mainTask()");

		String landscapeId = myUrl.toString();
		final LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
		if (info != null && info.isRedownloadPending()) {
			String shortId = parseShortId(landscapeId);
			final String dirPath = LandscapeUrls.getLocalLandscapePath(shortId);
			final File dir = new File(dirPath);
			if (dir.exists()) {
				final RemoveLandscapeFilesTask removeFilesTask = new RemoveLandscapeFilesTask(landscapeId);
				mainTask.add(removeFilesTask, false, "successive");
				removeFilesTask.onFinishSignal.add(event -> {
					if (removeFilesTask.isSuccess()) {
						info.setRedownloadPending(false);
						info.apply();
						LandscapeInfoCollection.apply();
					}
				});
			}
			else {
				info.setRedownloadPending(false);
				info.apply();
				LandscapeInfoCollection.apply();
			}
		}
		
		LoadTask loadTask = new LandscapeManifestLoadTask(myUrl.toString());
		loadTask.onFinishCallback = onLandscapeManifestLoad;
		mainTask.add(loadTask, false, "successive");

		return mainTask;
	}


	/**
	 * A null url throws NullPointerException; any other string is parsed into a Uri and handled by
	 * the Uri overload.
	 */
	public static String parseShortId(String url) {
		if (url == null) throw new NullPointerException("url is null");
		Uri uri = Uri.parse(url);
		return parseShortId(uri);
	}

	/**
	 * Needs at least two path segments and returns the second; for a path /a/b/c the segments are
	 * a, b, c, so the result is b. Fewer segments throw a RuntimeException.
	 */
	public static String parseShortId(Uri uri) {
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments.size() < 2) {
			throw new RuntimeException("pathSegments.size() is less than 2, url: " + uri);
		}
		String shortId = pathSegments.get(1);
		return shortId;
	}

	private void startCheckVersionTaskIfRequired(LandscapeInfo info) {
		String id = info.getId();
		long nowMs = TimeUtils.now();
		long checkMs = info.getServerVersionCheckTimestamp();
		// at most one server version check a day
		if (LandscapeInfo.isRemote(id) && !TimeUtils.isUnset(checkMs) && (nowMs > checkMs + 86400000L)) {
			Log.info("CheckLandscapeServerVersion for " + id);
			info.setServerVersionCheckTimestamp(nowMs);
			new CheckLandscapeServerVersionTask(id).start();
		}
	}

	/**
	 * Logs the previous expiration, or "?" when it is unset, and then moves expiration to now plus
	 * 604800000 ms (7 days). The caller saves the change.
	 */
	private void updateLandscapeFileTimestamp(LandscapeInfo info) {
		long filesExpirationGmt = info.getFilesExpirationGmt();
		String id = info.getId();
		Log.info("PhotoLandscape.onManifestLoad(), id=" + id + ", lastUsed=" + (TimeUtils.isUnset(filesExpirationGmt) ? "?" : TimeUtils.formatTime(filesExpirationGmt) + " GMT"));
		// files expire a week from now
		info.setFilesExpirationGmt(TimeUtils.now() + 604800000L);
	}

	@Override
	public String toString() {
		// Prefers the manifest name, then the URL string, then the default text.
		if (info != null && info.getManifest().getName() != null) return info.getManifest().getName();
		if (myUrl != null) return myUrl.toString();
		return super.toString();
	}

	public Uri getUrl() {
		return myUrl;
	}
	
	public void setUrl(Uri url) {
		myUrl = url;
	}

	public boolean isManifestLoaded() {
		return myIsManifestLoaded;
	}
}
