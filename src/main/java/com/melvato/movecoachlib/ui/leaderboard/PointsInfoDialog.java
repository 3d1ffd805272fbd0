/*
 * Shows a fixed title, text and close button from dialog_points_info, sets each one's font through
 * FontManager, and dismisses itself when the button is pressed; nothing is passed in but the
 * context.
 */
package com.melvato.movecoachlib.ui.leaderboard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

/**
 * Explains how points are earned. Opened from the info button next to the leaderboard's
 * Points/Distance toggle and from the points total on the Today page.
 */
public class PointsInfoDialog extends Dialog {

    private static final String TAG = PointsInfoDialog.class.getSimpleName();

    public PointsInfoDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so removing the title bar has
        // to come first or the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_points_info);

        // These ids must exist in dialog_points_info, since findViewById returns null for a
        // missing one.
        TextView title = (TextView) findViewById(R.id.points_info_title);
        TextView text = (TextView) findViewById(R.id.points_info_text);
        Button closeButton = (Button) findViewById(R.id.points_info_close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only dismisses; no result is reported back to whoever opened the dialog.
                dismiss();
            }
        });

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(text, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(closeButton, FontManager.OPENSANS_SEMIBOLD);
    }
}
