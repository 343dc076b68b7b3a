/*
 * Maps location ids to concrete landscape ids. resolveLocationId picks the landscape stored for a
 * location, with fallbacks for "#global" and for a geolocated "#home". resolveRandomLandscape then
 * swaps "#random" for the id held by a RandomLandscapeStore. The store's state lives under
 * locationManager/random in the options JSON. Writes are deferred: markPendingUpdate only sets a
 * flag, and flushPendingUpdate turns any number of marks into one write followed by invalidation.
 * Every public resolving method except getLandscapeId asserts the main thread.
 */
package yo.host;

import app.core.AppConfig;
import app.core.AppHost;
import app.core.json.JsonUtil;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;

/**
 * Resolves the landscape ids used by locations and expands the random landscape.
 */
public final class LandscapeResolver {
    /**
     * The store receives this resolver. Its state is filled by readRandomOptions and serialized by
     * writeRandomOptions.
     */
    private final RandomLandscapeStore randomStore = new RandomLandscapeStore(this);
    /**
     * Set by markPendingUpdate and cleared by flushPendingUpdate. Three marks between two flushes
     * still cause a single write.
     */
    private boolean pendingRandomUpdate;

    public LandscapeResolver() {
    }

    /**
     * Writes the random landscape options if an update was marked as pending.
     */
    public final void flushPendingUpdate() {
        if (!this.pendingRandomUpdate) {
            return;
        }
        // The flag is cleared before writing, so a second flush with no new mark returns early.
        this.pendingRandomUpdate = false;
        applyRandomOptions();
    }

    private final void applyRandomOptions() {
        writeRandomOptions();
        Options.getWrite().invalidate();
    }

    /**
     * Stores the random landscape state under "locationManager/random" of the writable options.
     */
    private final void writeRandomOptions() {
        Options write = Options.getWrite();
        Intrinsics.checkNotNullExpressionValue(write, "Options.getWrite()");
        // getOrCreateObject is used for both levels, so the store always receives an object to
        // fill, even on first save.
        JSONObject locationManager = JsonUtil.getOrCreateObject(write.getJson(), "locationManager", true);
        Intrinsics.checkNotNull(locationManager);
        JSONObject random = JsonUtil.getOrCreateObject(locationManager, "random", true);
        Intrinsics.checkNotNull(random);
        getRandomStore().writeJson(random);
    }

    /**
     * Reads the random landscape state from the stored options.
     */
    public final void readRandomOptions() throws JSONException {
        Options readSection = Options.getRead();
        Intrinsics.checkNotNullExpressionValue(readSection, "Options.getRead()");
        // Reading uses getObject rather than the creating variant, so the read options gain no new
        // sections.
        JSONObject locationManager = JsonUtil.getObject(readSection.getJson(), "locationManager");
        getRandomStore().readJson(JsonUtil.getObject(locationManager, "random"));
    }

    /**
     * Expands an abstract landscape id into a concrete one.
     */
    public final String resolveRandomLandscape(String abstractLandscapeId) {
        Intrinsics.checkNotNullParameter(abstractLandscapeId, "abstractLandscapeId");
        AppHost.Companion.getInstance().mainThread.assertThread();
        // Only the exact string "#random" is expanded. Any other id, including "#global" or
        // "#home", is returned unchanged.
        if (Intrinsics.areEqual(abstractLandscapeId, "#random")) {
            return getRandomStore().getLandscapeId();
        }
        return abstractLandscapeId;
    }

    /**
     * Marks the random landscape options as needing to be written.
     */
    public final void markPendingUpdate() {
        this.pendingRandomUpdate = true;
    }

    /**
     * Resets the remembered random landscapes.
     */
    public final void resetRandomLandscapes() {
        AppHost.Companion.getInstance().mainThread.assertThread();
        getRandomStore().reset();
    }

    /**
     * Resolves the landscape id selected for a location, which may still be abstract.
     */
    public final String resolveLocationId(String locationId) {
        String result;
        Intrinsics.checkNotNullParameter(locationId, "locationId");
        AppHost.Companion.getInstance().mainThread.assertThread();
        Host host = Host.geti();
        Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
        LocationManager locationManager = host.getModel().getLocationManager();
        // The id is first resolved (for example "#home" to a concrete location) before its info is
        // looked up. With no info, the village default below is returned.
        LocationInfo info = Location2.get(locationManager.resolveId(locationId));
        result = "com.yowindow.village";
        if (info != null) {
            String landscapeId = info.getLandscapeId();
            String homeId = locationManager.getHomeInfo().getLandscapeId();
            // Home handling applies only to the literal "#home" while geolocation is enabled.
            boolean isHome = Intrinsics.areEqual("#home", locationId) && locationManager.isGeoLocationEnabled();
            boolean isGlobal = Intrinsics.areEqual("#global", landscapeId);
            // "#global" becomes the home landscape when geolocation is on and home has one;
            // otherwise it becomes the village default.
            if (isGlobal) {
                if (!locationManager.isGeoLocationEnabled() || homeId == null) {
                    landscapeId = "com.yowindow.village";
                } else {
                    landscapeId = homeId;
                }
            }
            if (isHome) {
                // The forced home landscape wins over everything computed above. If home has none,
                // result still holds the village default and that is returned.
                if (AppConfig.forceHomeLandscape) {
                    if (homeId == null) {
                        homeId = result;
                    }
                    return homeId;
                }
                // Example: "#home" with geolocation on, a stored landscape of null and a home
                // landscape "x" gives "x". The global case was already given homeId above when one
                // existed.
                if (landscapeId == null || isGlobal) {
                    if (homeId != null) {
                        landscapeId = homeId;
                    }
                }
            }
            // A null landscape leaves the village default in result.
            if (landscapeId != null) {
                result = landscapeId;
            }
        }
        return result;
    }

    /**
     * The landscape chosen for the location (for a district, its city's), null when none is.
     */
    public final String getLandscapeId(String locationId) {
        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        // Unlike resolveLocationId, no "#global" or "#home" fallback is applied. The stored value
        // may therefore still be abstract or null.
        LocationInfo info = Location2.get(locationManager.resolveCityId(locationManager.resolveId(locationId)));
        return info == null ? null : info.getLandscapeId();
    }

    /**
     * Resolves the final landscape id used by a selected location.
     */
    public final String resolveLocationLandscape(String locationId) {
        Intrinsics.checkNotNullParameter(locationId, "locationId");
        AppHost.Companion.getInstance().mainThread.assertThread();
        // Order matters: location resolution can yield "#random" from a location's stored
        // landscape, and only the second step turns that into the store's concrete id.
        return resolveRandomLandscape(resolveLocationId(locationId));
    }

    /**
     * Null-tolerant variant: null maps to null, and any other id goes through the "#random"
     * expansion only.
     */
    public final String resolveNullableLandscape(String id) {
        AppHost.Companion.getInstance().mainThread.assertThread();
        if (id == null) {
            return null;
        }
        return resolveRandomLandscape(id);
    }

    public final RandomLandscapeStore getRandomStore() {
        return this.randomStore;
    }
}
