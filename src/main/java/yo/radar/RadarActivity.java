package yo.radar;

import android.os.Bundle;

import core.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;

/**
 * The radar screen. RadarFragment reads its settings from this activity's intent (extra_base_url,
 * extra_lat, extra_long, extra_resolved_location_id, extra_loc_cat, extra_api, extra_network_id,
 * extra_content_provider_id) and finds its views in this activity's layout.
 */
public class RadarActivity extends BaseActivity<RadarFragment> {

    public RadarActivity() {
        // The fragment goes into R.id.fragment_placeholder, which must be in the layout that
        // doCreate sets.
        super(Host.geti().hostContext, R.id.fragment_placeholder);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.radar_activity);
    }

    @Override
    protected RadarFragment doCreateFragment(Bundle fragmentArguments) {
        // The fragment reads its settings from the activity's intent, so fragmentArguments are not
        // used.
        return new RadarFragment();
    }
}
