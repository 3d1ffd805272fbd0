/*
 * Shows a live days/hours/minutes/seconds countdown to an end time, swapping to a "completed" text
 * once the time has passed. onFinishInflate binds and styles the child views from the inflated
 * layout, and the other methods need them, so it must run first. setStartTime stores the end time
 * and starts an Android CountDownTimer that refreshes the digits each second through setTimeViews.
 * Detaching from the window cancels the timer, and reattaching rebuilds it from the stored end
 * time so the remaining time is measured again.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

import org.joda.time.LocalDateTime;

public class ChallengeCountdownView extends RelativeLayout {
    private static final String TAG = ChallengeCountdownView.class.getSimpleName();
    /**
     * Milliseconds per day, hour, minute and second; setTimeViews peels off each unit in turn with
     * divide and remainder.
     */
    private static final int daysDivisor = 86400000;
    private static final int hoursDivisor = 3600000;
    private static final int minutesDivisor = 60000;
    private static final int secondsDivisor = 1000;
    private TextView title,
    completedText,
    daysLabel,
    hoursLabel,
    minutesLabel,
    secondsLabel,
    daysValue,
    hoursValue,
    minutesValue,
    secondsValue;
    private View timeContainer;
    private CountDownTimer countDownTimer;
    /**
     * End time in epoch milliseconds, kept so onAttachedToWindow can restart the countdown.
     */
    private long endMilli;

    public ChallengeCountdownView(Context context) {
        super(context);
    }

    public ChallengeCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChallengeCountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // In the layout editor no views are bound, so all view fields stay null there.
        if (isInEditMode()) return;
        title = (TextView) findViewById(R.id.time_left);
        completedText = (TextView) findViewById(R.id.completed_text);
        timeContainer = findViewById(R.id.time_container);
        daysLabel = (TextView) findViewById(R.id.days);
        hoursLabel = (TextView) findViewById(R.id.hours);
        minutesLabel = (TextView) findViewById(R.id.minutes);
        secondsLabel = (TextView) findViewById(R.id.seconds);
        daysValue = (TextView) findViewById(R.id.time_left_days);
        hoursValue = (TextView) findViewById(R.id.time_left_hours);
        minutesValue = (TextView) findViewById(R.id.time_left_minutes);
        secondsValue = (TextView) findViewById(R.id.time_left_seconds);

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(completedText, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(daysLabel, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(hoursLabel, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(minutesLabel, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(secondsLabel, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(daysValue, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(hoursValue, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(minutesValue, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(secondsValue, FontManager.OPENSANS_BOLD);

        super.onFinishInflate();
    }

    public void showTitle(boolean show) {
        title.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setStartTime(long active_days_end_milli) {
        // Cancels any previous countdown so only one timer updates the views.
        if (countDownTimer != null) countDownTimer.cancel();
        endMilli = active_days_end_milli;

        // The local date-time is converted with the default time zone to get the current epoch
        // millis.
        long timeLeft = active_days_end_milli - LocalDateTime.now().toDateTime().getMillis();

        if(timeLeft <= 0 ){
            secondsValue.setText("00");
            minutesValue.setText("00");
            hoursValue.setText("00");
            daysValue.setText("00");

            timeContainer.setVisibility(View.GONE);
            completedText.setVisibility(View.VISIBLE);
        } else {
            timeContainer.setVisibility(View.VISIBLE);
            completedText.setVisibility(View.GONE);
        }

        // Even when timeLeft is zero or negative the timer is created; CountDownTimer then calls
        // onFinish straight from start, which zeroes the digits and shows the completed text.
        countDownTimer = new CountDownTimer(timeLeft, 1000) {
            public void onTick(long millisUntilFinished) {
                setTimeViews(millisUntilFinished);
            }

            public void onFinish() {
                setTimeViews(0);
                timeContainer.setVisibility(View.GONE);
                completedText.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only if setStartTime was called before; the remaining time is computed afresh
        // from endMilli.
        if (countDownTimer != null) setStartTime(endMilli);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDetachedFromWindow();
    }

    private void setTimeViews(long millisUntilFinished) {

        // Example: 90061000 ms gives 1 day, remainder 3661000 gives 1 hour, remainder 61000 gives
        // 1 minute and 1000 gives 1 second, shown as 01 01 01 01.
        long days = millisUntilFinished / daysDivisor;
        millisUntilFinished %= daysDivisor;

        long hours = millisUntilFinished / hoursDivisor;
        millisUntilFinished %= hoursDivisor;

        long minutes = millisUntilFinished / minutesDivisor;
        millisUntilFinished %= minutesDivisor;

        long seconds = millisUntilFinished / secondsDivisor;

        secondsValue.setText(String.format("%02d", seconds));
        minutesValue.setText(String.format("%02d", minutes));
        hoursValue.setText(String.format("%02d", hours));


        // Three-digit day counts are capped at "+99", and the days label gets 12 px of left
        // padding to fit the wider text.
        if(days > 99){
            daysValue.setText("+99");
            daysLabel.setPadding(12, 0, 0, 0);
        } else {
            daysValue.setText(String.format("%02d", days));
            daysLabel.setPadding(0, 0, 0, 0);
        }
    }

}
