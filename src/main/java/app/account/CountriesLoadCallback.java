/*
 * Handles the reply to a country request: when the state is "Ok", it stores the countries from
 * getListPays in the fragment's accountsList and the agencies from getListAgences in its
 * agencyList. It then fills the country spinner, found through the static
 * AccountFragment.rootView, with a blank entry followed by each country. Every outcome dismisses
 * the fragment's progressDialog if it is showing. A non-Ok state opens an alert with the server's
 * message, while a null body, an exception or a failed call shows a toast.
 */
package app.account;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.model.Category;
import app.decoder.AppVersionInfo;
import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public final class CountriesLoadCallback implements retrofit2.Callback<AppVersionInfo> {

    public final AccountFragment fragment;

    @Override
    public final void onResponse(retrofit2.Call<AppVersionInfo> call, retrofit2.Response<AppVersionInfo> response) {
        AppVersionInfo data = response.body();
        if (data != null) {
            if (data.getState().equals("Ok")) {
                try {
                    // Both lists are new on every reply, so a second reply replaces the old
                    // entries instead of appending to them.
                    fragment.accountsList = new ArrayList<>();
                    fragment.agencyList = new ArrayList<>();
                    fragment.accountsList.addAll(data.getListPays());
                    fragment.agencyList.addAll(data.getListAgences());
                    fragment.countrySpinner = AccountFragment.rootView.findViewById(R.id.val_pays);
                    ArrayList arrList = new ArrayList();
                    // Position 0 is a blank Category, so the first country sits at spinner
                    // position 1.
                    arrList.add(new Category(null, ""));
                    for (Category ct : fragment.accountsList) {
                        // The Category objects are changed in place, so accountsList also holds
                        // the rewritten name: "Cote d Ivoire" becomes "Côte d'Ivoire", and other
                        // names pass through unchanged.
                        ct.setNomFr(ct.getNomFr().replace("Cote d Ivoire", "C\u00f4te d'Ivoire"));
                        arrList.add(ct);
                    }
                    ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(AccountFragment.rootView.getContext(), android.R.layout.simple_spinner_item, arrList);
                    adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
                    fragment.countrySpinner.setAdapter(adapter);
                    fragment.countrySpinner.invalidate();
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

    public CountriesLoadCallback(AccountFragment fragment) {
        this.fragment = fragment;
    }
}
