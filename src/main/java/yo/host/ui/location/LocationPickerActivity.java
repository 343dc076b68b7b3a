/*
 * Hosts the location picker fragment in the fragment placeholder and sends the back key to the
 * fragment first. When the fragment doesn't consume the back key, normal back handling runs.
 */
package yo.host.ui.location;

import android.os.Bundle;

import core.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;

public class LocationPickerActivity extends BaseActivity<LocationPickerFragment> {

    public LocationPickerActivity() {
        super(Host.geti().hostContext, R.id.fragment_placeholder);
    }

    @Override
    protected void doBackPressed() {
        LocationPickerFragment fragment = getFragment();
        if (fragment == null || !fragment.doBackPressed()) {
            super.onBackPressed();
        }
        // Passing 0 for both animations turns off the transition, whether the fragment consumed
        // the back press or the activity is closing.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_picker_activity);
    }

    @Override
    protected LocationPickerFragment doCreateFragment(Bundle fragmentArguments) {
        return new LocationPickerFragment();
    }
}
