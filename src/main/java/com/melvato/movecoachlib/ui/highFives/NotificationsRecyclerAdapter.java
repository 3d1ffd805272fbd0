/*
 * Binds a list of Notification records into rows of a RecyclerView, with two binding paths in the
 * view holder chosen by type. Challenge notifications get a checkered-flag icon and a clickable
 * title that reports to the Callback. All other types get a base-URL image, a type-based icon and
 * a clickable title that opens a high-fives screen or the sender's profile. Binding an unviewed
 * item sends a mark-as-read request, and each success restarts a five-second timer on the main
 * looper, so a burst of reads ends in one notification fetch after the last of them.
 */
package com.melvato.movecoachlib.ui.highFives;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.Notification;
import com.melvato.movecoachlib.repository.FetchNotifications;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.CustomTypefaceSpan;
import com.melvato.movecoachlib.util.FontManager;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Response;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class NotificationsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = NotificationsRecyclerAdapter.class.getSimpleName();

    /**
     * Starts empty and is replaced by the list given to the constructor; the adapter keeps that
     * reference and reads it for counts, binding and the last-row check.
     */
    private List<Notification> items = Collections.emptyList();
    private Context context;
    private Callback callback;

    /**
     * Ids flagged through addIdToNewNotificationList; nothing in this class removes them, and
     * duplicates only lengthen the linear scan in notificationIsNew.
     */
    private ArrayList<Integer> newNotificationIds = new ArrayList<>();

    /**
     * Bound to the main looper so the delayed sync runs on the UI thread and removeCallbacks can
     * cancel one still pending.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private FetchNotifications fetchNotifications = new FetchNotifications();
    private RuncoachApiV2 runcoachApiV2 = RuncoachRestAdapter.getInstance().getNewApiRetrofit()
            .create(RuncoachApiV2.class);

    /**
     * Runs the fetch on the io scheduler, ignores every emitted value through Actions.empty and
     * only prints errors; any use of the fetched data happens inside FetchNotifications.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            fetchNotifications.execute("0")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            if (throwable != null)
                                throwable.printStackTrace();
                        }
                    });
        }
    };

    public NotificationsRecyclerAdapter(List<Notification> items, Context context, Callback callback){
        this.items = items;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Adding an id here does not notify the adapter, so the unread background shows only when that
     * row is next bound.
     */
    public void addIdToNewNotificationList(Integer id) {
        newNotificationIds.add(id);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v = inflater.inflate(R.layout.row_notification, viewGroup, false);
        return new NotificationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only returns NotificationViewHolder.
        final NotificationViewHolder vh = (NotificationViewHolder) viewHolder;
        Notification data = items.get(position);
        // Types are matched ignoring case; the divider flag is false only for the last position,
        // so with 5 items the row at position 4 has no divider.
        if (data.type.equalsIgnoreCase("challengeCompletion") ||
                data.type.equalsIgnoreCase("challengeEnded"))
            vh.setDataForChallenge(context, data, (position == items.size() - 1) ? false : true, callback);
        else
            vh.setData(context, data, (position == items.size() - 1) ? false : true);

        // data.viewed is not changed here, so every bind of a row whose flag is still false sends
        // the request again; errors go to the empty handler.
        if (!data.viewed) {
            runcoachApiV2.setNotificationAsRead(data.id).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Response<JsonObject>>() {
                @Override
                public void call(Response<JsonObject> jsonObjectResponse) {
                    // With a Response<JsonObject> result type, Retrofit delivers any HTTP status
                    // here, so every completed request restarts the timer.
                    startSync();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {

                }
            });
        }

    }

    /**
     * Cancelling before posting debounces the fetch: reads finishing at 0s, 1s and 2s lead to a
     * single fetch at 7s.
     */
    private void startSync() {
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, 5 * 1000);
    }

    /**
     * Compares with equals, so boxed ids match by value even outside the Integer cache range.
     */
    private boolean notificationIsNew(Integer id) {
        for (Integer i : newNotificationIds) {
            if (i.equals(id))
                return true;
        }
        return false;
    }

    /**
     * Non-static so it can call the adapter's notificationIsNew.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout rootView;
        private ImageView image;
        private ImageView icon;
        private ImageView roundedCornerOverlay;
        private TextView description;
        private TextView date;
        private View horizontalDivider;

        /**
         * The row's root view must be a RelativeLayout for the cast; fonts are set once per
         * holder, not per bind.
         */
        public NotificationViewHolder(View v) {
            super(v);
            rootView = (RelativeLayout) v;
            image = ((ImageView) v.findViewById(R.id.notification_image));
            roundedCornerOverlay = ((ImageView) v.findViewById(R.id.rounded_corner_overlay));
            description = ((TextView) v.findViewById(R.id.notification_text));
            date = ((TextView) v.findViewById(R.id.date));
            horizontalDivider = v.findViewById(R.id.horizontal_divider);
            icon = (ImageView) v.findViewById(R.id.notification_icon);

            FontManager.setTypeface(date, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(description, FontManager.OPENSANS_REGULAR);
        }

        /**
         * Both background colours are set explicitly because holders are recycled and would
         * otherwise keep the previous row's colour; parseInt throws NumberFormatException if the
         * id is not an integer.
         */
        public void setData(final Context context, final Notification notification, boolean setVisible) {
            if (notificationIsNew(Integer.parseInt(notification.id)))
                rootView.setBackgroundColor(context.getResources().getColor(R.color.notification_unread));
            else
                rootView.setBackgroundColor(context.getResources().getColor(R.color.white));

            // imageUrl is treated as a path appended to the API base URL.
            Glide.with(context)
                    .load(RuncoachAPI.API_BASE_URL + notification.imageUrl)
                    .into(image);

            // A positive high-five count opens the high-fives list; otherwise non-milestone types
            // open the sender's profile, and a milestone with no high-fives does nothing.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notification.highFiveData.count > 0)
                        HighFivesActivity.startActivity(context, notification.highFiveData, "Hi-5s");
                    else if (!notification.type.equalsIgnoreCase("milestone"))
                        PPOtherUsersProfileActivity.startActivity(context, notification.senderId);
                }
            });

            // This switch matches case-sensitively; types not listed leave the icon as last set on
            // this holder.
            switch (notification.type) {
                case "milestone":
                    roundedCornerOverlay.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.notification_milestone);
                    break;
                case "hi5":
                    roundedCornerOverlay.setVisibility(View.VISIBLE);
                    icon.setImageResource(R.drawable.notification_hi5);
                    break;
                case "milestoneHi5":
                    roundedCornerOverlay.setVisibility(View.VISIBLE);
                    icon.setImageResource(R.drawable.notification_hi5);
                    break;
                case "followApproved":
                    roundedCornerOverlay.setVisibility(View.VISIBLE);
                    icon.setImageResource(R.drawable.notification_follow);
                    break;
            }

            // The overlay is set again here for every type, so this case-insensitive check decides
            // overlay visibility over the switch.
            if (notification.type.equalsIgnoreCase("milestone")) {
                roundedCornerOverlay.setVisibility(View.GONE);
                icon.setImageResource(R.drawable.notification_milestone);
            } else
                roundedCornerOverlay.setVisibility(View.VISIBLE);

            final String title;
            // Count 3 gives "Title and 2 others", count 2 gives "Title and 1 other", and counts of
            // 1 or less give the title alone.
            if (notification.highFiveData.count > 1) {
                title = notification.title + " and " + (notification.highFiveData.count - 1)
                        + " other" + ((notification.highFiveData.count > 2) ? "s" : "");
            } else
                title = notification.title;

            SpannableStringBuilder spannedText = getSpannedText(context, notification, title);

            // The SPANNABLE buffer plus LinkMovementMethod are what let the ClickableSpan receive
            // taps.
            description.setText(spannedText, TextView.BufferType.SPANNABLE);
            description.setMovementMethod(LinkMovementMethod.getInstance());

            // Once laid out, cut the text to two lines and end it with an ellipsis
            ViewTreeObserver viewTreeObserver = description.getViewTreeObserver();
            // The listener removes itself first, so it runs once per bind. getLineEnd(1) is the
            // character offset just past the second line, so if it is 80, the text keeps 77
            // characters plus "...". The text is rebuilt from getSpannedText, and the movement
            // method is set again on the new text.
            viewTreeObserver.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = description.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    if (description.getLineCount() > 2) {
                        int endOfLastLine = description.getLayout().getLineEnd(1);
                        SpannableStringBuilder spannedText = getSpannedText(context, notification, title);
                        description.setText(spannedText
                                .delete(endOfLastLine - 3, spannedText.length())
                                .append("..."), TextView.BufferType.SPANNABLE);
                        description.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });

            // messageDate is taken as seconds and multiplied by 1000 for milliseconds; Joda
            // formats it in the default time zone as full month name, two-digit day and four-digit
            // year.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("MMMM dd, yyyy");
            DateTime dateTime = new DateTime(Long.valueOf(notification.messageDate) * 1000);
            date.setText(dateTime.toString(dtf));
            if (setVisible)
                horizontalDivider.setVisibility(View.VISIBLE);
            else
                horizontalDivider.setVisibility(View.GONE);
        }

        /**
         * The given text, which may be the "and N others" form, becomes a semibold, link-coloured,
         * unlike the image listener, this click also opens a profile for milestones.
         */
        private SpannableStringBuilder getSpannedText(final Context context,
                                                      final Notification notification,
                                                      String textToSpan) {
            SpannableStringBuilder titleSpan = new SpannableStringBuilder(textToSpan);
            Typeface typeface = FontManager.getTypeface(FontManager.OPENSANS_SEMIBOLD);
            titleSpan.setSpan(new CustomTypefaceSpan("", typeface),
                    0, titleSpan.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            titleSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.linkable_text)),
                    0, titleSpan.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            titleSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (notification.highFiveData.count > 0)
                        HighFivesActivity.startActivity(context, notification.highFiveData, "Hi-5s");
                    else
                        PPOtherUsersProfileActivity.startActivity(context, notification.senderId);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, 0, titleSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // When notification.title is null, empty or a single space, only the plain message is
            // returned, with no clickable part.
            if (notification.title != null && !notification.title.isEmpty() && !notification.title.equalsIgnoreCase(" ")) {
                // TextUtils.concat keeps the title's spans, and the result can be cast to Spanned
                // because one argument is spanned.
                Spanned concatenated = (Spanned) TextUtils.concat(titleSpan, " ", notification.message);
                return new SpannableStringBuilder(concatenated);
            } else
                return new SpannableStringBuilder(notification.message);
        }

        /**
         * Uses the same unread-background rule as setData but loads imageUrl as a full URL with
         * disk and memory caching off, so each bind fetches the image again.
         */
        public void setDataForChallenge(final Context context,
                                        final Notification notification,
                                        boolean setVisible,
                                        final Callback callback) {
            if (notificationIsNew(Integer.parseInt(notification.id)))
                rootView.setBackgroundColor(context.getResources().getColor(R.color.notification_unread));
            else
                rootView.setBackgroundColor(context.getResources().getColor(R.color.white));

            Glide.with(context)
                    .load(notification.imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(image);

            // Cleared so a recycled holder does not keep a click listener from an earlier
            // non-challenge row.
            image.setOnClickListener(null);

            icon.setImageResource(R.drawable.fa_flag_checkered);
            roundedCornerOverlay.setVisibility(View.GONE);

            String first = notification.title;
            String second = notification.message;

            SpannableStringBuilder messageSpan = new SpannableStringBuilder(first);
            Typeface typeface = FontManager.getTypeface(FontManager.OPENSANS_SEMIBOLD);
            messageSpan.setSpan(new CustomTypefaceSpan("", typeface),
                    0, messageSpan.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            messageSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.linkable_text)),
                    0, messageSpan.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // Reports the record id and whether the challenge ended to the Callback the adapter
            // passed in.
            messageSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    callback.onChallengeClicked(notification.recordId,
                            notification.type.equalsIgnoreCase("challengeEnded"));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, 0, messageSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            Spanned concatenatedSpan;
            // Order depends on type: with title "X" and message "Y", challengeEnded shows "X Y"
            // and challengeCompletion shows "Y X".
            if (notification.type.equalsIgnoreCase("challengeEnded"))
                concatenatedSpan = (Spanned) TextUtils.concat(messageSpan, " ", second);
            else
                concatenatedSpan = (Spanned) TextUtils.concat(second, " ", messageSpan);

            SpannableStringBuilder result = new SpannableStringBuilder(concatenatedSpan);

            description.setText(result, TextView.BufferType.SPANNABLE);
            description.setMovementMethod(LinkMovementMethod.getInstance());

            DateTimeFormatter dtf = DateTimeFormat.forPattern("MMMM dd, yyyy");
            DateTime dateTime = new DateTime(Long.valueOf(notification.messageDate) * 1000);
            date.setText(dateTime.toString(dtf));

            if (setVisible)
                horizontalDivider.setVisibility(View.VISIBLE);
            else
                horizontalDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host to handle taps on a challenge title; the boolean is true only for
     * challengeEnded notifications.
     */
    public interface Callback {
        void onChallengeClicked(String recordId, boolean challengeEnded);
    }
}
