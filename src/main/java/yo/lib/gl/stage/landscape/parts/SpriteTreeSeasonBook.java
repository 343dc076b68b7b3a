/*
 * Holds the sprite tree for one season of a landscape and replaces it when the resolved season id
 * changes. Trees come from packaged assets or from a server download cached in app files, chosen
 * by fileResidence. Every season load shares the same start and finish callbacks, and onFinish2
 * swaps the old tree for the new one, detaching and reattaching the season container if the book
 * is attached. While no tree is present, a sky stub covers the land and fades out as the new
 * season fades in. A renderer restart reloads the season, at once or on the next attach, and a
 * half-day tick renews the usage record of downloaded files.
 */
package yo.lib.gl.stage.landscape.parts;

import android.content.Context;

import java.io.File;

import kotlin.Unit;

import app.core.AppHost;
import app.core.Log;
import app.core.platform.device.MemoryMonitor;
import app.render.GlRenderer;
import app.task.TimeoutTask;

import rs.lib.gl.sprite.DownloadSpriteTreeLoadTask;
import rs.lib.gl.sprite.AssetsSpriteTreeLoadTask;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeLoadTask;
import rs.lib.mp.Features;
import rs.lib.mp.Diagnostics;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.display.Container;
import rs.lib.mp.task.LoadTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.util.StringUtil;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;
import yo.lib.mp.model.location.season.SeasonRegistry;

public class SpriteTreeSeasonBook extends SeasonBook {
	/**
	 * Selects createAssetsLoadTask or createDownloadTask; any other fileResidence value makes
	 * createSeasonLoadTask throw.
	 */
	public static final int RESIDENCE_ASSETS = 1;
	public static final int RESIDENCE_SERVER = 2;
	public int fileResidence = RESIDENCE_ASSETS;

	/**
	 * Passed to DownloadSpriteTreeLoadTask, so it matters only for server residence.
	 */
	public int fileVersionIndex = 0;

    /**
     * Folder under "landscape/" on the server and in local appdata; while null, markUsedFiles does
     * nothing.
     */
    public String serverPath = null;
    protected SpriteTree mySeasonSpriteTree;
	private LandscapeStubOfSky myLandscapeStub;
	/**
	 * Only when true does the book put up a sky stub while it has no season tree.
	 */
	protected boolean myIsLandRole = true;
	/**
	 * Season id of the pending mySeasonLoadTask, null when none is pending; onFinish2 requires it
	 * set, and updateSeasonLoading compares it so a pending load of the same season is not
	 * restarted.
	 */
	private String myLoadingSeasonId = null;
	/**
	 * Whether there was context restore signal while was not attached
	 */
	private boolean myGlContextRestorePending = false;
	private SpriteTreeLoadTask mySeasonLoadTask;
	/**
	 * Alpha of the season container, raised from 0 toward 1 by onFadeTick and clamped at 1.
	 */
	private float mySeasonAlpha;
	private Timer mySeasonFadeInTimer;
	protected boolean seasonAttached;
	/**
	 * A recreated renderer needs the tree loaded again; if not attached, the reload waits for
	 * doAttach.
	 */
	private EventListener<Event> onGlContextRestored = (Event e) -> {
		if (isAttached) {
			reloadSeason();
		}
		else {
			myGlContextRestorePending = true;
		}
	};
	private EventListener<Event> onSeasonLoadStart = (Event e) -> {
		// Recorded even when disposed, so the finish callback does not warn about a missing start.
		mySeasonLoadStarted = true;
		if (isDisposed) {
			Log.debug("SpriteTreeSeasonBook LoadTask.onStartSignal(), "
					+ "but part disposed");
			return;
		}
		this.myLandscape.notifyOnSeasonLoadStart();
	};
	private boolean mySeasonLoadStarted = false;
	private LoadTask.FinishCallback onSeasonLoadFinish = new LoadTask.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			SpriteTreeLoadTask task = (SpriteTreeLoadTask)event.getTask();
            if (!mySeasonLoadStarted) {
				Log.warn("Season load start is not recorded, myPath=" + path);
			}
			mySeasonLoadStarted = false;
			// onFinish2 runs first so the new tree is in place before the landscape is told the
			// load finished.
			onFinish2();
			if (myLandscape == null) {
				String message = "myLandscape is null, isDisposed()=" +
						isDisposed + ", isAttached=" + isAttached + ", this=" + this +
						", myPath=" + path + ", mySeasonLoadTask=" + mySeasonLoadTask;
				if (mySeasonLoadTask != null) {
					message += ", mySeasonLoadTask.isCancelled()=" +
							mySeasonLoadTask.isCancelled() + ", mySeasonLoadTask.getError()=" +
							mySeasonLoadTask.getError() + ", mySeasonLoadTask.isRunning()=" +
							mySeasonLoadTask.isRunning();
				}
				throw new IllegalStateException(message);
			}
			myLandscape.notifyOnSeasonLoadFinish(task);
		}

		private void onFinish2() {
			if (mySeasonLoadTask.isRunning()) {
				throw new IllegalStateException("mySeasonLoadTask is running");
			}
			if (!mySeasonLoadTask.isStarted()) {
				throw new IllegalStateException("mySeasonLoadTask was not started");
			}
			if (myLoadingSeasonId == null) {
				throw new IllegalStateException("SeasonBook, myLoadingSeasonId is null, " +
						"skipped, this=" + this);
			}

			SpriteTreeLoadTask task = mySeasonLoadTask;
			String loadedSeasonId = myLoadingSeasonId;

			// Callbacks and loading state are cleared before the success check, so a failed load
			// still leaves the book free to start another.
			mySeasonLoadTask.onStartSignal.remove(onSeasonLoadStart);
			mySeasonLoadTask.onFinishCallback = null;
			mySeasonLoadTask = null;
			myLoadingSeasonId = null;

			if (!task.isSuccess()) {
				return;
			}

			// A tree that arrives after dispose has no owner, so it is released at once.
			if (isDisposed) {
				task.getSpriteTree().dispose();
				return;
			}

			mySeasonId = loadedSeasonId;
			// The old root is detached before its tree is disposed, and the new root is attached
			// only after mySeasonSpriteTree points to it.
			if (isAttached) detachSeason();
			if (mySeasonSpriteTree != null) {
				mySeasonSpriteTree.dispose();
			}
			mySeasonSpriteTree = task.getSpriteTree();
			if (mySeasonSpriteTree == null) {
				throw new IllegalStateException("spriteTree is null, loadedSeasonId=" + mySeasonId + ", landscape=" + myLandscape.info.getId() + ", task.error=" + task.getError());
			}
			if (isAttached) attachSeason();
		}
	};
	private EventListener onHalfDayTick = (Object e) -> {
		handleHalfDayTick(e);
	};

	private void handleHalfDayTick(Object event) {
		markUsedFiles();
	}

	private EventListener onFadeTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// With the 16 ms timer, each tick adds 16/600 ≈ 0.0267, so alpha passes 1 on the 38th
			// tick, about 0.6 s.
			mySeasonAlpha += mySeasonFadeInTimer.getDelay() / (float)600;
			if (mySeasonAlpha > 1) {
				mySeasonAlpha = 1;
				mySeasonFadeInTimer.stop();
				mySeasonFadeInTimer.getOnTick().remove(this);
				mySeasonFadeInTimer = null;
				// At full alpha the season covers the stub, so the stub is removed.
				if (myLandscapeStub != null) {
					detachLandscapeStub();
				}
			}
			reflectSeasonAlpha();
		}
	};

	public SpriteTreeSeasonBook(String root, String assetsDir) {
		super(root, assetsDir);
	}

	public SpriteTreeSeasonBook(String root) {
		super(root);
	}

	@Override
	public DisplayObject buildDobForKey(String name) {
		// Dobs can be built only while attached and with a loaded tree; either gap throws.
		if (!isAttached) {
			throw new RuntimeException("SeasonBook is not attached");
		}
		if(mySeasonSpriteTree == null) {
			throw new RuntimeException("myCurrentSpriteTree is null, name="+ name + ", seasonBook is attached");
		}
		return mySeasonSpriteTree.buildDob(name);
	}

	@Override
 	protected void doAttach() {
		// A pending restore reloads the season, which also shows the stub, so the normal attach
		// path is skipped.
		if (myGlContextRestorePending) {
			myGlContextRestorePending = false;
			reloadSeason();
			return;
		}
		if (mySeasonSpriteTree == null) {
			// Without a tree only the stub is shown; onFinish2 attaches the tree later if the book
			// is still attached.
			if (myIsLandRole) attachLandscapeStub();
			return;
		}

		if (mySeasonSpriteTree.getRoot() == null) {
			throw new RuntimeException(
					"SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, "
							+ "mySeasonId=" + mySeasonId + ", path=" + path);
		}

		getLandscape().getStage().getHalfDayTickSignal().add(onHalfDayTick);
		attachSeason();
		// The tree attached here may be for an older season; this starts a load when the resolved
		// id differs.
		updateSeasonLoading();
	}

	@Override
	protected LoadTask doCreatePreloadTask() {
		YoStage yostage = getYostage();
		GlRenderer renderer = yostage.getRenderer();
		String seasonId = resolveSeasonId();
		if (seasonId == null) {
			throw new RuntimeException("seasonId is null, momentModel...\n" + yostage.getModel().momentModel);
		}
		// Throws if a load is already pending, so two tasks never share myLoadingSeasonId.
		if (mySeasonLoadTask != null) {
			throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + mySeasonId);
		}
		mySeasonLoadTask = createSeasonLoadTask(renderer, seasonId);
		myLoadingSeasonId = seasonId;

		// The inner task stays in mySeasonLoadTask, so its finish runs onFinish2 like any later
		// load.
		LoadTask timeoutTask = new TimeoutTask(2000, mySeasonLoadTask);
		timeoutTask.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask");
		return timeoutTask;
	}

	private void mainMarkUsedFiles(String relativePath) {
		// The file name is the part after the last slash, e.g. "a/b/c" gives "c", and it must be a
		// registered season id.
		int i = relativePath.lastIndexOf("/");
		if (i == -1) throw new IllegalStateException("slash missing in path");
		String fileName = relativePath.substring(i + 1);
		if (!SeasonRegistry.ids.contains(fileName)) {
			Diagnostics.put("season", fileName);
			Diagnostics.put("filePath", relativePath);
			throw new IllegalStateException("File name is not a season");
		}
		long expirationAgeMs = AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS;
		// In debug builds the age is 43200000 ms, which is 12 hours.
		if (Features.isDebug) expirationAgeMs = 43200000L;
		YoRepository.geti().getAppDataRepository().markFileUsage(relativePath, expirationAgeMs);
	}

	@Override
	protected void doDetach() {
		if (myLandscapeStub != null) detachLandscapeStub();
		getLandscape().getStage().getHalfDayTickSignal().remove(onHalfDayTick);
		detachSeason();
	}

	@Override
	protected void doDispose() {
		// Unhooked first, so a later renderer restart cannot reload a disposed book.
		getYostage().getRenderer().createdEvent.remove(onGlContextRestored);

		if(mySeasonLoadTask != null) {
			Log.info("mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning());
			// A running task is cancelled; one that is not running only needs its callbacks
			// removed.
			if (mySeasonLoadTask.isRunning()) {
				mySeasonLoadTask.cancel();
			}
			else {
				mySeasonLoadTask.onStartSignal.remove(onSeasonLoadStart);
				mySeasonLoadTask.onFinishCallback = null;
			}
			mySeasonLoadTask = null;
		}
		if(mySeasonSpriteTree != null) {
			mySeasonSpriteTree.dispose();
			mySeasonSpriteTree = null;
		}
		if (mySeasonFadeInTimer != null) {
			mySeasonFadeInTimer.stop();
			mySeasonFadeInTimer.getOnTick().remove(onFadeTick);
			mySeasonFadeInTimer = null;
		}
		super.doDispose();
	}

	@Override
	protected void doInit() {
		getYostage().getRenderer().createdEvent.add(onGlContextRestored);
	}

	@Override
	protected void doPossibleSeasonChange() {
		updateSeasonLoading();
	}

	public void fadeInSeason() {
		if (this.myLandscape.getStage().getAnimation().isDisabled()) {
			// With animation disabled, the season shows at full alpha at once and the stub goes
			// away.
			if (myLandscapeStub != null) detachLandscapeStub();
			mySeasonAlpha = 1;
			reflectSeasonAlpha();
			return;
		}
		mySeasonAlpha = 0;
		reflectSeasonAlpha();
		if (mySeasonFadeInTimer != null) Log.error("mySeasonFadeInTimer != null");
		mySeasonFadeInTimer = new Timer(16);
		mySeasonFadeInTimer.getOnTick().add(onFadeTick);
		mySeasonFadeInTimer.start();
	}

	@Override
	public boolean isContentSet() {
		return myContentContainer != null;
	}

	private void attachLandscapeStub() {
		if (myLandscapeStub != null) {
			throw new RuntimeException("myLandscapeStub is not null");
		}
		myLandscapeStub = new LandscapeStubOfSky(getView());
		LandPart land = getView().land;
		int horizonY = land.getSkyHorizonLevel();
		((Container)dob).addChild(myLandscapeStub);
		// The stub spans from the sky horizon to the land bottom, raised by one vector-scale unit;
		// e.g. land height 800 and horizon 300 give height 500.
		myLandscapeStub.setY(horizonY - getVectorScale() * 1);
		myLandscapeStub.setWidth(land.getWidth());
		myLandscapeStub.setHeight(land.getHeight() - horizonY);
	}

	private void detachLandscapeStub() {
		((Container)dob).removeChild(myLandscapeStub);
		myLandscapeStub.dispose();
		myLandscapeStub = null;
	}

	private void attachSeason() {
		Container name;
		Log.info("SeasonBook.attachSeason(), seasonId=" + mySeasonId + ", path=" + path + ", landscape=" + ((DisplayObject)myLandscape).name);

		seasonAttached = true;
		name = mySeasonSpriteTree.getRoot();
		((Container)dob).addChild(name);
		if(name == null) {
			throw new NullPointerException("season is null");
		}
		setContentContainer(name);
		if (myLandscapeStub != null) fadeInSeason();
		doAfterAttachSeason();
		// Invalidated, then applied, so the landscape redraws with the new season.
		getLandscape().invalidate();
		getLandscape().apply();
	}

	protected void doAfterAttachSeason() {}
	protected void doBeforeDetachSeason() {}

	private void detachSeason() {
		this.seasonAttached = false;
		doBeforeDetachSeason();
		if(mySeasonFadeInTimer != null) {
			mySeasonFadeInTimer.stop();
			mySeasonFadeInTimer.getOnTick().remove(onFadeTick);
			mySeasonFadeInTimer = null;
		}
		if (myContentContainer != null) ((Container)dob).removeChild(myContentContainer);
		// An empty Container is left in place of the removed one rather than null.
		setContentContainer(new Container());
	}

	private void updateSeasonLoading() {
		String seasonId = resolveSeasonId();
		// A pending load of the wanted season is kept; one for another season is cancelled. For
		// example, showing "a", loading "b", resolved "a": b is cancelled and the method returns
		// because the current season already matches.
		if (myLoadingSeasonId != null) {
			if (StringUtil.equal(myLoadingSeasonId, seasonId)) return;
			mySeasonLoadTask.cancel();
			mySeasonLoadTask = null;
		}
        String mySeasonId = this.mySeasonId;
        boolean same = StringUtil.equal(mySeasonId, seasonId);
		if (same) return;
		GlRenderer renderer = getYostage().getRenderer();
		if (mySeasonLoadTask != null) {
			throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + mySeasonId);
		}
		mySeasonLoadTask = createSeasonLoadTask(renderer, seasonId);
		myLoadingSeasonId = seasonId;
		mySeasonLoadTask.start();
	}

	private SpriteTreeLoadTask createSeasonLoadTask(Renderer renderer, String seasonId) {
		SpriteTreeLoadTask task;
		if (fileResidence == RESIDENCE_SERVER) {
			task = createDownloadTask(renderer, seasonId);
		}
		else if (fileResidence == RESIDENCE_ASSETS) {
			task = createAssetsLoadTask(renderer, seasonId);
		}
		else {
			throw new IllegalStateException("Unexpected fileResidence=" + fileResidence);
		}
		task.onStartSignal.add(onSeasonLoadStart);
		task.onFinishCallback = onSeasonLoadFinish;
		return task;
	}

	private SpriteTreeLoadTask createAssetsLoadTask(Renderer renderer, String seasonId) {
		String url = resolveAssetsUrlForSeasonId(seasonId);
		if (url == null) throw new RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
		boolean isAssets = false;
		// resolveAssetsUrlForSeasonId always adds the 7-character "assets:" prefix, which is
		// stripped here and recorded as isAssets.
		if (url != null && url.startsWith("assets:")) {
			url = url.substring(7);
			isAssets = true;
		}
		return new AssetsSpriteTreeLoadTask((GlRenderer)renderer, url, isAssets);
	}

	private SpriteTreeLoadTask createDownloadTask(Renderer renderer, String seasonId) {
		Context context = AppHost.getInstance().getContext();
		// Files go to "appdata/landscape/<serverPath>" under the app files dir, with the same
		// relative path under the storage dir as a fallback.
		String baseUrl = AppdataServer.serverUrl + "landscape/" + serverPath;

		String relativePath = AppdataServer.buildRelativePathForLandscapeResource(serverPath + "/" + seasonId);
		String dirRelativePath = "appdata/landscape/" + serverPath;
		File dir = new File(context.getFilesDir(), dirRelativePath);
		DownloadSpriteTreeLoadTask task = new DownloadSpriteTreeLoadTask(seasonId, fileVersionIndex, (GlRenderer)renderer, dir, baseUrl);
		task.setFallbackDir(new File(MemoryMonitor.getStorageDir(context), dirRelativePath));
		// Each downloaded file gets its usage record marked as soon as it is ready.
		task.onFileReady.add((EventListener<Event>) (e) -> markFilePathUsed(relativePath, e));
		task.onStartSignal.add((e) -> startContentLoad(task, e));
		return task;
	}

	private void markFilePathUsed(String path, Event e) {
		mainMarkUsedFiles(path);
	}

	private void startContentLoad(DownloadSpriteTreeLoadTask task, Event e) {
		getLandscape().contentLoadTaskStart(task);
	}

	private String resolveAssetsUrlForSeasonId(String seasonId) {
		String dir = getLandscape().assetsDir;
		// The book's own assetsDir overrides the landscape's.
		if (this.assetsDir != null) {
			dir = this.assetsDir;
		}
		String result = "assets:" + dir + "/" + seasonId;
		return result;
	}

	private void reloadSeason() {
		GlRenderer renderer = getYostage().getRenderer();
		// The current container is dropped and the stub shown, and a fresh load starts even for
		// the same season id, because the tree itself must be built again.
		if(myContentContainer != null) detachSeason();
		if(myLandscapeStub == null && myIsLandRole) attachLandscapeStub();

		if (mySeasonLoadTask != null) {
			mySeasonLoadTask.cancel();
		}

		String seasonId = resolveSeasonId();
		mySeasonLoadTask = createSeasonLoadTask(renderer, seasonId);
		myLoadingSeasonId = seasonId;

		mySeasonLoadTask.start();
	}

	private void reflectSeasonAlpha() {
		myContentContainer.setAlpha(mySeasonAlpha);
	}

	private void markUsedFiles() {
		// Files in the assets have no server path and no appdata record.
		if (mySeasonId == null || serverPath == null) return;

		String relativePath = AppdataServer.buildRelativePathForLandscapeResource(serverPath + "/" + mySeasonId);

		// Marking runs on the main thread, where isDisposed is checked again, because the book may
		// be disposed before the post runs.
		AppHost.getInstance().mainThread.post(() -> markFileUsedUnlessDisposed(relativePath));
	}

	private Unit markFileUsedUnlessDisposed(String relativePath) {
		if (isDisposed) return null;
		mainMarkUsedFiles(relativePath);
		return null;
	}

	public void setServerResidenceForNativeLandscape(Landscape landscape, int fileVersionIndex) {
		// Takes effect on the next createSeasonLoadTask, since fileResidence is read only when a
		// load task is created.
		this.fileResidence = SpriteTreeSeasonBook.RESIDENCE_SERVER;
		this.serverPath = AppdataServer.resolveNativeLandscapePath(landscape.info.getId());
		this.fileVersionIndex = fileVersionIndex;
	}
}
