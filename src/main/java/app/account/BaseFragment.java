/*
 * An abstract Fragment base whose short final methods forward to getContext, getActivity,
 * getParentFragmentManager, getString and startActivity, and whose startActivity override catches
 * ActivityNotFoundException.
 */
package app.account;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * The app's screens: a Fragment with the short names its code uses for its context, its activity,
 * its fragment manager, its strings and starting an activity.
 */
public abstract class BaseFragment extends Fragment {

    public final Context k() {
        return getContext();
    }

    public final FragmentActivity h() {
        return getActivity();
    }

    public final FragmentManager n() {
        // getParentFragmentManager throws if the fragment is not attached to a manager.
        return getParentFragmentManager();
    }

    public final String r(int resId) {
        return getString(resId);
    }

    /**
     * The one-argument startActivity passes null options to the overridden two-argument form
     * below.
     */
    public final void S(Intent intent) {
        startActivity(intent);
    }

    /**
     * Where no installed app handles the intent, such as a store link on a device without a store
     * app, nothing starts.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        try {
            super.startActivity(intent, options);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
