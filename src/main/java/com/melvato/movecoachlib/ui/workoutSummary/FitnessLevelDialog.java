/*
 * Non-cancelable dialog that shows a run's distance, time and pace and asks whether to take up a
 * new fitness level. newInstance stores the message, and onCreate inflates the layout, sets fonts,
 * fills in values and wires the actions. Yes opens a schedule-recalculation web page, no sends a
 * decline request, close resets the stored messages timestamp, and a link in the subtitle opens
 * the workout summary. Each of these actions dismisses the dialog.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.repository.DeclineFitnessLevel;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.google.gson.JsonObject;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FitnessLevelDialog extends AlertDialog {

    private static final String TAG = FitnessLevelDialog.class.getSimpleName();

    private TextView title;
    private TextView subtitle;

    private TextView distanceLabel;
    private TextView distanceValue;

    private TextView timeLabel;
    private TextView timeValue;

    private TextView paceLabel;
    private TextView paceValue;

    private TextView questionLabel;

    private Button yesButton;
    private TextView noTextButton;
    private TextView closeTextButton;

    /**
     * Assigned only in newInstance. onCreate dereferences its details, so it must be non-null
     * before the dialog is shown.
     */
    private MessagesResponse.FitnessMessage fitnessMessage;
    private final String indexString = "on";
    /**
     * Skips "on" plus the following space, so the link starts at the next word. Example: "Best run
     * on Monday" has "on" at 9, so the link starts at 12. The link start only matches "on" as a
     * whole word. If it is absent, -1 + 1 + 3 puts the start at 3.
     */
    private final int indexOffset = indexString.length() + 1;  //+1 for space after on

    DeclineFitnessLevel declineFitnessLevel = new DeclineFitnessLevel();


    /**
     * Private, so instances come from newInstance with the message already set.
     */
    private FitnessLevelDialog (@NonNull Context context) {
        super(context);
    }

    public static FitnessLevelDialog newInstance(@NonNull Context context, MessagesResponse.FitnessMessage fitnessMessage) {
        FitnessLevelDialog fitnessLevelDialog = new FitnessLevelDialog(context);
        fitnessLevelDialog.fitnessMessage = fitnessMessage;
        return fitnessLevelDialog;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a null root means the XML root's layout params are not applied against a
        // parent.
        View v = inflater.inflate(R.layout.fitness_level_dialog, null, false);
        setContentView(v);
        title = (TextView) v.findViewById(R.id.title);

        subtitle = (TextView) v.findViewById(R.id.subtitle);

        distanceLabel = (TextView) v.findViewById(R.id.distance_label);
        distanceValue = (TextView) v.findViewById(R.id.distance_value);

        timeLabel = (TextView) v.findViewById(R.id.time_label);
        timeValue = (TextView) v.findViewById(R.id.time_value);

        paceLabel = (TextView) v.findViewById(R.id.pace_label);
        paceValue = (TextView) v.findViewById(R.id.pace_value);


        questionLabel = (TextView) v.findViewById(R.id.new_level_question_label);

        yesButton = (Button) v.findViewById(R.id.yes_button);
        noTextButton = (TextView) v.findViewById(R.id.decline_text_button);
        closeTextButton = (TextView) v.findViewById(R.id.close_text_button);


        //fonts
        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);

        FontManager.setTypeface(distanceLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(timeLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(paceLabel, FontManager.OPENSANS_BOLD);


        FontManager.setTypeface(subtitle, FontManager.OPENSANS_SEMIBOLD);

        FontManager.setTypeface(distanceValue, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(timeValue, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(paceValue, FontManager.OPENSANS_SEMIBOLD);


        FontManager.setTypeface(questionLabel, FontManager.OPENSANS_SEMIBOLD);

        FontManager.setTypeface(closeTextButton, FontManager.FONTAWESOME);




        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons are disabled first so a second tap can't start the flow again before the
                // dismissal completes.
                disableButtons();
                FitnessLevelDialog.this.dismiss();

                // The format takes the user id and then the vo2 id. A null vo2Id becomes an empty
                // string rather than the text null in the URL.
                String url = String.format(
                        RuncoachAPI.RECALCULATE_SCHEDULE_URL_NEW,
                        SharedPrefs.getUser().userId,
                        fitnessMessage.details.vo2Id == null ? "" : fitnessMessage.details.vo2Id
                );

                PPWebViewActivity.startActivity(getContext(), url, getContext().getString(R.string.recalculate_schedule));

            }
        });


        noTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableButtons();

                // The decline request runs on the io scheduler and delivers results on the main
                // thread. The dialog is dismissed right away without waiting for the response.
                declineFitnessLevel.execute(fitnessMessage.details.vo2Id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<JsonObject>() {
                            @Override
                            public void call(JsonObject jsonObject) {
                            }

                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        });

                FitnessLevelDialog.this.dismiss();
            }
        });

        // Text after "on" in the message links to the workout summary
        SpannableStringBuilder complexSB = new SpannableStringBuilder(fitnessMessage.details.message);

        // Tapping the linked text closes the dialog and opens the summary for the message's
        // mobileFieldId.
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                FitnessLevelDialog.this.dismiss();
                String runcoachWorkoutId = fitnessMessage.details.mobileFieldId;
                WorkoutSummaryActivity.startWorkoutSummary(getContext(), runcoachWorkoutId, true, false);
            }
        };

        // The start is the index of " on " plus one to reach the o, plus indexOffset to pass "on
        // ". For example, "Nice work on 5K race" has " on " at 9, so 9 + 1 + 3 = 13 and "5K race"
        // becomes the link. Math.min keeps the start within the message length.
        complexSB.setSpan(
                clickableSpan,
                Math.min(fitnessMessage.details.message.indexOf(" " + indexString + " ") + 1 + indexOffset, fitnessMessage.details.message.length()),
                fitnessMessage.details.message.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        // Uses the same range as the clickable span, so exactly the linked text is shown in light
        // blue.
        complexSB.setSpan(
                new ForegroundColorSpan(getContext().getResources().getColor(R.color.runcoach_light_blue)),
                Math.min(fitnessMessage.details.message.indexOf(" " + indexString + " ") + 1 + indexOffset, fitnessMessage.details.message.length()),
                fitnessMessage.details.message.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the link
        // would render but not respond.
        subtitle.setText(complexSB, TextView.BufferType.SPANNABLE);
        subtitle.setMovementMethod(LinkMovementMethod.getInstance());

        // An UnderlineSpan over the whole "No thanks" text makes the plain TextView look like a
        // link.
        final SpannableString noText = new SpannableString("No thanks");

        noText.setSpan(new UnderlineSpan(), 0, noText.length(), 0);
        noTextButton.setText(noText);

        closeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored messages timestamp is set to 0 before closing; nothing is sent to the
                // server on this path.
                SharedPrefs.setMessagesTimestamp(0L);
                FitnessLevelDialog.this.dismiss();
            }
        });


        //populate data
        //
        //km or miles
        Double distanceToDisplay = SharedPrefs.getUser().useMetric() ? MeasureUtils.milesToKms(fitnessMessage.details.miles) : fitnessMessage.details.miles;
        // The unit suffix uses the same useMetric check, so the number and its unit always match.
        distanceValue.setText(MeasureUtils.formatDistance(distanceToDisplay) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));

        timeValue.setText(MeasureUtils.stringWithMeasureType(
                MeasureUtils.Type.Time,
                MeasureUtils.Units.Default,
                MeasureUtils.Format.Short,
                MeasureUtils.Format.Short, false,
                fitnessMessage.details.time));

        // The pace computed here, time divided by the displayed distance, is only logged; the pace
        // shown comes from details.pace. A zero distance gives Infinity or NaN in this
        // floating-point division, not an exception.
        Log.i(TAG, MeasureUtils.stringWithMeasureType(
                MeasureUtils.Type.Pace,
                MeasureUtils.Units.Default,
                MeasureUtils.Format.Short,
                MeasureUtils.Format.Short, false,
                (fitnessMessage.details.time / distanceToDisplay)));

        paceValue.setText(fitnessMessage.details.pace);


        //no back button
        setCancelable(false);


    }


    /**
     * Disabling blocks repeated taps. The yes button is also dimmed to 30% alpha, while the no
     * text keeps its look.
     */
    private void disableButtons() {
        yesButton.setEnabled(false);
        yesButton.setAlpha(.3f);
        noTextButton.setEnabled(false);
    }

    /**
     * Reverses disableButtons: both controls are enabled again and the yes button returns to full
     * opacity.
     */
    private void enableButtons() {
        yesButton.setEnabled(true);
        yesButton.setAlpha(1f);
        noTextButton.setEnabled(true);
    }

}
