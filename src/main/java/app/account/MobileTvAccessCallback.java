/*
 * Applies a mobile TV access reply to the shared state of HomeFragment and MainActivity. On an
 * "Ok" reply it splits the message, stores the login and the reference date in MainActivity
 * statics, saves HomeFragment.subscriber with the end of validity through CompteDao, then shows
 * the remaining days in acesIcon, titleText and lineAppBar. HomeFragment.rootView and subscriber
 * must be set before a reply arrives.
 */
package app.account;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.dao.CompteDao;
import app.decoder.PaymentResponse;
import app.model.Subscription;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

/**
 * Parses the payment message into mobile TV login, reference date and end of validity. It saves the
 * subscriber and updates the title, icon and app bar line.
 */
public final class MobileTvAccessCallback implements Callback<PaymentResponse> {
    public MobileTvAccessCallback() {
    }

    @Override
    public final void onFailure(Call<PaymentResponse> apiCall, Throwable t) {
    }

    @Override
    public final void onResponse(Call<PaymentResponse> apiCall, Response<PaymentResponse> apiResponse) {
        PaymentResponse paymentResponse = apiResponse.body();
        if (paymentResponse == null || !paymentResponse.getState().equals("Ok")) {
            return;
        }
        CompteDao compteDao = new CompteDao(HomeFragment.rootView.getContext());
        compteDao.open();
        // The message is "<prefix>|<mobile TV login>|<reference date>|<valid until>"
        String afterPrefix = paymentResponse.getMsg().substring(paymentResponse.getMsg().indexOf("|") + 1);
        // With "P|user7|d1|d2", afterPrefix is "user7|d1|d2", the login is "user7" and datesPart
        // is "d1|d2". A message with no second bar makes indexOf return -1, so substring throws
        // and nothing is saved.
        MainActivity.mobileTvLogin = afterPrefix.substring(0, afterPrefix.indexOf("|"));
        String datesPart = afterPrefix.substring(afterPrefix.indexOf("|") + 1);
        // Starts from the stored value, so a failed parse keeps the old end of validity.
        Date validUntil = HomeFragment.subscriber.accessEndDate;
        try {
            // If this parse succeeds but the next fails, the new reference date stays and
            // validUntil is kept.
            MainActivity.referenceDate = new SimpleDateFormat("dd/MM/yyyy").parse(datesPart.substring(0, datesPart.indexOf("|")));
            // This second part must carry time and milliseconds as well; a date-only value fails
            // here and keeps the stored end.
            validUntil = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS").parse(datesPart.substring(datesPart.indexOf("|") + 1));
        } catch (Exception ignored) {
        }
        HomeFragment.subscriber.accessEndDate = validUntil;
        // The subscriber is saved even when both parses failed, with its end of validity
        // unchanged.
        compteDao.update(HomeFragment.subscriber);
        compteDao.close();
        try {
            Subscription subscription = HomeFragment.subscriber;
            Date currentValidUntil = subscription.accessEndDate;
            if (currentValidUntil == null) {
                // A missing end of validity becomes 24 hours ago, so it counts as expired.
                currentValidUntil = new Date(System.currentTimeMillis() - 86400000L);
            }
            subscription.accessEndDate = currentValidUntil;
            // 0 is View.VISIBLE; the icon is shown before the day count is computed.
            MainActivity.acesIcon.setVisibility(0);
            // Remaining days between the reference date and the end of validity
            int i = (int) ((HomeFragment.subscriber.accessEndDate.getTime() - MainActivity.referenceDate.getTime()) / 86400000L);
            // The division truncates toward zero: 10.5 days gives 10. Less than a day past expiry
            // gives 0, while before() still picks the dissatisfied icon.
            MainActivity.acesIcon.setImageResource(HomeFragment.subscriber.accessEndDate.before(MainActivity.referenceDate) ? R.drawable.ic_disatisfied
                    : i < 7 ? R.drawable.ic_worry : R.drawable.ic_satisfied);
            // The day word gets "s" only when the absolute count exceeds 1. For example, 5 gives "
            // (5 <day>s)".
            MainActivity.titleText.setText(new StringBuilder().append(HomeFragment.rootView.getContext().getString(R.string.app_name_tv))
                    .append(" (").append(i).append(" ")
                    .append((i < 0 ? -i : i) > 1 ? HomeFragment.rootView.getContext().getString(R.string.app_jour) + "s"
                    : HomeFragment.rootView.getContext().getString(R.string.app_jour)).append(")").toString());
            // The line stays visible at 0 days and is hidden (8, GONE) once the count is negative.
            if (i >= 0) {
                MainActivity.lineAppBar.setVisibility(0);
            } else {
                MainActivity.lineAppBar.setVisibility(8);
            }
            HomeFragment.rootView.invalidate();
        } catch (Exception ignored) {
        }
    }
}
