package core.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import yo.app.R;

/**
 * A screen: doCreate builds its views; with a placeholder id, the fragment from doCreateFragment
 * goes into that container. Back goes to doBackPressed, whose default closes the screen.
 */
public abstract class BaseActivity<F extends Fragment> extends AppCompatActivity {
    protected final Context hostContext;
    private final int fragmentPlaceholderId;
    private F fragment;
    private Toolbar actionBarToolbar;
    private boolean inBackPressed;

    public BaseActivity(Context hostContext) {
        // A placeholder id of 0 means the screen has no fragment.
        this(hostContext, 0);
    }

    public BaseActivity(Context hostContext, int fragmentPlaceholderId) {
        this.hostContext = hostContext;
        this.fragmentPlaceholderId = fragmentPlaceholderId;
    }

    protected abstract void doCreate(Bundle savedInstanceState);

    /** The fragment for the placeholder, made from the intent's extras. */
    protected F doCreateFragment(Bundle fragmentArguments) {
        return null;
    }

    /** Called for Back; calling onBackPressed() from here closes the screen. */
    protected void doBackPressed() {
        onBackPressed();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // doCreate runs first, so the layout holding the placeholder exists before a fragment is
        // added to it.
        doCreate(savedInstanceState);
        if (fragmentPlaceholderId == 0) return;
        // After a re-creation, the fragment manager has already restored the fragment; reuse it
        // instead of adding a second one.
        fragment = (F) getSupportFragmentManager().findFragmentById(fragmentPlaceholderId);
        if (fragment == null) {
            // The arguments are null when the intent carries no extras.
            fragment = doCreateFragment(getIntent().getExtras());
            // commitNow makes getFragment() usable as soon as onCreate returns.
            getSupportFragmentManager().beginTransaction().add(fragmentPlaceholderId, fragment).commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        // The Back of doBackPressed itself, which reaches this again, takes the default way.
        if (inBackPressed) {
            super.onBackPressed();
            return;
        }
        // The finally resets the flag even if doBackPressed throws, so a later Back is not sent
        // straight to the default.
        inBackPressed = true;
        try {
            doBackPressed();
        } finally {
            inBackPressed = false;
        }
    }

    public F getFragment() {
        return fragment;
    }

    /** The layout's toolbar (id toolbar), made the action bar on first use. */
    public Toolbar getActionBarToolbar() {
        // The toolbar is looked up and made the action bar once only.
        if (actionBarToolbar == null) {
            actionBarToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(actionBarToolbar);
        }
        return actionBarToolbar;
    }

    /** To the up intent (the declared parent when null), or back when there is none. */
    public static void navigateUpOrBack(Activity activity, Intent upIntent) {
        // The declared parent comes from the manifest.
        if (upIntent == null) upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent == null) {
            // With no parent this is a plain Back, which in a BaseActivity goes through
            // doBackPressed.
            activity.onBackPressed();
            return;
        }
        NavUtils.navigateUpTo(activity, upIntent);
    }
}
