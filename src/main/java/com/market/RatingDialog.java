/*
 * Shows a rating dialog for one business, prefilled with the score last stored locally in
 * tbl_rating, and sends a new score to the server on confirm. The server call and the local write
 * run on a background thread. Results return to the UI through a RatingHandler: message 0 shows
 * the text left in errorMessage, and message 3 dismisses the dialog. showRatingDialog builds and
 * shows the dialog, so it must be called on the UI thread.
 */
package com.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RatingBar;

import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.ServerApi;
import devTools.RoundedImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class RatingDialog {
    private Activity activity;
    private DatabaseHelper database = null;
    private AlertDialog dialog = null;
    private RatingBar ratingBar = null;
    private ImageLoader imageLoader;
    /**
     * Holds the dialog only weakly, so a pending message does not keep it reachable. Messages are
     * dropped once it has been collected.
     */
    private final RatingHandler handler = new RatingHandler(this);
    /**
     * Written by the worker thread just before message 0 is sent, then read by the handler on the
     * UI thread.
     */
    private String errorMessage;

    public RatingDialog(Activity activity) {
        this.activity = activity;
    }

    private static class RatingHandler extends Handler
    {
        private final WeakReference<RatingDialog> ref;

        public RatingHandler(RatingDialog dialog)
        {
            ref = new WeakReference<RatingDialog>(dialog);
        }

        @Override
        public void handleMessage(Message msg)
        {
            RatingDialog dialog = ref.get();
            if (dialog!=null)
            {
                // SHOW THE ERROR
                if (msg.what == 0)
                    AppUtils.showToast(dialog.activity, (ViewGroup) dialog.activity.findViewById(R.id.custom_toast_layout_id),
                            dialog.errorMessage, "error");

                // DISMISS THE RATING DIALOG
                if (msg.what == 3)
                    dialog.dialog.dismiss();
            }
            super.handleMessage(msg);
        }
    }

    public void showRatingDialog(final String bizId, String icon, final RatingBar callerBar) {
        // get all the elements
        this.database = new DatabaseHelper(this.activity);
        this.imageLoader = new ImageLoader(this.activity);
        // sqlEscapeString quotes bizId, so 42 becomes '42' inside the query.
        String query = String.format("SELECT * FROM tbl_rating where rate_biz_id=%s", DatabaseUtils.sqlEscapeString(bizId));
        Cursor result = database.query(query);
        // Stays "0" when no row matches, so the bar starts empty.
        String rate = "0";
        if (result.getCount() > 0)
            rate = result.getString(result.getColumnIndex("rate_score"));
        result.close();

        LayoutInflater inflater = this.activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.rate_form, null);

        dialog = new AlertDialog.Builder(this.activity)
            .setPositiveButton(AppUtils.getStringPreference("menu_label_8", this.activity), null)
            .setNegativeButton(AppUtils.getStringPreference("menu_label_60", this.activity),null).create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // AlertDialog creates its buttons only on show, so getButton and the listener below must
        // come after this call.
        dialog.show();
        // Clearing these flags lets the dialog window take focus and bring up the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // set up the rounded image
        RoundedImageView rateIcon = (RoundedImageView) view.findViewById(R.id.rateIcon);
        String iconUrl = String.format("%s/icon/%s", AppUtils.getStringPreference("paptapUrl", this.activity), icon);
        iconUrl = AppUtils.resolveImageUrl(iconUrl, icon);
        rateIcon.setTag(iconUrl);
        this.imageLoader.displayUrlSized(iconUrl, this.activity, rateIcon, 80, 80);

        // set up rating bar
        this.ratingBar = (RatingBar) view.findViewById(R.id.rateRating);
        this.ratingBar.setRating(Float.parseFloat(rate));

        // positive listener
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CHECK NETWORK
                if (!AppUtils.isNetworkAvailable(activity)){
                    AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                            AppUtils.getStringPreference("menu_label_15", activity), "error");
                }
                else{
                    // rate the new biz with the new score
                    final float rating = ratingBar.getRating();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String newRating = "0";
                            // CALL & GET THE API REQUEST
                            try {
                                newRating = ServerApi.rateBusiness(bizId, rating, activity);
                            } catch (IOException exception) {
                                // On IOException newRating stays "0". After the error toast, the
                                // code still stores the chosen rating and sets callerBar to 0.
                                errorMessage = AppUtils.getStringPreference("menu_label_85", activity);
                                handler.sendEmptyMessage(0);
                            }
                            // Stores the user's chosen score, such as 3.5, while callerBar shows
                            // the value returned by the server.
                            database.executeSql(String.format("REPLACE INTO tbl_rating (rate_biz_id, rate_score) VALUES (%s, %s)", DatabaseUtils.sqlEscapeString(bizId), rating));
                            final float shown = Float.parseFloat(newRating);
                            if (callerBar != null)
                                activity.runOnUiThread(new Runnable() {
                                    public void run() { callerBar.setRating(shown); }
                                });
                            // Sent on both the success and the error path, so the dialog closes
                            // either way.
                            handler.sendEmptyMessage(3);
                        }
                    }).start();
                }
            }
        });
    }
}
