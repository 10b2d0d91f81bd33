/*
 * Reacts to a selection in HomeFragment.typeRecharge by switching which of HomeFragment's static
 * input fields are visible. An empty selection hides the value line and both inputs (GONE, 8). A
 * non-empty selection shows the value line (VISIBLE, 0). If the text contains "dit", only
 * montantInput shows, filled from forfaitInput. Otherwise only forfaitInput shows.
 */
package app.account;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public final class OperatorSelectListener implements AdapterView.OnItemSelectedListener {
    public OperatorSelectListener() {
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // The spinner's first child is its displayed view; it is recoloured to opaque white (-1 is
        // 0xFFFFFFFF) when present.
        if (adapterView.getChildAt(0) != null) {
            ((TextView) adapterView.getChildAt(0)).setTextColor(-1);
        }
        String str = (String) HomeFragment.typeRecharge.getItemAtPosition(i);
        if (!str.isEmpty()) {
            HomeFragment.line_valeur_dialog.setVisibility(0);
            if (str.contains("dit")) {
                HomeFragment.forfaitInput.setVisibility(8);
                HomeFragment.montantInput.setVisibility(0);
                if (!HomeFragment.forfaitInput.getText().toString().trim().isEmpty()) {
                    String text = HomeFragment.forfaitInput.getText().toString();
                    // Takes the characters from index 4 up to " :", then strips whitespace and
                    // commas; e.g. "XXX 5,000 : plan" gives "5,000" and then "5000". The text must
                    // contain " :" at or after index 4.
                    String substring = text.substring(4, text.indexOf(" :"));
                    HomeFragment.montantInput.setText(substring.replaceAll("\\s+", "").replace(",", ""));
                    return;
                }
            } else {
                HomeFragment.forfaitInput.setVisibility(0);
                HomeFragment.montantInput.setVisibility(8);
                if (!HomeFragment.forfaitInput.getText().toString().trim().isEmpty()) {
                    return;
                }
            }
            // Reached in either branch when forfaitInput is blank, so montantInput never keeps a
            // stale amount.
            HomeFragment.montantInput.setText("");
            return;
        }
        HomeFragment.line_valeur_dialog.setVisibility(8);
        HomeFragment.forfaitInput.setVisibility(8);
        HomeFragment.montantInput.setVisibility(8);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
