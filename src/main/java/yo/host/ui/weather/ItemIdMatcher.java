/*
 * Predicate that matches a list item when its type equals the stored type;
 * WeatherListAdapter.removeItemsByType hands it to removeAll.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ItemIdMatcher extends Lambda<Boolean> implements Function1<ListItem, Boolean> {
    final int type;

    ItemIdMatcher(int type) {
        super(1);
        this.type = type;
    }

    public final boolean matches(ListItem listItem) {
        return listItem.getType() == this.type;
    }

    @Override
    public Boolean invoke(ListItem listItem) {
        return matches(listItem);
    }
}
