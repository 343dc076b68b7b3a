package core.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.Log;

/**
 * A screen's fragment: its view comes from doCreateView, its end runs doDestroy, and the hosting
 * activity passes Back to doBackPressed first. The helpers act on the hosting activity.
 */
public abstract class BaseFragment extends Fragment {
    private String logTag = "BaseFragment";

    public String getLogTag() {
        return logTag;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    /** True when Back was handled here, which keeps the activity open. */
    public boolean doBackPressed() {
        // False by default, so the activity takes its normal Back.
        return false;
    }

    public abstract View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void doDestroy() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView()");
        return doCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.debug(logTag, "onDestroy()");
        // doDestroy runs before super.onDestroy, while the fragment has not yet finished its
        // destruction.
        doDestroy();
        super.onDestroy();
    }

    /** The hosting activity's intent, null while the fragment has no activity. */
    public Intent getIntent() {
        Activity activity = getActivity();
        // This returns null instead of throwing, unlike the helpers below, which use
        // requireActivity() and throw while the fragment is detached.
        return activity == null ? null : activity.getIntent();
    }

    /** A view of the hosting activity, this fragment's views included once they are attached. */
    public View findViewById(int id) {
        // Looks through the whole activity, so an id used in another fragment can match too.
        return requireActivity().findViewById(id);
    }

    public void setOptionsMenuEnabled(boolean enabled) {
        setHasOptionsMenu(enabled);
    }

    public void invalidateOptionsMenu() {
        requireActivity().invalidateOptionsMenu();
    }

    public void setTitle(String title) {
        requireActivity().setTitle(title);
    }

    public void finishWithResult(int resultCode, Intent data) {
        Activity activity = requireActivity();
        // The result is set before finish so that the caller receives it.
        activity.setResult(resultCode, data);
        activity.finish();
    }
}
