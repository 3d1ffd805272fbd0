/*
 * Shows a milestone the user reached, built from a milestone message, and sends an acknowledgment
 * request when the user closes it. newInstance is the only way to create it, and it stores the
 * message before onCreate reads it to fill the subtitle, footer and image. Both the close view and
 * the button start the acknowledgment and dismiss at once, without waiting for the reply.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.repository.AcknowledgeMessage;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MilestoneDialog extends AlertDialog {

    private static final String TAG = MilestoneDialog.class.getSimpleName();

    private TextView title;
    private TextView subtitle;
    private TextView footerText;
    private ImageView image;
    private TextView closeTextButton;
    private Button okayButton;

    private AcknowledgeMessage acknowledgeMessage;

    private MessagesResponse.MilestoneMessage milestoneMessage;

    /**
     * Private so callers go through newInstance, which ensures milestoneMessage is set before
     * onCreate dereferences it.
     */
    private MilestoneDialog(@NonNull Context context) {
        super(context);

        acknowledgeMessage = new AcknowledgeMessage();
    }

    public static MilestoneDialog newInstance(@NonNull Context context, MessagesResponse.MilestoneMessage milestoneMessage) {
        MilestoneDialog milestoneDialog = new MilestoneDialog(context);

        milestoneDialog.milestoneMessage = milestoneMessage;

        return milestoneDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.milestone_dialog, null,  false);
        setContentView(v);

        title = v.findViewById(R.id.title);
        subtitle = v.findViewById(R.id.subtitle);
        footerText = v.findViewById(R.id.footer_text);
        image = v.findViewById(R.id.image);
        closeTextButton = v.findViewById(R.id.close_text_button);
        okayButton = v.findViewById(R.id.acknowledge_button);

        // The value is cast to int, which truncates it, so 10.9 is shown as 10.
        subtitle.setText("You " + milestoneMessage.details.verbToDisplay + " " + (int)milestoneMessage.details.value + " " + milestoneMessage.details.type);
        footerText.setText(milestoneMessage.details.message);
        // Both Glide caches are bypassed, so the image is fetched fresh each time the dialog is
        // created.
        Glide.with(getContext()).load(milestoneMessage.details.image)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(image);

        closeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acknowledgeMessage();
                dismiss();
            }
        });

        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acknowledgeMessage();
                dismiss();
            }
        });

        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(subtitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(okayButton, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(footerText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(closeTextButton, FontManager.FONTAWESOME);

        // With cancelling off, the two acknowledging controls are the only way to close the
        // dialog, so every close starts an acknowledgment.
        setCancelable(false);
    }

    /**
     * Sends the acknowledgment for the "milestone" kind on the io scheduler. retry(1) resubscribes
     * once after an error, so at most two attempts are made. The result is ignored and a final
     * error is only printed, because the caller dismisses the dialog right after starting the
     * request.
     */
    private void acknowledgeMessage() {
        acknowledgeMessage.execute("milestone").subscribeOn(Schedulers.io())
                .retry(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        // Don't need to do anything
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }
}
