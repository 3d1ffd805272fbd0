/*
 * Binds one row of a people list: photo, name, location, an optional divider, and a follow button
 * whose text, colors and click action depend on the entry's follow string. Follow and unfollow go
 * through request objects with callbacks. On success the callback changes the entry's follow field
 * and asks the adapter to rebind that position, and the rebind calls setData again and redraws the
 * button for the new state. Tapping the name or the photo opens that user's profile.
 */
package com.melvato.movecoachlib.ui.highFives;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.HighFiveData;
import com.melvato.movecoachlib.repository.FollowRequest;
import com.melvato.movecoachlib.repository.UnFollowRequest;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.FontManager;

public class HighFiveRowViewHolder extends RecyclerView.ViewHolder {
  private static final String TAG = HighFiveRowViewHolder.class.getSimpleName();

  public ImageView userImage;
  public TextView userName;
  public TextView teamName;
  public View divider;
  public Button followButton;

  /**
   * Holders are recycled across rows, so these request objects serve whichever entry is bound at
   * the time of the click.
   */
  private FollowRequest followRequest = new FollowRequest();
  private UnFollowRequest unFollowRequest = new UnFollowRequest();

  public HighFiveRowViewHolder(View v) {
    super(v);
    userImage = (ImageView) v.findViewById(R.id.user_image);
    userName = (TextView) v.findViewById(R.id.user_name);
    teamName = (TextView) v.findViewById(R.id.team_name);
    divider = v.findViewById(R.id.horizontal_divider);
    followButton = (Button) v.findViewById(R.id.follow_button);
    FontManager.setTypeface(userName, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(teamName, FontManager.OPENSANS_REGULAR);
    FontManager.setTypeface(followButton, FontManager.OPENSANS_SEMIBOLD);
  }

  public void setData(final HighFivesRecyclerAdapter adapter, final Context context, final HighFiveData.HighFive highFive, boolean showDivider) {
    // imageUrl is a path that gets appended to the API base URL.
    Glide.with(context).load(RuncoachAPI.API_BASE_URL + highFive.imageUrl).into(userImage);
    userName.setText(highFive.firstName + " " + highFive.lastName);
    teamName.setText(highFive.location);

    // The position is read once at bind time; the success callbacks below refresh that position
    // after their request completes.
    final int adapterPosition = getAdapterPosition();

    // The adapter passes false only for the last row, so that row has no divider under it.
    if (!showDivider) {
      divider.setVisibility(View.GONE);
    } else {
      divider.setVisibility(View.VISIBLE);
    }

    userName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PPOtherUsersProfileActivity.startActivity(context, highFive.athleteId);
      }
    });

    userImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PPOtherUsersProfileActivity.startActivity(context, highFive.athleteId);
      }
    });

    // The current user's own row never has a button, whatever its follow value; the id check
    // ignores case.
    if (highFive.athleteId.equalsIgnoreCase(SharedPrefs.getUser().userId)) {
      followButton.setVisibility(View.GONE);
    } else {
      followButton.setVisibility(View.VISIBLE);
      // Any value other than these four cases leaves the button's text, colors and listener as
      // they were.
      switch (highFive.follow) {
        case "notfollowing":
          followButton.setText("+ Follow");
          followButton.setTextColor(context.getResources().getColor(R.color.windowBackground));
          followButton.setBackground(context.getResources().getDrawable(R.drawable.button_sharp_corners));
          followButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              followRequest.execute(context, highFive.athleteId, new FollowRequest.Callback() {
                @Override
                public void onSuccess() {
                  // After a successful follow the row shows "Pending", not "Following", and
                  // clicking it then offers to unfollow.
                  highFive.follow = "pending";
                  adapter.notifyItemChanged(adapterPosition);
                }

                @Override
                public void onFail() {
                  //do nothing
                }
              });
            }
          });
          break;
        case "following":
          followButton.setText("Following");
          followButton.setTextColor(context.getResources().getColor(R.color.linkable_text));
          followButton.setBackground(context.getResources().getDrawable(R.drawable.following_button));
          followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // "following" and "pending" both open the same confirmation, so a pending request
              // can also be withdrawn by unfollowing.
              showUnfollowAlert(context, highFive, adapter, adapterPosition);
            }
          });
          break;
        case "pending":
          followButton.setText("Pending");
          followButton.setTextColor(context.getResources().getColor(R.color.windowBackground));
          followButton.setBackground(context.getResources().getDrawable(R.drawable.pending_button));
          followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              showUnfollowAlert(context, highFive, adapter, adapterPosition);
            }
          });
          break;
        case "notAllowed":
          // The fragment sets "notAllowed" on the current user's entries, so no button is shown
          // for them.
          followButton.setVisibility(View.GONE);
          break;
      }
    }
  }

  /**
   * Only "Yes" sends the unfollow request. On success the entry goes back to "notfollowing", and
   * the rebind shows "+ Follow" again.
   */
  private void showUnfollowAlert(final Context context, final HighFiveData.HighFive highFive, final HighFivesRecyclerAdapter adapter, final int adapterPosition) {
    Log.i(TAG, "Showing unfollow alert");
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage("Unfollow this user?");
    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        //do nothing
      }
    });
    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        unFollowRequest.execute(context, highFive.athleteId, new UnFollowRequest.Callback() {
          @Override
          public void onSuccess() {
            highFive.follow = "notfollowing";
            adapter.notifyItemChanged(adapterPosition);
          }

          @Override
          public void onFail() {
            //do nothing
          }
        });
      }
    });

    builder.show();
  }
}
