/*
 * Predicate that matches list items whose tag equals the stored provider id, compared null-safely
 * through Intrinsics.areEqual; WeatherListAdapter.removeItemsByTag hands it to removeAll to drop
 * every match.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ProviderIdMatcher extends Lambda<Boolean> implements Function1<ListItem, Boolean> {
    final String providerId;

    ProviderIdMatcher(String providerId) {
        super(1);
        this.providerId = providerId;
    }

    public final boolean matches(ListItem listItem) {
        return Intrinsics.areEqual(listItem.getTag(), this.providerId);
    }

    @Override
    public Boolean invoke(ListItem listItem) {
        return matches(listItem);
    }
}
