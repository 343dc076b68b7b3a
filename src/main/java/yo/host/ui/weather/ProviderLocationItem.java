/*
 * Holds one weather provider's entry in the weather list, with mutable display state (description,
 * favorite flag, priority, temperature, location) that callers fill in after construction. The
 * item is created with type 1, which WeatherListAdapter draws with the station layout and holder.
 * The provider id is fixed at construction, and the "aeris" check on it is computed lazily once
 * and cached.
 */
package yo.host.ui.weather;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import yo.lib.mp.model.location.Location;

public final class ProviderLocationItem extends TitledItem {
    private final Lazy<Boolean> aerisCheck;
    private String description;
    private boolean favorite;
    private boolean loaded;
    private Location location;
    private int priority;
    private final String providerId;
    private float temperature;

    public ProviderLocationItem(String id, String name, String providerId, Location location) {
        // Type 1 routes this item to StationViewHolder in WeatherListAdapter.onCreateViewHolder;
        // the trailing null goes to TitledItem's fourth constructor argument.
        super(1, id, name, null);
        this.providerId = providerId;
        this.location = location;
        // Starts as NaN, so a NaN temperature marks an item whose temperature was never set;
        // callers need Float.isNaN to test it, since NaN never equals itself.
        this.temperature = Float.NaN;
        // Evaluated on the first isAeris call and cached; caching cannot go stale because
        // providerId is final.
        this.aerisCheck = LazyKt.lazy(() -> Intrinsics.areEqual("aeris", getProviderId()));
    }

    public final String getDescription() {
        return this.description;
    }

    public final boolean getFavorite() {
        return this.favorite;
    }

    public final Location getLocation() {
        return this.location;
    }

    public final boolean getLoaded() {
        return this.loaded;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final String getProviderId() {
        return this.providerId;
    }

    public final float getTemperature() {
        return this.temperature;
    }

    public final boolean isAeris() {
        return this.aerisCheck.getValue();
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    @Override
    public String toString() {
        // Appends id and provider id, for example "...: 12/aeris", so items stay distinguishable
        // in logs.
        return super.toString() + ": " + getId() + '/' + this.providerId;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }
}
