/*
 * Turns the text of a spinner's first child view white whenever an item is selected; nothing
 * happens when nothing is selected.
 */
package app.account;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // The check skips recoloring when the spinner has no child views yet.
        if (parent.getChildAt(0) != null) {
            TextView tv = (TextView) parent.getChildAt(0);
            tv.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
