/*
 * Shows a non-cancelable dialog reporting the result of a goal from a GoalMessage. A messageType
 * of "missedGoal", in any case, produces the time's-up text; every other type produces the
 * congratulation text. "No thanks" and the set-goal button both acknowledge with the fixed id
 * "goal" and then dismiss. The set-goal button also notifies the Callback. The close icon
 * dismisses without acknowledging.
 */
package com.melvato.movecoachlib.ui.dialogs;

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

    private Button setGoalButton;
    private ImageView goalImage;
    private TextView title;
    private TextView subtitle;
    private TextView footerText;
    private TextView closeTextButton;
    private TextView noTextButton;

    private MessagesResponse.GoalMessage goalMessage;
    private AcknowledgeMessage acknowledgeMessage;
    private Callback callback;

    /**
     * This constructor is private, so newInstance always supplies goalMessage and callback before
     * onCreate uses them.
     */
    private GoalDialog(@NonNull Context context) {
        super(context);
        this.acknowledgeMessage = new AcknowledgeMessage();
    }

    /**
     * callback must be non-null, since the set-goal click calls it with no check.
     */
    public static GoalDialog newInstance(@NonNull Context context, MessagesResponse.GoalMessage goalMessage, Callback callback) {
        GoalDialog goalDialog = new GoalDialog(context);
        goalDialog.goalMessage = goalMessage;
        goalDialog.callback = callback;
        return goalDialog;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.goal_dialog, null, false);

        setContentView(v);

        goalImage = (ImageView) v.findViewById(R.id.image);
        closeTextButton = (TextView) v.findViewById(R.id.close_text_button);
        noTextButton = (TextView) v.findViewById(R.id.decline_text_button);

        title = (TextView) v.findViewById(R.id.title);
        subtitle = (TextView) v.findViewById(R.id.subtitle);
        setGoalButton = (Button) v.findViewById(R.id.new_goal_button);
        footerText = (TextView) v.findViewById(R.id.footer_text);

        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(subtitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(setGoalButton, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(footerText, FontManager.OPENSANS_REGULAR);

        FontManager.setTypeface(closeTextButton, FontManager.FONTAWESOME);

        // The underline span covers the whole string, from index 0 to its length.
        SpannableString noText = new SpannableString("No thanks");
        noText.setSpan(new UnderlineSpan(), 0, noText.length(), 0);

        noTextButton.setText(noText);
        noTextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                acknowledgeMessage();
                dismiss();
            }
        });

        closeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        setGoalButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                acknowledgeMessage();
                dismiss();
                // The callback runs after dismiss, so any screen it opens is not stacked under
                // this dialog.
                callback.onSetNewGoalPressed();
            }
        });

        // The memory and disk caches are skipped, so the goal image is loaded fresh each time.
        Glide.with(getContext()).load(goalMessage.details.image)
             .skipMemoryCache(true)
             .diskCacheStrategy(DiskCacheStrategy.NONE)
             .into(goalImage);

        if (goalMessage.details.messageType.equalsIgnoreCase("missedGoal")) {
            title.setText("TIME'S UP!");
            // The cast truncates the value; for example, 4.8 shows as "4".
            subtitle.setText("Good job, you moved " + (int) goalMessage.details.value +
                             " " + goalMessage.details.units + " of your goal distance.");
            footerText.setText("Please select a new goal and keep moving!");
        } else {
            title.setText("CONGRATULATIONS!");
            subtitle.setText("You've achieved your goal!");
            footerText.setText("Let's keep it rolling!");
        }
        // Back presses and outside touches do not close the dialog; only the three buttons do.
        setCancelable(false);
    }

    /**
     * The id sent is the literal "goal", not a message id. retry(1) resubscribes once after an
     * error, so up to two attempts are made before the stack trace is printed.
     */
    private void acknowledgeMessage() {
        acknowledgeMessage.execute("goal")
                          .subscribeOn(Schedulers.io())
                          .observeOn(AndroidSchedulers.mainThread())
                          .retry(1)
                          .subscribe(new Action1<Boolean>() {
                              @Override public void call(Boolean aBoolean) {
                                  // Nothing here
                              }
                          }, new Action1<Throwable>() {
                              @Override public void call(Throwable throwable) {
                                  throwable.printStackTrace();
                              }
                          });
    }

    /**
     * Implemented by the host, which reacts when the user chooses to set a new goal.
     */
    public interface Callback {
        void onSetNewGoalPressed();
    }
}
