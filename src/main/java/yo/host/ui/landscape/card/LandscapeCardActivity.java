/*
 * Shows the landscape card fragment in the location picker layout, builds it from the given
 * arguments, and lets it handle Back before the activity does.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import core.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;

/**
 * The landscape card screen. Its intent's extras are the fragment's arguments
 * (LandscapeCardFragment.createArguments); its result is the fragment's.
 */
public class LandscapeCardActivity extends BaseActivity<LandscapeCardFragment> {

    public LandscapeCardActivity() {
        super(Host.geti().hostContext, R.id.fragment_placeholder);
    }

    @Override
    protected void doBackPressed() {
        LandscapeCardFragment fragment = getFragment();
        // The activity's own Back handling runs only when there is no fragment yet or the fragment
        // does not consume the press.
        if (fragment == null || !fragment.doBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_picker_activity);
    }

    @Override
    protected LandscapeCardFragment doCreateFragment(Bundle fragmentArguments) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        // The arguments are set before the fragment is returned, so they are in place when it is
        // attached.
        fragment.setArguments(fragmentArguments);
        return fragment;
    }
}
