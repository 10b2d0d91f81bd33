package app.account;

import android.content.Context;
import android.content.Intent;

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
        return getParentFragmentManager();
    }

    public final String r(int resId) {
        return getString(resId);
    }

    public final void S(Intent intent) {
        startActivity(intent);
    }
}
