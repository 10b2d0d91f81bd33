package app.account;

import android.content.DialogInterface;

import app.dao.CompteDao;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Bascule le mode enquête après sept clics
 */
public final class SurveyToggleListener implements DialogInterface.OnClickListener {
    public final HomeFragment fragment;

    public SurveyToggleListener(HomeFragment fragment) { this.fragment = fragment; }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The count lives on the fragment, so clicks from separate dialogs add up while the
        // fragment exists.
        fragment.loadingState++;
        // Every seventh click resets the count and flips subscriber.surveyMode, which is saved through
        // CompteDao. Clicks one to six change nothing visible.
        if (fragment.loadingState >= 7) {
            fragment.loadingState = 0;
            CompteDao userDao = new CompteDao(HomeFragment.rootView.getContext());
            userDao.open();
            if (HomeFragment.subscriber.surveyMode) {
                HomeFragment.subscriber.surveyMode = false;
                userDao.update(HomeFragment.subscriber);
                MainActivity.showToast(1, fragment.k(), fragment.getString(R.string.mode_survey_off));
            } else {
                HomeFragment.subscriber.surveyMode = true;
                userDao.update(HomeFragment.subscriber);
                MainActivity.showToast(1, fragment.k(), fragment.getString(R.string.mode_survey_on));
            }
        }
    }
}
