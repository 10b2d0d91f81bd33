/*
 * Handles the reply to a city-list request: when the state is "Ok", it replaces every row of the
 * local arrondissemnt table with the id and title of each item from getMultimedias, then reloads
 * the table into the city spinner of the given AccountFragment. The spinner is found through the
 * static AccountFragment.rootView, so that view must exist before the reply arrives. Every outcome
 * first dismisses the fragment's progressDialog if it is showing. A non-Ok state opens an alert
 * with the server's message, while a null body, a thrown exception or a failed call shows a toast
 * instead.
 */
package app.account;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.model.Category;
import app.model.Video;
import app.dao.ArrondissementDao;
import app.decoder.AppVersionInfo;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public final class CitiesLoadCallback implements retrofit2.Callback<AppVersionInfo> {

    public final AccountFragment fragment;

    @Override
    public final void onResponse(retrofit2.Call<AppVersionInfo> call, retrofit2.Response<AppVersionInfo> response) {
        AppVersionInfo data = response.body();
        if (data != null) {
            // The match is exact and case-sensitive, so a state of "OK" or "ok" takes the alert
            // branch below.
            if (data.getState().equals("Ok")) {
                try {
                    ArrondissementDao bdh = new ArrondissementDao(AccountFragment.rootView.getContext());
                    bdh.open();
                    // Every row is wiped before the new ones are inserted, in one transaction: if an
                    // insert throws partway, the earlier rows stay.
                    bdh.db.beginTransaction();
                    try {
                        bdh.db.delete("arrondissemnt", null, null);
                        for (Video ct : data.getMultimedias()) {
                            // A non-numeric id such as "a1" makes parseInt throw, which skips
                            // setTransactionSuccessful, so the delete is rolled back and the catch
                            // below shows the exception's message.
                            bdh.insert(new Category(Integer.parseInt(ct.getId()), ct.getTitle()));
                        }
                        bdh.db.setTransactionSuccessful();
                    } finally {
                        bdh.db.endTransaction();
                    }
                    fragment.citySpinner = AccountFragment.rootView.findViewById(R.id.val_ville);
                    ArrayList arrList = new ArrayList();
                    // A blank Category at position 0 lets the spinner start with no city chosen;
                    // the table rows follow in the order getAll returns them.
                    arrList.add(new Category(null, ""));
                    arrList.addAll(bdh.getAll());
                    ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(AccountFragment.rootView.getContext(), android.R.layout.simple_spinner_item, arrList);
                    adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                    fragment.citySpinner.setAdapter(adapter);
                    fragment.citySpinner.invalidate();
                    bdh.close();
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                } catch (Exception err_1) {
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                    MainActivity.showToast(1, fragment.h().getApplicationContext(), err_1.getMessage());
                    err_1.printStackTrace();
                }
            } else {
                if (fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.dismiss();
                }
                String errorTitre = fragment.r(R.string.echec);
                String errorMsg = data.getMsg();
                MainActivity.showAlertDialog(R.drawable.ic_disatisfied_black, AccountFragment.rootView.getContext(), errorTitre, errorMsg);
            }
        } else {
            if (fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
            MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
        }
    }

    @Override
    public final void onFailure(retrofit2.Call<AppVersionInfo> call, Throwable t) {
        if (fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
        MainActivity.showToast(1, fragment.h().getApplicationContext(), fragment.r(R.string.app_echec_op));
    }

    public CitiesLoadCallback(AccountFragment fragment) {
        this.fragment = fragment;
    }
}
