/*
 * RecyclerView adapter for the weather provider list, mixing current providers, stations, loading,
 * error, title and link rows in one list whose item type picks the view holder. Items live in one
 * mutable list; each mutator pairs its change with the matching notify call. Clicks on
 * current-provider rows run onItemClick, which keeps at most one selected item per type and
 * reports the new index; station, link and retry clicks are forwarded to externally set listeners,
 * read at click time so they can be set after the rows are created.
 */
package yo.host.ui.weather;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import lib.base.android.ui.view.ViewUtils;
import rs.lib.mp.Features;
import rs.lib.mp.locale.Localizer;
import yo.app.R;

public final class WeatherListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Displayed items in order; positions handed to listeners index into this list.
     */
    private List<ListItem> items = new ArrayList();
    /**
     * Listeners receive the adapter position of the clicked row, or nothing for retry; each may be
     * null, in which case the click is ignored.
     */
    private Function1<? super Integer, Unit> linkClickListener;
    private Function1<? super Integer, Unit> onSelectedListener;
    private Function0<Unit> retryListener;
    private Function1<? super Integer, Unit> stationClickListener;
    /**
     * Called after each bind with the bound item.
     */
    private Function1<? super ListItem, Unit> bindListener;

    private final BaseViewHolder createErrorViewHolder(View view) {
        // Runs on every bind: it reattaches the click listener and resets the localized texts, so
        // recycled rows stay correct.
        return BaseViewHolder.Companion.create(view, (position, item, itemView) -> {
            Button button = (Button) itemView.findViewById(R.id.button);
            button.setOnClickListener(clicked -> {
                // Read at click time, so a listener set after binding still takes effect.
                Function0<Unit> listener = getRetryListener();
                if (listener != null) {
                    listener.invoke();
                }
            });
            button.setText(Localizer.get("Retry"));
            TextView message = itemView.findViewById(R.id.message);
            message.setText(Localizer.get("Error"));
            return Unit.INSTANCE;
        });
    }

    private final BaseViewHolder createLinkViewHolder(View view) {
        return BaseViewHolder.Companion.create(view, (position, item, itemView) -> {
            TextView link = (TextView) itemView.findViewById(R.id.link);
            String text = Localizer.get("Add your weather station");
            SpannableString string = new SpannableString(text);
            // Underlines the whole text so the row looks like a link.
            string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
            link.setText(string);
            link.setOnClickListener(clicked -> {
                Function1<Integer, Unit> listener = getLinkClickListener();
                if (listener != null) {
                    // Reports the position captured at bind time.
                    listener.invoke(position);
                }
            });
            return Unit.INSTANCE;
        });
    }

    // Selects the item and deselects the selected item of the same type.
    private final void onItemClick(int index) {
        ListItem item = this.items.get(index);
        int type = item.getType();
        if (item.isSelected()) {
            // Clicking an already selected item changes nothing and does not call the selection
            // listener.
            return;
        }
        // Finds the first selected item sharing this type; selectedIndex ends as -1 when there is
        // none. Items of other types keep their selection.
        Iterator<ListItem> it = this.items.iterator();
        int selectedIndex = 0;
        while (true) {
            if (!it.hasNext()) {
                selectedIndex = -1;
                break;
            }
            ListItem next = it.next();
            if (next.isSelected() && next.getType() == type) {
                break;
            }
            selectedIndex++;
        }
        // Example: with A(type 0, selected), B(type 0), C(type 1, selected), clicking B at index 1
        // finds A at 0, deselects it and selects B, while C stays selected.
        if (selectedIndex != -1) {
            this.items.get(selectedIndex).setSelected(false);
            notifyItemChanged(selectedIndex);
        }
        this.items.get(index).setSelected(true);
        notifyItemChanged(index);
        if (index >= 0) {
            Function1<? super Integer, Unit> listener = this.onSelectedListener;
            if (listener != null) {
                listener.invoke(index);
            }
        }
    }

    public final void addItem(ListItem item) {
        this.items.add(item);
        // The new item sits at the last index, so only that row is inserted.
        notifyItemInserted(this.items.size() - 1);
    }

    public final void addItems(List<? extends ListItem> newItems) {
        this.items.addAll(newItems);
        // Redraws everything rather than reporting a range insert.
        notifyDataSetChanged();
    }

    // When the flag is on, at most one item may be selected.
    public final void checkSingleCurrent() {
        boolean valid = false;
        // The check runs only in debug builds; release builds always pass.
        if (!Features.isDebug) {
            valid = true;
        } else {
            List<ListItem> selected = new ArrayList<>();
            // Counts selected items of every type, so two selected items of different types also
            // fail, even though onItemClick allows one per type.
            for (ListItem item : this.items) {
                if (item.isSelected()) {
                    selected.add(item);
                }
            }
            if (selected.size() < 2) {
                valid = true;
            }
        }
        if (!valid) {
            throw new IllegalStateException("Check failed.");
        }
    }

    public final ListItem getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int index) {
        return this.items.get(index).getType();
    }

    public final Function1<Integer, Unit> getStationClickListener() {
        return (Function1<Integer, Unit>) this.stationClickListener;
    }

    public final Function1<Integer, Unit> getLinkClickListener() {
        return (Function1<Integer, Unit>) this.linkClickListener;
    }

    public final Function0<Unit> getRetryListener() {
        return this.retryListener;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, int index) {
        // The holder is bound before bindListener runs, so the listener sees the row already
        // drawn.
        baseViewHolder.bind(index, this.items.get(index));
        Function1<? super ListItem, Unit> listener = this.bindListener;
        if (listener != null) {
            listener.invoke(this.items.get(index));
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseViewHolder holder;
        // View types: 0 current provider, 1 station, 2 loading, 4 error, 5 title, 6 link; any
        // other value, including 3, throws.
        switch (viewType) {
            case 0:
                View view = ViewUtils.getLayoutInflater(viewGroup).inflate(R.layout.current_provider_item_layout, viewGroup, false);
                CurrentProviderViewHolder currentProviderHolder = new CurrentProviderViewHolder(view);
                holder = currentProviderHolder;
                // Current-provider clicks go through onItemClick, which updates selection before
                // notifying onSelectedListener.
                currentProviderHolder.setOnItemClickListener(position -> {
                    onItemClick(position);
                    return Unit.INSTANCE;
                });
                break;
            case 1:
                View stationView = ViewUtils.getLayoutInflater(viewGroup).inflate(R.layout.station_item_layout, viewGroup, false);
                StationViewHolder stationHolder = new StationViewHolder(stationView);
                holder = stationHolder;
                // Station clicks bypass selection and go straight to the external listener, read
                // at click time.
                stationHolder.setOnStationClickListener(position -> {
                    Function1<Integer, Unit> listener = getStationClickListener();
                    if (listener != null) {
                        listener.invoke(position);
                    }
                    return Unit.INSTANCE;
                });
                break;
            case 2:
                View loadingView = ViewUtils.getLayoutInflater(viewGroup).inflate(R.layout.loading_item_layout, viewGroup, false);
                BaseViewHolder loadingViewHolder = new LoadingViewHolder(loadingView, loadingView);
                holder = loadingViewHolder;
                break;
            case 4:
                View errorView = ViewUtils.getLayoutInflater(viewGroup).inflate(R.layout.error_item_layout, viewGroup, false);
                holder = createErrorViewHolder(errorView);
                break;
            case 5:
                // Title rows have no layout file: a plain TextView is built here and TitleBinder
                // sets its padding, style and text on each bind.
                TextView titleView = new TextView(viewGroup.getContext());
                holder = BaseViewHolder.Companion.create(titleView, new TitleBinder(viewGroup, titleView));
                break;
            case 6:
                View linkView = ViewUtils.getLayoutInflater(viewGroup).inflate(R.layout.link_item_layout, viewGroup, false);
                holder = createLinkViewHolder(linkView);
                break;
            default:
                throw new Error("Not implemented");
        }
        return holder;
    }

    public final void refreshItem(TitledItem titledItem) {
        // Searches by identity, not equals; an item no longer in the list leaves i at -1 and
        // nothing is redrawn.
        int i = 0;
        Iterator<ListItem> it = this.items.iterator();
        while (true) {
            if (!it.hasNext()) {
                i = -1;
                break;
            } else if (it.next() == titledItem) {
                break;
            } else {
                i++;
            }
        }
        if (i != -1) {
            notifyItemChanged(i);
        }
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    public final void removeItemsByType(int type) {
        // Removes every item whose type equals the argument. The list is redrawn only if something
        // was removed.
        if (CollectionsKt.removeAll(this.items, new ItemIdMatcher(type))) {
            notifyDataSetChanged();
        }
    }

    public final void removeItemsByTag(String tag) {
        // Removes every item whose tag equals the argument, with a null tag matching untagged
        // items; redraws only when something was removed.
        if (CollectionsKt.removeAll(this.items, new ProviderIdMatcher(tag))) {
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the item by identity and selects it as if clicked, so the same-type deselection and
     * onSelectedListener apply; an absent or already selected item changes nothing.
     */
    public final void selectLocation(ProviderLocationItem providerLocationItem) {
        int found = -1;
        Iterator<ListItem> it = this.items.iterator();
        int index = 0;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            int next = index + 1;
            if (it.next() == providerLocationItem) {
                found = index;
                break;
            }
            index = next;
        }
        if (found >= 0) {
            onItemClick(found);
        }
    }

    public final void setLinkClickListener(Function1<? super Integer, Unit> listener) {
        this.linkClickListener = listener;
    }

    public final void setOnBindListener(Function1<? super ListItem, Unit> listener) {
        this.bindListener = listener;
    }

    public final void setOnSelectedListener(Function1<? super Integer, Unit> listener) {
        this.onSelectedListener = listener;
    }

    public final void setOnStationClickListener(Function1<? super Integer, Unit> listener) {
        this.stationClickListener = listener;
    }

    public final void setRetryListener(Function0<Unit> listener) {
        this.retryListener = listener;
    }
}
