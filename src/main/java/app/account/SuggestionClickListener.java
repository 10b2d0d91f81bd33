/*
 * When a suggestion in HomeFragment.bundlesList is clicked, copies its text into forfaitInput and
 * derives the amount for montantInput. It then dismisses HomeFragment.activeDialog.
 */
package app.account;

import android.view.View;
import android.widget.AdapterView;

public final class SuggestionClickListener implements AdapterView.OnItemClickListener {
    public SuggestionClickListener() {
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        String str = (String) HomeFragment.bundlesList.getItemAtPosition(i);
        HomeFragment.forfaitInput.setText(str);
        // Amount parsing: the characters from index 4 up to " :", with whitespace and commas
        // removed. The item must contain " :" at or after index 4.
        String substring = str.substring(4, str.indexOf(" :"));
        HomeFragment.montantInput.setText(substring.replaceAll("\\s+", "").replace(",", ""));
        HomeFragment.activeDialog.dismiss();
    }
}
