/*
 * Builds and recognizes landscape URLs on a configurable server, and maps landscape ids to local
 * storage paths. Every URL builder and check reads the static serverUrl each time it runs, so
 * reassigning serverUrl changes every URL built afterwards. Short ids are the part of a landscape
 * id after its first slash, and they feed getLocalLandscapePath and the /l/ URL builders.
 * appendDefaultParams needs setDefaultParams to have been given a non-null map first, because it
 * throws while defaultParams is null.
 */
package landscape.url;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.collection.KeyValueMap;
import rs.lib.mp.file.FileSystem;

public final class LandscapeUrls {
    /**
     * Query parameters that appendDefaultParams adds to a URL. Being static, they are shared by
     * every caller, even though they are set through the instance method setDefaultParams.
     */
    public static KeyValueMap<String, String> defaultParams;
    public static final LandscapeUrls instance = new LandscapeUrls();
    /**
     * The landscape server's base address. Tests and runs point it at the stand-in server in
     * stubs/.
     */
    public static String serverUrl = "http://landscape.weatherview.example";

    private LandscapeUrls() {
    }

    /**
     * Local folder one level below the file system root; for example, a root of /data gives
     * /data/landscape.
     */
    public static final String getLandscapeDir() {
        return FileSystem.instance.getRootPath() + "/landscape";
    }

    /**
     * Returns everything after the first slash, so "abc/def/g" gives "def/g" and "abc/" gives an
     * empty string. An id without a slash throws IllegalStateException.
     */
    public static final String getShortId(String landscapeId) {
        int index = landscapeId.indexOf("/");
        if (index == -1) {
            throw new IllegalStateException("/ not found in " + landscapeId);
        }
        return landscapeId.substring(index + 1);
    }

    /**
     * True only for a URL on the landscape server that also contains "#commento" somewhere in it;
     * null gives false.
     */
    public static final boolean isCommentoUrl(String url) {
        if (url == null) {
            return false;
        }
        return isLandscapeUrl(url) && url.contains("#commento");
    }

    public static final boolean isLandscapeUrl(String url) {
        if (url != null && (url.startsWith(serverUrl) || url.startsWith(serverUrl.replace("http://", "https://")))) {
            return true;
        }
        return false;
    }

    /**
     * Joins the landscape folder and the short id; for example, root /data and id def give
     * /data/landscape/def.
     */
    public static final String getLocalLandscapePath(String shortId) {
        return getLandscapeDir() + "/" + shortId;
    }

    /**
     * A landscape's files live under /l/<shortId>/ on the server, and getThumbnailUrl builds the
     * same form with thumb.jpg as the file name.
     */
    public static final String getFileUrl(String shortId, String fileName) {
        return serverUrl + "/l/" + shortId + "/" + fileName;
    }

    public static final String getLandscapeUrl(String shortId) {
        return serverUrl + "/l/" + shortId;
    }

    public static final String getThumbnailUrl(String shortId) {
        return serverUrl + "/l/" + shortId + "/thumb.jpg";
    }

    public final String appendDefaultParams(String inputUrl) {
        KeyValueMap<String, String> params = defaultParams;
        if (params != null) {
            for (String key : params.keys()) {
                KeyValueMap<String, String> currentParams = defaultParams;
                if (currentParams != null) {
                    String value = currentParams.get(key);
                    StringBuilder builder = new StringBuilder();
                    builder.append(inputUrl);
                    // The first parameter starts the query, the rest are joined with "&"
                    String separator = "?";
                    if (inputUrl.contains(separator)) {
                        separator = "&";
                    }
                    builder.append(separator);
                    inputUrl = builder.toString() + key + "=" + value;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("defaultParams");
                    throw null;
                }
            }
            return inputUrl;
        }
        Intrinsics.throwUninitializedPropertyAccessException("defaultParams");
        throw null;
    }

    public final void setDefaultParams(KeyValueMap<String, String> params) {
        defaultParams = params;
    }
}
