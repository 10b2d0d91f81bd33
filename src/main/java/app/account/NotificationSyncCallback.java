/*
 * Merges the server's notification list into the local notification table and then redraws the
 * NotificationsFragment list. Each item is matched by its server id. A found row gets its French
 * and English titles and comments overwritten and is updated. An unknown id is inserted as a new
 * Banner, with getLink passed for two fields. A null body, a non-Ok state or a failed call changes
 * nothing and leaves the list as onResume drew it.
 */
package app.account;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.Banner;
import app.model.Video;
import app.adapter.MixedRowAdapter;
import app.dao.NotificationDao;
import app.decoder.AppVersionInfo;
import mit2.mit2canalp.R;

public final class NotificationSyncCallback implements retrofit2.Callback<AppVersionInfo> {

    public final NotificationsFragment fragment;

    @Override
    public final void onResponse(retrofit2.Call<AppVersionInfo> call, retrofit2.Response<AppVersionInfo> response) {
        AppVersionInfo data = response.body();
        if (data != null) {
            if (data.getState().equals("Ok")) {
                List<Video> multimedias = data.getMultimedias();
                NotificationDao bdh = new NotificationDao(fragment.container.getContext());
                bdh.open();
                for (Video multimedia : multimedias) {
                    // The fragment's itemToDelete field serves as scratch here, so after the loop
                    // it holds the last matched row or null; the Delete button sets it again
                    // before use.
                    fragment.itemToDelete = bdh.getByIdsvr(multimedia.getId());
                    if (fragment.itemToDelete != null) {
                        fragment.itemToDelete.setTitle(multimedia.getTitle());
                        fragment.itemToDelete.setTitleEn(multimedia.getTitleEn());
                        fragment.itemToDelete.setComment(multimedia.getComment());
                        fragment.itemToDelete.setCommentEn(multimedia.getCommentEn());
                        bdh.update(fragment.itemToDelete);
                    } else {
                        bdh.insert(new Banner(multimedia.getId(), multimedia.getTitle(), multimedia.getTitleEn(), multimedia.getComment(), multimedia.getCommentEn(), multimedia.getLink(), multimedia.getLink()));
                    }
                }
                // Any exception while reading rows back or updating the views is swallowed; rows
                // already written above stay in the table.
                try {
                    ArrayList resultList = new ArrayList();
                    resultList.addAll(bdh.getAll());
                    bdh.close();
                    ((TextView) fragment.container.findViewById(R.id.lab_titre)).setText(fragment.r(R.string.app_notifications) + " (" + resultList.size() + ")");
                    MixedRowAdapter adapter_1 = new MixedRowAdapter(fragment.container.getContext(), resultList, 1);
                    fragment.listView = (ListView) fragment.container.findViewById(R.id.listNotificationView);
                    fragment.listView.setFastScrollEnabled(true);
                    fragment.listView.setAdapter(adapter_1);
                    fragment.container.invalidate();
                } catch (Exception err) {
                }
            }
        }
    }

    @Override
    public final void onFailure(retrofit2.Call<AppVersionInfo> call, Throwable t) {
    }

    public NotificationSyncCallback(NotificationsFragment fragment) {
        this.fragment = fragment;
    }
}
