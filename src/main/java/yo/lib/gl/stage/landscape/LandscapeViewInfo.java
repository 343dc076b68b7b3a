/*
 * Pairs a LandscapeInfo with a view manifest that is set after construction, and exposes the
 * view's id and whether it is the night view.
 */
package yo.lib.gl.stage.landscape;

import java.util.Objects;

public final class LandscapeViewInfo {
    public static final Companion Companion = new Companion();
    public static String ID_NIGHT = "night";
    private final LandscapeInfo landscapeInfo;
    public LandscapeViewManifest manifest;

    public LandscapeViewInfo(LandscapeInfo landscapeInfo) {
        this.landscapeInfo = landscapeInfo;
    }

    public final String getId() {
        // Reads the id from the manifest, so the manifest must be set first; while it is null this
        // throws NullPointerException.
        return this.manifest.getId();
    }

    public final LandscapeInfo getLandscapeInfo() {
        return this.landscapeInfo;
    }

    public final LandscapeViewManifest getManifest() {
        return this.manifest;
    }

    public final boolean isNight() {
        // Objects.equals compares the id with ID_NIGHT, so a null id gives false.
        return Objects.equals(ID_NIGHT, getId());
    }

    public final void setManifest(LandscapeViewManifest landscapeViewManifest) {
        this.manifest = landscapeViewManifest;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
