/*
 * Non-cancelable dialog that reports a goal result from a goal message. It shows either a missed
 * goal with the distance moved or an achieved goal, with an image loaded from the message. Setting
 * a new goal and declining both acknowledge the message in the background before dismissing. Only
 * the set-goal path then calls the host's Callback, and the close button just dismisses.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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

public class GoalDialog extends AlertDialog {

    private static final String TAG = GoalDialog.class.getSimpleName();

    private ImageView goalImage;

    private TextView title;
    private TextView subtitle;

    private Button setGoalButton;

    private TextView footerText;

    private TextView closeTextButton;
    private TextView noTextButton;
    /**
     * Called only from the set-goal button, so it must be non-null when that button is tapped.
     */
    private Callback callback;

    /**
     * Shared by both acknowledging buttons; each tap starts a new request.
     */
    private AcknowledgeMessage acknowledgeMessage = new AcknowledgeMessage ();

    private MessagesResponse.GoalMessage goalMessage;

    private GoalDialog (@NonNull Context context) {
        super (context);
    }

    /**
     * The only way to build the dialog, since the constructor is private. It stores the message
     * and callback for onCreate.
     */
    public static GoalDialog newInstance(@NonNull Context context, MessagesResponse.GoalMessage goalMessage, Callback callback) {
        GoalDialog goalDialog = new GoalDialog (context);
        goalDialog.goalMessage = goalMessage;
        goalDialog.callback = callback;
        return goalDialog;
    }


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.goal_dialog, null, false);
        setContentView(v);
        goalImage = (ImageView) v.findViewById(R.id.image);
        closeTextButton = (TextView)v.findViewById(R.id.close_text_button);
        noTextButton = (TextView)v.findViewById(R.id.decline_text_button);
        title = (TextView)v.findViewById(R.id.title);
        subtitle = (TextView)v.findViewById(R.id.subtitle);
        setGoalButton = (Button) v.findViewById(R.id.new_goal_button);
        footerText = (TextView) v.findViewById(R.id.footer_text);



        //fonts
        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(subtitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(setGoalButton, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(footerText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(closeTextButton, FontManager.FONTAWESOME);


        final SpannableString noText = new SpannableString("No thanks");

        noText.setSpan(new UnderlineSpan(), 0, noText.length(), 0);
        noTextButton.setText(noText);

        //buttons actions
        noTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //decline: acknowledge and dismiss
                acknowledgeMessage();
                GoalDialog.this.dismiss();
            }
        });

        // Close dismisses without acknowledging, unlike the other two actions.
        closeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoalDialog.this.dismiss();
            }
        });

        setGoalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //set new goal flow
                acknowledgeMessage();
                GoalDialog.this.dismiss();
                // The callback runs right after dismiss while the acknowledgement request may
                // still be in flight, so the new-goal flow doesn't wait for it.
                callback.onSetNewGoalPressed();
            }
        });

        //goal image, not cached
        Glide.with(getContext())
                .load(goalMessage.details.image)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(goalImage);


        // Only a messageType equal to "missedGoal", ignoring case, gives the missed-goal texts;
        // any other type shows the congratulations texts.
        if (goalMessage.details.messageType.equalsIgnoreCase("missedGoal")) {
            title.setText("TIME'S UP!");
            // The int cast drops any fraction, so a value of 12.7 is shown as 12 followed by the
            // units.
            subtitle.setText("Good job, you moved " + ((int)goalMessage.details.value) + " " + goalMessage.details.units + " of your goal distance.");
            footerText.setText("Please select a new goal and keep moving!");
        } else {
            title.setText("CONGRATULATIONS!");
            subtitle.setText("You've achieved your goal!");
            footerText.setText("Let's keep it rolling!");
        }



        //no back button
        setCancelable(false);

    }

    //acknowledges the goal message, retrying once on failure

    private void acknowledgeMessage () {
        // The work runs on the io scheduler and results arrive on the main thread. retry(1L)
        // resubscribes once after an error, so the request is tried at most twice and only a
        // second failure reaches the stack-trace print.
        acknowledgeMessage.execute("goal")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(1L)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call (Boolean aBoolean) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Implemented by whoever opens the dialog, to start its new-goal flow once the dialog has
     * closed.
     */
    public interface Callback {
        public void onSetNewGoalPressed ();
    }


}
