/*
 * Adapter for a ListView or spinner of weather providers, drawing each ProviderEntry's title,
 * optional summary, selection mark and optional weather reading. The selection is one index shared
 * by all rows: in radio mode a checked radio updates it through onRadioChecked and fires
 * onSelectionChange, otherwise a selector view is activated on the matching row. Weather data
 * comes from a map keyed by entry id. setShowRadio, setShowWeather and setLayoutId only change
 * fields read in getView, so they take effect on the next redraw.
 */
package yo.host.ui.weather;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import lib.base.android.ui.view.ViewUtils;
import rs.lib.mp.event.Signal;

import yo.app.R;
import yo.host.ui.weather.model.ProviderEntry;

public class ProviderSelectAdapter extends BaseAdapter {
    // Dispatched when a radio button gets checked.
    public Signal onSelectionChange = new Signal<>();
    private List<ProviderEntry> mEntries;
    /**
     * Default row layout; setLayoutId replaces it, and the layout must contain title, summary,
     * temperature, weather_icon and progress views plus radio_button or selector for the chosen
     * mode.
     */
    private int mLayoutId = R.layout.current_provider_item_layout;
    /**
     * Chooses the selection widget: radio buttons when true, otherwise an activated selector view.
     */
    private boolean mShowRadio = false;
    private boolean mShowWeather;
    /**
     * Index of the selected entry, or -1 when none is selected, in which case no row matches.
     */
    private int mSelectedIndex = -1;
    /**
     * Last row view drawn as selected in selector mode; never set in radio mode.
     */
    private View mSelectedView;
    /**
     * Keyed by ProviderEntry.id; when null, the weather section of each row is left untouched.
     */
    private Map<String, WeatherInfo> mWeatherInfoMap;

    public ProviderSelectAdapter(List<ProviderEntry> list, int selectedIndex, Map<String, WeatherInfo> map) {
        this.mSelectedIndex = selectedIndex;
        this.mWeatherInfoMap = map;
        this.mEntries = list;
    }

    /**
     * Only the checking transition counts; the unchecked callback from the old radio is ignored.
     * setSelectedIndex redraws all rows, which unchecks the previously selected radio.
     */
    private void onRadioChecked(int position, CompoundButton button, boolean checked) {
        if (checked) {
            setSelectedIndex(position);
            this.onSelectionChange.dispatch(null);
        }
    }

    @Override
    public int getCount() {
        return this.mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getSelectedIndex() {
        return this.mSelectedIndex;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Reuses the recycled row when the list passes one, so every view state below must be
        // reset on each call.
        if (view == null) {
            view = ViewUtils.getLayoutInflater(viewGroup).inflate(this.mLayoutId, viewGroup, false);
        }
        ProviderEntry entry = (ProviderEntry) getItem(position);
        String title = entry.title;
        ((TextView) view.findViewById(R.id.title)).setText(title);
        TextView summaryView = (TextView) view.findViewById(R.id.summary);
        boolean isEmpty = TextUtils.isEmpty(entry.summary);
        boolean hasSummary = !isEmpty;
        // The summary shows only when it is non-empty.
        summaryView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (hasSummary) {
            summaryView.setText(entry.summary);
        }
        if (this.mShowRadio) {
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_button);
            // Detaches the old listener first so that setChecked on a recycled row does not report
            // a change for the row's previous position.
            radioButton.setOnCheckedChangeListener(null);
            radioButton.setChecked(position == this.mSelectedIndex);
            // Captures this call's position, so a click reports the position currently shown in
            // this row.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    ProviderSelectAdapter.this.onRadioChecked(position, compoundButton, checked);
                }
            });
        } else {
            View selector = view.findViewById(R.id.selector);
            boolean selected = position == this.mSelectedIndex;
            selector.setActivated(selected);
            if (selected) {
                this.mSelectedView = view;
            }
        }
        String id = entry.id;
        Map<String, WeatherInfo> map = this.mWeatherInfoMap;
        // Null when there is no map or no entry for this id.
        WeatherInfo info = map != null ? map.get(id) : null;
        TextView temperatureView = (TextView) view.findViewById(R.id.temperature);
        ImageView iconView = (ImageView) view.findViewById(R.id.weather_icon);
        // With weather shown, a missing entry means the reading is still pending, so a progress
        // view replaces temperature and icon.
        if (this.mShowWeather && this.mWeatherInfoMap != null) {
            if (info == null) {
                temperatureView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            } else {
                // A reading without a temperature still shows its icon; only the text is hidden.
                if (info.temperature == null) {
                    temperatureView.setVisibility(View.GONE);
                } else {
                    temperatureView.setVisibility(View.VISIBLE);
                    temperatureView.setText(info.temperature);
                }
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(info.iconId);
                view.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }
        return view;
    }

    public void setLayoutId(int layoutId) {
        this.mLayoutId = layoutId;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.mSelectedIndex = selectedIndex;
        // Redraws every row, since both the old and new selected rows change.
        notifyDataSetChanged();
    }

    public void setShowRadio(boolean showRadio) {
        this.mShowRadio = showRadio;
    }

    public void setShowWeather(boolean showWeather) {
        this.mShowWeather = showWeather;
    }
}
