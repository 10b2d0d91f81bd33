/*
 * Binds one of three item kinds to list rows, chosen once by the mode passed to the constructor:
 * mode 0 shows String items as bundle names, mode 1 shows Banner items as notifications, and any
 * other mode shows Article items. getView inflates the layout for that mode only when no recycled
 * view is given, so a recycled view always comes from this adapter's layout. getCount reports the
 * size recorded at construction rather than asking the list again.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Article;
import app.model.Banner;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;

public final class MixedRowAdapter extends ArrayAdapter {
    public final int mMode;
    /**
     * Item count captured from the list size in the constructor; getCount returns it in every
     * mode, so items added to or removed from the list later are not counted unless this field is
     * updated.
     */
    public Integer count;

    public MixedRowAdapter(Context context, ArrayList items, int mode) {
        super(context, 0, items);
        this.mMode = mode;
        this.count = Integer.valueOf(items.size());
    }

    @Override
    public final int getCount() {
        int retval;

        switch (mMode) {
            case 0:
                retval = this.count.intValue();
                break;
            case 1:
                retval = this.count.intValue();
                break;
            default:
                retval = this.count.intValue();
                break;
        }

        return retval;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        View retval = null;

        switch (this.mMode) {
            default:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.list_row_technicien, parent, false);
                }
                retval = convertView;

                // Items must be Article instances in this branch, since the cast below fails for
                // any other type.
                Object object = this.getItem(position);

                Article article = (Article) object;
                TextView name = (TextView) retval.findViewById(R.id.name);
                TextView number = (TextView) retval.findViewById(R.id.number);
                TextView offer = (TextView) retval.findViewById(R.id.offer);
                TextView expiry = (TextView) retval.findViewById(R.id.expiry);
                ImageView state = (ImageView) retval.findViewById(R.id.state);
                ImageView star = (ImageView) retval.findViewById(R.id.star);

                name.setText(article.getComment());
                number.setText(article.getTitle());
                offer.setText(article.category.getName());
                // A null, empty or "-" link hides both the expiry text and the star; any other
                // link, such as "abc", is shown with the star visible.
                if (article.getLink() != null) {
                    if (article.getLink().equals("-") || article.getLink().isEmpty()) {
                        expiry.setText("");
                        star.setVisibility(View.INVISIBLE);
                    } else {
                        expiry.setText(article.getLink());
                        star.setVisibility(View.VISIBLE);
                    }
                } else {
                    expiry.setText("");
                    star.setVisibility(View.INVISIBLE);
                }

                // The state icon follows the same rule on summary: it is shown only for a non-null
                // value other than "" and "-".
                if (article.summary == null || article.summary.equals("-") || article.summary.isEmpty()) {
                    state.setVisibility(View.INVISIBLE);
                } else {
                    state.setVisibility(View.VISIBLE);
                }

                break;
            case 1:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.list_row_notification, parent, false);
                }
                retval = convertView;

                Object object1 = this.getItem(position);

                Banner banner = (Banner) object1;

                TextView name1 = (TextView) retval.findViewById(R.id.name);
                TextView number1 = (TextView) retval.findViewById(R.id.number);
                ImageView countri = (ImageView) retval.findViewById(R.id.state);
                // Any language string containing "fr" picks the French title and comment;
                // otherwise the English getters are used.
                number1.setText(MainActivity.language.contains("fr") ? banner.getTitle() : banner.getTitleEn());

                String comment = MainActivity.language.contains("fr") ? banner.getComment() : banner.getCommentEn();

                // Comments longer than 27 characters keep their first 27 and get "..." appended,
                // so a 40-character comment displays as 30 characters.
                if (comment.length() > 27) {
                    comment = comment.substring(0, 27);
                    comment += "...";
                }

                name1.setText(comment);

                // The state icon is visible only when note is exactly "0"; null or any other value
                // hides it.
                if (banner.note != null) {
                    if (banner.note.equals("0")) {
                        countri.setVisibility(View.VISIBLE);
                    } else {
                        countri.setVisibility(View.INVISIBLE);
                    }
                } else {
                    countri.setVisibility(View.INVISIBLE);
                }
                break;
            case 0:
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.list_row_blue_bundle, parent, false);
                }
                retval = convertView;

                // Mode 0 items are plain Strings written straight into the bundle name.
                String string = (String) this.getItem(position);

                TextView bundlename = (TextView) retval.findViewById(R.id.bundlename);
                bundlename.setText(string);
                break;
        }

        return retval;
    }
}
