/*
 * Shows a fitness-level message in a modal dialog: the workout's distance, time and pace, plus a
 * question about a new level. It is built only through newInstance, which sets the message before
 * onCreate reads it. Yes dismisses and opens a web page to recalculate the schedule for the user
 * and vo2Id. No fires a decline request in the background and closes without waiting for it. The
 * tail of the message text is a link to the workout summary, and the close icon resets the stored
 * messages timestamp.
 */
package com.melvato.movecoachlib.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FitnessLevelDialog extends AlertDialog {

    private static final String TAG = FitnessLevelDialog.class.getSimpleName();

    /**
     * Set by newInstance. onCreate reads its details without a null check, so it must be present
     * before the dialog is shown.
     */
    private MessagesResponse.FitnessMessage fitnessMessage;

    private TextView title;
    private TextView distanceLabel;
    private TextView distanceValue;
    private TextView timeLabel;
    private TextView timeValue;
    private TextView paceValue;
    private TextView paceLabel;
    private TextView subtitle;
    private TextView questionLabel;
    private Button yesButton;
    private TextView noTextButton;
    private TextView closeTextButton;

    /**
     * The link in the message starts after the first "on" plus one following character, usually a
     * space. Example: "... on Tuesday run" links "Tuesday run". The first occurrence as a whole
     * word counts; if there is none, the first occurrence anywhere counts.
     */
    private final String indexString = "on";
    /**
     * "on".length() + 1 = 3. If "on" is absent, indexOf gives -1 and the span starts at index 2.
     * The start never goes past the end of the message.
     */
    private final int indexOffset = indexString.length() + 1;

    /**
     * Its execute call is subscribed once for each tap on No.
     */
    DeclineFitnessLevel declineFitnessLevel = new DeclineFitnessLevel();

    /**
     * Private so callers must use newInstance, which supplies the message.
     */
    private FitnessLevelDialog(@NonNull Context context) {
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
                // Disabling first means a second quick tap cannot fire again before the dismiss
                // takes effect.
                disableButtons();

                dismiss();

                // A null vo2Id becomes an empty string before the user id and vo2Id are formatted
                // into the recalculate URL.
                String url = String.format(RuncoachAPI.RECALCULATE_SCHEDULE_URL_NEW,
                        SharedPrefs.getUser().userId,
                        fitnessMessage.details.vo2Id == null ? "" : fitnessMessage.details.vo2Id);

                PPWebViewActivity.startActivity(getContext(), url, getContext().getString(R.string.recalculate_schedule));
            }
        });

        noTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableButtons();

                // Both callbacks ignore their argument, so the result and any error are dropped.
                // The dialog dismisses right away without waiting for the request.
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

                dismiss();
            }
        });

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(fitnessMessage.details.message);
        // Example: for "Nice job on Monday 5K" the word match finds "on" at 9, and min(9 + 3, 21)
        // = 12, so "Monday 5K" becomes the link. The "on" inside "Monday" is skipped because it is
        // not a whole word.
        int linkStart = linkStart(fitnessMessage.details.message);
        // The span runs from linkStart to the end of the message. Tapping it closes the dialog and
        // opens the summary for mobileFieldId.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                dismiss();
                WorkoutSummaryActivity.startWorkoutSummary(getContext(), fitnessMessage.details.mobileFieldId, true, false);
            }
        }, linkStart, fitnessMessage.details.message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Colours the same range as the link so the clickable part stands out.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.runcoach_light_blue))
                , linkStart, fitnessMessage.details.message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        subtitle.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        subtitle.setMovementMethod(LinkMovementMethod.getInstance());

        // Underlines the No text so it reads as a link-style button.
        SpannableString noText = new SpannableString("No thanks");
        noText.setSpan(new UnderlineSpan(), 0, noText.length(), 0);
        noTextButton.setText(noText);

        closeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the close icon resets the stored messages timestamp to 0; Yes, No and the
                // link leave it unchanged.
                SharedPrefs.setMessagesTimestamp(0);
                dismiss();
            }
        });

        // details.miles is in miles and is converted to kilometres only for metric users. Example:
        // 3.1 mi shows as roughly 5 km.
        Double distanceToDisplay = SharedPrefs.getUser().useMetric() ? MeasureUtils.milesToKms(fitnessMessage.details.miles) : fitnessMessage.details.miles;

        distanceValue.setText(MeasureUtils.formatDistance(distanceToDisplay) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));
        timeValue.setText(MeasureUtils.stringWithMeasureType(
                MeasureUtils.Type.Time,
                MeasureUtils.Units.Default,
                MeasureUtils.Format.Short,
                MeasureUtils.Format.Short,
                false,
                fitnessMessage.details.time)
        );

        // Divides the time by the distance in the user's unit and only logs the result; the shown
        // pace comes from details.pace.
        Log.i(TAG, MeasureUtils.stringWithMeasureType(
                MeasureUtils.Type.Pace,
                MeasureUtils.Units.Default,
                MeasureUtils.Format.Short,
                MeasureUtils.Format.Short,
                false,
                (fitnessMessage.details.time / distanceToDisplay))
        );

        paceValue.setText(fitnessMessage.details.pace);

        // Back presses and outside taps do not close the dialog, so it closes only through its own
        // buttons and link.
        setCancelable(false);
    }

    /**
     * Returns the index where the link starts. It tries a whole-word match of indexString first
     * and falls back to plain indexOf. The result is clamped to the message length, so an "on"
     * near the end gives an empty span instead of an out-of-range one.
     */
    private int linkStart(String message) {
        Matcher matcher = Pattern.compile("\\b" + indexString + "\\b").matcher(message);
        int index = matcher.find() ? matcher.start() : message.indexOf(indexString);
        return Math.min(index + indexOffset, message.length());
    }

    private void disableButtons() {
        yesButton.setEnabled(false);
        yesButton.setAlpha(0.3f);
        noTextButton.setEnabled(false);
    }

    /**
     * Reverses disableButtons: it re-enables both controls and restores full opacity on Yes.
     */
    private void enableButtons() {
        yesButton.setEnabled(true);
        yesButton.setAlpha(1f);
        noTextButton.setEnabled(true);
    }
}
