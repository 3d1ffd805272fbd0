/*
 * Lists invite candidates, one row per user, optionally followed by one email-invite row, and
 * reports user actions through a Callback supplied by the owner. With selectionEnabled, a tap
 * toggles a row's selected state, and the selection is recorded by adapter position in
 * selectedItemSet. Without it, each row shows a remove button instead. The adapter only reads the
 * list; on removal the owner changes it and notifies the adapter.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.InviteList;
import com.melvato.movecoachlib.util.FontManager;

import java.util.HashSet;
import java.util.List;

public class InviteFriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = InviteFriendsAdapter.class.getSimpleName();

    private List<InviteList.InviteUser> items;
    private Context context;
    private Callback callback;
    /**
     * inviteRowVisible starts false, so the email row is absent until setInviteRowVisible turns it
     * on.
     */
    private boolean inviteRowVisible = false, selectionEnabled;
    /**
     * Keys are adapter positions, not users, so a selection belongs to a position; clearSelections
     * empties the set.
     */
    private HashSet<Integer> selectedItemSet = new HashSet<>();

    /**
     * Implemented by the screen that owns the list; onInviteClicked comes from the email row, and
     * the other three come from user rows.
     */
    public interface Callback {
        void onItemSelected(InviteList.InviteUser user);

        void onItemDeselected(InviteList.InviteUser user);

        void onInviteClicked();

        void onItemRemoved(InviteList.InviteUser user);
    }


    public class InviteFriendRowViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView name, location, alreadyInvitedCapsule, removeButton;
        private View rootView;

        public InviteFriendRowViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.user_image);
            name = (TextView) v.findViewById(R.id.name);
            location = (TextView) v.findViewById(R.id.location);
            alreadyInvitedCapsule = (TextView) v.findViewById(R.id.invited_capsule);
            removeButton = (TextView) v.findViewById(R.id.remove_button);
            rootView = v;
        }

        public void setData(final InviteList.InviteUser user) {
            // Visibility is set on every bind so a recycled row does not keep the capsule from its
            // previous user.
            alreadyInvitedCapsule.setVisibility(user.alreadyInvited ? View.VISIBLE : View.GONE);

            if (selectionEnabled) {
                // display selection state
                rootView.setSelected((selectedItemSet.contains(getAdapterPosition())));

                // handle selection click event
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selected flag is flipped first and then read back to decide whether
                        // to add or remove this position and which callback to fire.
                        rootView.setSelected(!rootView.isSelected());
                        if (rootView.isSelected()) {
                            selectedItemSet.add(getAdapterPosition());
                            callback.onItemSelected(user);
                        }
                        else {
                            selectedItemSet.remove(getAdapterPosition());
                            callback.onItemDeselected(user);
                        }
                    }
                });
            }
            else {
                // show removeButton
                removeButton.setVisibility(View.VISIBLE);
                FontManager.setTypeface(removeButton, FontManager.OPENSANS_BOLD);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onItemRemoved(user);
                    }
                });
                // In remove mode only the button reacts; the row itself has no tap action.
                rootView.setOnClickListener(null);
            }

            // Images bypass Glide's caches and skip the fade, so each bind loads the image afresh
            // and shows it without animation.
            Glide.with(context).load(user.imageUrl).dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);

            name.setText(user.firstName + " " + user.lastName);
            location.setText(user.location);

            FontManager.setTypeface(name, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(location, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(alreadyInvitedCapsule, FontManager.OPENSANS_SEMIBOLD);
        }
    }

    public class EmailRowViewHolder extends RecyclerView.ViewHolder {
        private TextView title, inviteText;

        public EmailRowViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.empty_text_title);
            inviteText = (TextView) itemView.findViewById(R.id.empty_text_invite);

            // The email row is wired once here, because onBindViewHolder never binds it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onInviteClicked();
                }
            });

            FontManager.setTypeface(title, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(inviteText, FontManager.OPENSANS_SEMIBOLD);
        }
    }

    public InviteFriendsAdapter(List<InviteList.InviteUser> items, Context c, Callback callback, boolean selectionEnabled) {
        this.items = items;
        context = c;
        this.callback = callback;
        this.selectionEnabled = selectionEnabled;
    }

    /**
     * Only stores the flag, which getItemCount reads, so the owner must notify the adapter for the
     * row to appear or disappear.
     */
    public void setInviteRowVisible(boolean visible) {
        inviteRowVisible = visible;
    }

    public void clearSelections() {
        selectedItemSet.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // The email row sits at index items.size(), one past the last user, and getItemCount
        // reaches that index only while inviteRowVisible is true. E.g. with 4 users, positions 0
        // to 3 are users and 4 is the email row.
        return position == items.size() ? R.layout.row_email : R.layout.row_invite_friends;
    }

    @Override
    public int getItemCount() {
        return items.size() + (inviteRowVisible ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == R.layout.row_email) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View v = inflater.inflate(R.layout.row_email, viewGroup, false);
            holder = new EmailRowViewHolder(v);
        } else {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View v = inflater.inflate(R.layout.row_invite_friends, viewGroup, false);
            holder = new InviteFriendRowViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only user rows take data; the email row needs none.
        if (viewHolder instanceof InviteFriendRowViewHolder) {
            ((InviteFriendRowViewHolder) viewHolder).setData(items.get(position));
        }
    }
}
