/*
 * Shows a list of pending follow requests and challenge invites as RecyclerView rows, each with an
 * image, styled tappable title text, a date and Accept/Decline buttons. onBindViewHolder picks one
 * of two binding methods on the holder by the request's type string. Each binding method builds
 * the row text, sets the divider, and then switches on the Request's requestState: 0 shows the
 * buttons, 1 shows the accepted label, 2 shows the ignored label, and any other value hides all
 * four. A button press disables both buttons and runs a repository action. On success the handler
 * writes the new state into the shared Request, runs the adapter's FetchRequests action and asks
 * the adapter to rebind the row; on failure it restores the buttons.
 */
package com.melvato.movecoachlib.ui.highFives;

import android.content.Context;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.model.Request;
import com.melvato.movecoachlib.repository.AcceptChallengeInvite;
import com.melvato.movecoachlib.repository.AcceptFollowRequestAndResyncFollowers;
import com.melvato.movecoachlib.repository.DeclineChallengeInvite;
import com.melvato.movecoachlib.repository.FetchRequests;
import com.melvato.movecoachlib.repository.IgnoreFollowRequestAndResyncFollowers;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.CustomTypefaceSpan;
import com.melvato.movecoachlib.util.FontManager;

import java.util.Collections;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Binds a list of Request objects to one row layout; a single view type serves both request kinds,
 * and the holder's bind methods adapt the row.
 */
public class RequestsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One holder is reused for both request kinds as rows recycle. Each bind method therefore sets
     * everything that differs between kinds (overlay, icon, image click, button labels and
     * visibility) instead of relying on layout defaults.
     */
    public static class RequestViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private ImageView roundedCornerOverlay;
        private TextView description;
        private TextView date;
        private View horizontalDivider;
        private TextView acceptedText;
        private TextView ignoredText;
        private Button acceptButton;
        private Button ignoreButton;
        private ImageView icon;

        public RequestViewHolder(View v) {

            super(v);

            image = v.findViewById(R.id.notification_image);
            roundedCornerOverlay = v.findViewById(R.id.user_image_mask);
            description = v.findViewById(R.id.request_text);
            date = v.findViewById(R.id.date);
            horizontalDivider = v.findViewById(R.id.horizontal_divider);
            acceptedText = v.findViewById(R.id.request_accepted_text);
            ignoredText = v.findViewById(R.id.request_ignored_text);
            acceptButton = v.findViewById(R.id.accept_button);
            ignoreButton = v.findViewById(R.id.ignore_button);
            icon = v.findViewById(R.id.notification_icon);

            // Fonts are applied once here, since they do not vary per row and the holder outlives
            // many rebinds.
            FontManager.setTypeface(date, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(description, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(acceptedText, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(ignoredText, FontManager.OPENSANS_BOLD);
        }

        public void setDataForFriendRequest(final Context context,
                                            final RequestsRecyclerAdapter adapter,
                                            final Request request,
                                            boolean showDivider) {

            // The rounded-corner mask is shown over user avatars. The challenge binding hides it,
            // so a recycled row must turn it back on.
            roundedCornerOverlay.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.notification_hi5);

            // The follow request's imageUrl is treated as a path relative to the API base URL,
            // unlike the challenge binding, which loads imageUrl as given.
            Glide.with(context)
                    .load(RuncoachAPI.API_BASE_URL + request.imageUrl)
                    .into(image);

            // Tapping the avatar opens the sender's profile. The listener is replaced on every
            // bind so it captures the current request, and the challenge binding clears it.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PPOtherUsersProfileActivity.startActivity(context, request.senderId);
                }
            });

            // The title gets a semibold typeface and the link colour across its full length. The
            // EXCLUSIVE/INCLUSIVE flags only decide whether text inserted at a span's edge
            // inherits the style.
            SpannableStringBuilder titleSpan = new SpannableStringBuilder(request.title);
            Typeface typeface = FontManager.getTypeface(FontManager.OPENSANS_SEMIBOLD);
            CustomTypefaceSpan noPaddingTypefaceSpan = new CustomTypefaceSpan("", typeface);
            titleSpan.setSpan(noPaddingTypefaceSpan, 0, titleSpan.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.linkable_text));
            titleSpan.setSpan(colorSpan, 0, titleSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // TextUtils.concat keeps the spans of titleSpan and returns a Spanned result when any
            // piece is Spanned, which is why this cast holds. Example: title "Ann" and message
            // "wants to high five" give "Ann wants to high five", with the styles on characters 0
            // to 3.
            Spanned concatenatedSpan = (Spanned) TextUtils.concat(titleSpan, " ", request.message);

            // The concatenated text is copied into a mutable builder so another span can be added
            // after joining.
            SpannableStringBuilder result = new SpannableStringBuilder(concatenatedSpan);

            // The clickable range is 0 to title.length(). Because the title comes first in the
            // joined text, the range covers exactly the name, while the message stays plain text.
            result.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View view)
                {
                    PPOtherUsersProfileActivity.startActivity(context, request.senderId);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Drops the underline a ClickableSpan draws by default, so the name looks like
                    // coloured text rather than a hyperlink.
                    ds.setUnderlineText(false);
                }

            }, 0, request.title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            description.setText(result, TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod the TextView does not route taps to ClickableSpan, and
            // the name would not open the profile.
            description.setMovementMethod(LinkMovementMethod.getInstance());
            date.setText(request.messageDate);

            if(showDivider) {
                horizontalDivider.setVisibility(View.VISIBLE);
            } else {
                horizontalDivider.setVisibility(View.GONE);
            }

            // The row position is captured at bind time and closed over by the async handlers
            // below, which use it to ask the adapter to rebind this row once the request finishes.
            final int itemPosition = getAdapterPosition();

            // Labels are reset on each bind because the click handlers change them to
            // "Accepting..." or "Declining...", and a recycled holder could still show that text.
            acceptButton.setText("Accept");
            ignoreButton.setText("Decline");

            // requestState drives which controls are shown: 0 means no response yet, 1 accepted, 2
            // declined or ignored.
            switch(request.requestState) {

                // Enabled state is reset here too, since a click on an earlier bind left both
                // buttons disabled.
                case 0:
                    // no response, show the buttons

                    acceptButton.setVisibility(View.VISIBLE);
                    ignoreButton.setVisibility(View.VISIBLE);
                    ignoreButton.setEnabled(true);
                    acceptButton.setEnabled(true);
                    acceptedText.setVisibility(View.GONE);
                    ignoredText.setVisibility(View.GONE);

                    // Both buttons are disabled as soon as either is tapped, so a second tap
                    // cannot start another request while this one is in flight.
                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RequestViewHolder.this.acceptButton.setEnabled(false);
                            RequestViewHolder.this.acceptButton.setText("Accepting...");
                            RequestViewHolder.this.ignoreButton.setEnabled(false);

                            AcceptFollowRequestAndResyncFollowers action = new AcceptFollowRequestAndResyncFollowers();
                            action.execute(context, request.senderId, new AcceptFollowRequestAndResyncFollowers.Callback() {
                                @Override
                                public void onSuccess() {
                                    // The state is written into the Request object held in the
                                    // adapter's list. The rebind triggered by notifyItemChanged
                                    // then reads 1 and falls into the accepted branch, which hides
                                    // the buttons.
                                    request.requestState = 1;
                                    // Also runs the adapter's single FetchRequests instance, which
                                    // every row shares.
                                    adapter.fetchRequests.execute();
                                    adapter.notifyItemChanged(itemPosition);
                                }

                                @Override
                                public void onFail() {
                                    // On failure both buttons are re-enabled and the label is
                                    // restored, so the user can retry or choose the other option.
                                    RequestViewHolder.this.acceptButton.setEnabled(true);
                                    RequestViewHolder.this.ignoreButton.setEnabled(true);
                                    RequestViewHolder.this.acceptButton.setText("Accept");
                                }
                            });
                        }
                    });

                    // Mirrors the accept handler, but calls the ignore action and stores state 2,
                    // so the rebind shows the ignored label.
                    ignoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RequestViewHolder.this.ignoreButton.setEnabled(false);
                            RequestViewHolder.this.ignoreButton.setText("Declining...");
                            RequestViewHolder.this.acceptButton.setEnabled(false);

                            IgnoreFollowRequestAndResyncFollowers action = new IgnoreFollowRequestAndResyncFollowers();
                            action.execute(context, request.senderId, new IgnoreFollowRequestAndResyncFollowers.Callback() {
                                @Override
                                public void onSuccess() {
                                    request.requestState = 2;
                                    adapter.fetchRequests.execute();
                                    adapter.notifyItemChanged(itemPosition);
                                }

                                @Override
                                public void onFail() {
                                    RequestViewHolder.this.ignoreButton.setEnabled(true);
                                    RequestViewHolder.this.ignoreButton.setText("Decline");
                                    RequestViewHolder.this.acceptButton.setEnabled(true);
                                }
                            });
                        }
                    });
                    break;

                // Once answered, the buttons are hidden and their listeners cleared, so a hidden
                // button keeps no handler bound to an earlier request.
                case 1:
                    // accepted, we are friends

                    acceptButton.setVisibility(View.GONE);
                    ignoreButton.setVisibility(View.GONE);
                    acceptedText.setVisibility(View.VISIBLE);
                    ignoredText.setVisibility(View.GONE);

                    acceptButton.setOnClickListener(null);
                    ignoreButton.setOnClickListener(null);
                    break;

                // Same as the accepted case, but shows the ignored label instead.
                case 2:
                    // ignored, we are not friends

                    acceptButton.setVisibility(View.GONE);
                    ignoreButton.setVisibility(View.GONE);
                    acceptedText.setVisibility(View.GONE);
                    ignoredText.setVisibility(View.VISIBLE);

                    acceptButton.setOnClickListener(null);
                    ignoreButton.setOnClickListener(null);
                    break;

                // Any unrecognised state shows neither buttons nor labels, leaving only the image,
                // text and date.
                default:

                    acceptButton.setVisibility(View.GONE);
                    ignoreButton.setVisibility(View.GONE);
                    acceptedText.setVisibility(View.GONE);
                    ignoredText.setVisibility(View.GONE);

                    acceptButton.setOnClickListener(null);
                    ignoreButton.setOnClickListener(null);
                    break;
            }
        }

        /**
         * Binds a challenge invite. Here the message comes first and the title is appended as the
         * tappable part. Tapping the title passes the invite's recordId to the host's Callback
         * instead of opening a profile.
         */
        public void setDataForChallengeInvite(final Context context,
                                              final RequestsRecyclerAdapter adapter,
                                              final Request request,
                                              boolean showDivider,
                                              final Callback callback)
        {
            // INVISIBLE hides the mask but keeps its layout space. The avatar click is cleared
            // because a recycled row may still carry the profile listener from a follow request
            // binding.
            roundedCornerOverlay.setVisibility(View.INVISIBLE);
            image.setOnClickListener(null);
            icon.setImageResource(R.drawable.fa_flag_checkered);

            // The image URL is loaded as given, skipping both Glide's disk and memory caches, so
            // the image is fetched again on every bind.
            Glide.with(context)
                    .load(request.imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE )
                    .skipMemoryCache(true)
                    .into(image);

            SpannableStringBuilder messageSpan = new SpannableStringBuilder(request.title);
            Typeface typeface = FontManager.getTypeface(FontManager.OPENSANS_SEMIBOLD);
            CustomTypefaceSpan noPaddingTypefaceSpan = new CustomTypefaceSpan("", typeface);
            messageSpan.setSpan(noPaddingTypefaceSpan, 0, messageSpan.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.linkable_text));
            messageSpan.setSpan(colorSpan, 0, messageSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The clickable span is set on the title before joining, over its whole length, so it
            // moves with the title. Example: message "Bob invited you to" (18 chars) plus a space
            // puts a title "10K Week" at 19 to 27 in the final text.
            messageSpan.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View view)
                {
                    callback.onChallengeClicked(request.recordId);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }

            }, 0, messageSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // The joined text is a Spanned because messageSpan is; the builder copy keeps the
            // typeface, colour and click spans from the title.
            Spanned concatenatedSpan = (Spanned) TextUtils.concat(request.message, " ", messageSpan);
            SpannableStringBuilder result = new SpannableStringBuilder(concatenatedSpan);

            description.setText(result, TextView.BufferType.SPANNABLE);
            description.setMovementMethod(LinkMovementMethod.getInstance());
            date.setText(request.messageDate);

            if(showDivider) {
                horizontalDivider.setVisibility(View.VISIBLE);
            } else {
                horizontalDivider.setVisibility(View.GONE);
            }

            // Captured for the async handlers, as in the follow request binding.
            final int itemPosition = getAdapterPosition();

            acceptButton.setText("Accept");
            ignoreButton.setText("Decline");

            switch(request.requestState) {

                case 0:
                    // no response, show the buttons

                    acceptButton.setVisibility(View.VISIBLE);
                    ignoreButton.setVisibility(View.VISIBLE);
                    ignoreButton.setEnabled(true);
                    acceptButton.setEnabled(true);
                    acceptedText.setVisibility(View.GONE);
                    ignoredText.setVisibility(View.GONE);

                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RequestViewHolder.this.acceptButton.setEnabled(false);
                            RequestViewHolder.this.acceptButton.setText("Accepting...");
                            RequestViewHolder.this.ignoreButton.setEnabled(false);

                            // The action returns an observable of Boolean. Work runs on the io
                            // scheduler, and results are delivered on the main thread, because the
                            // handlers below change views.
                            AcceptChallengeInvite action = new AcceptChallengeInvite();
                            action.execute(request.recordId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Boolean>()
                                    {
                                        @Override
                                        public void call(Boolean success)
                                        {
                                            // A false result is handled like an error: the buttons
                                            // are restored rather than the state being changed.
                                            if(success) {
                                                request.requestState = 1;
                                                adapter.fetchRequests.execute();
                                                adapter.notifyItemChanged(itemPosition);
                                            } else {
                                                RequestViewHolder.this.acceptButton.setEnabled(true);
                                                RequestViewHolder.this.ignoreButton.setEnabled(true);
                                                RequestViewHolder.this.acceptButton.setText("Accept");
                                            }
                                        }
                                    }, new Action1<Throwable>()
                                    {
                                        // Errors from the action reset the buttons in the same way
                                        // as a false result, so the row does not stay disabled.
                                        @Override
                                        public void call(Throwable throwable)
                                        {
                                            RequestViewHolder.this.acceptButton.setEnabled(true);
                                            RequestViewHolder.this.ignoreButton.setEnabled(true);
                                            RequestViewHolder.this.acceptButton.setText("Accept");
                                        }
                                    });
                         }
                    });

                    // Mirrors the accept handler, using DeclineChallengeInvite and storing state 2
                    // on success.
                    ignoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RequestViewHolder.this.ignoreButton.setEnabled(false);
                            RequestViewHolder.this.ignoreButton.setText("Declining...");
                            RequestViewHolder.this.acceptButton.setEnabled(false);

                            DeclineChallengeInvite action = new DeclineChallengeInvite();
                            action.execute(request.recordId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Boolean>()
                                    {
                                        @Override
                                        public void call(Boolean success)
                                        {
                                            if(success) {
                                                request.requestState = 2;
                                                adapter.fetchRequests.execute();
                                                adapter.notifyItemChanged(itemPosition);
                                            } else {
                                                RequestViewHolder.this.ignoreButton.setEnabled(true);
                                                RequestViewHolder.this.ignoreButton.setText("Decline");
                                                RequestViewHolder.this.acceptButton.setEnabled(true);
                                            }
                                        }
                                    }, new Action1<Throwable>()
                                    {
                                        @Override
                                        public void call(Throwable throwable)
                                        {
                                            RequestViewHolder.this.ignoreButton.setEnabled(true);
                                            RequestViewHolder.this.ignoreButton.setText("Decline");
                                            RequestViewHolder.this.acceptButton.setEnabled(true);
                                        }
                                    });
                        }
                    });
                    break;

                // After an answer the controls are hidden and listeners cleared, as in the follow
                // request binding.
                case 1:
                    // invite accepted

                    acceptButton.setVisibility(View.GONE);
                    ignoreButton.setVisibility(View.GONE);
                    acceptedText.setVisibility(View.VISIBLE);
                    ignoredText.setVisibility(View.GONE);

                    acceptButton.setOnClickListener(null);
                    ignoreButton.setOnClickListener(null);
                    break;

                case 2:
                    // invite declined

                    acceptButton.setVisibility(View.GONE);
                    ignoreButton.setVisibility(View.GONE);
                    acceptedText.setVisibility(View.GONE);
                    ignoredText.setVisibility(View.VISIBLE);

                    acceptButton.setOnClickListener(null);
                    ignoreButton.setOnClickListener(null);
                    break;

                // Unknown states hide every control, matching the follow request binding.
                default:

                    acceptButton.setVisibility(View.GONE);
                    ignoreButton.setVisibility(View.GONE);
                    acceptedText.setVisibility(View.GONE);
                    ignoredText.setVisibility(View.GONE);

                    acceptButton.setOnClickListener(null);
                    ignoreButton.setOnClickListener(null);
                    break;
            }
        }
    }

    /**
     * Implemented by the host to react when the title of a challenge invite is tapped. It receives
     * the invite's recordId.
     */
    public interface Callback
    {
        void onChallengeClicked(String id);
    }

    private static final String TAG = RequestsRecyclerAdapter.class.getSimpleName();

    /**
     * Starts as an empty list so getItemCount works before assignment. The constructor replaces it
     * with the list passed in.
     */
    private List<Request> items = Collections.emptyList();

    /**
     * Passed to each holder bind for Glide loads, colour lookup and starting the profile activity.
     */
    private Context context;
    /**
     * A single instance is shared by all rows. The holder reaches it directly through the adapter
     * reference, since both are in the same outer class.
     */
    private FetchRequests fetchRequests = new FetchRequests();
    private Callback callback;

    /**
     * The request list is stored by reference, and the holders write requestState back into its
     * elements.
     */
    public RequestsRecyclerAdapter(List<Request> requests, Context context, Callback callback) {

        items = requests;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // attachToRoot is false because RecyclerView adds the row view to the list itself.
        View v = inflater.inflate(R.layout.row_request, viewGroup, false);
        return new RequestViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The cast holds because onCreateViewHolder only ever creates RequestViewHolder.
        RequestViewHolder vh = (RequestViewHolder) viewHolder;

        Request data = items.get(position);

        // The type match ignores case, so "FollowRequest" and "followrequest" both select the
        // follow binding.
        if(data.type.equalsIgnoreCase("followRequest"))
        {
            // The divider is shown on every row except the last. Example: with 3 items, positions
            // 0 and 1 get a divider and position 2 does not.
            vh.setDataForFriendRequest(context, this, data, (position != items.size() - 1));
        }
        else if(data.type.equalsIgnoreCase("challengeInvite"))
        {
            // The host's Callback is passed through, so invite title taps reach it.
            vh.setDataForChallengeInvite(context, this, data, (position != items.size() - 1), callback);
        }
    }
}
