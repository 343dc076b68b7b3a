package yo.host.ui.location.properties;

import android.os.Bundle;

import core.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;

/**
 * The properties of a location. LocationPropertiesFragment reads the intent's extras
 * (extra_location_id, "#home" for the home; extra_is_home; canDelete) and sets the result.
 */
public class LocationPropertiesActivity extends BaseActivity<LocationPropertiesFragment> {

    /**
     * Reads Host.geti(), so the host must exist before the activity is constructed.
     */
    public LocationPropertiesActivity() {
        super(Host.geti().hostContext, R.id.fragment_placeholder);
    }

    @Override
    protected void doBackPressed() {
        // The fragment gets the back press first. Only when it does not take it does the base
        // activity handle it.
        if (!getFragment().doBackPressed()) {
            super.doBackPressed();
        }
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_picker_activity);
    }

    @Override
    protected LocationPropertiesFragment doCreateFragment(Bundle fragmentArguments) {
        // No arguments are set; the fragment reads its values from the activity's intent.
        return new LocationPropertiesFragment();
    }

    /** The fragment asks for permissions through this activity, so the answer goes to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the base handling, for every request code.
        getFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
