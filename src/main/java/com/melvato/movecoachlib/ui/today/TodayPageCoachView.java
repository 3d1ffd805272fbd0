/*
 * Shows the coach row of the today page, with the coach's photo and a contact line built from the
 * coach name, and lets the user tap the row to write an email. The constructor inflates the
 * layout, sets fonts and attaches the tap handler once. updateView fills in the name and photo and
 * can be called again for another coach.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.util.FontManager;

public class TodayPageCoachView extends LinearLayout {
  private static final String TAG = TodayPageCoachView.class.getSimpleName();

  private View headerContainer;
  private TextView headerIcon;
  private TextView headerTitle;

  private View coachContainer;
  private ImageView coachImage;
  private TextView coachTitle;
  private TextView coachSubtitle;

  public TodayPageCoachView(Context context) {
    this(context, null);
  }

  public TodayPageCoachView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * context is final so the click listener can use it to build the address and start the mail
   * activity.
   */
  public TodayPageCoachView(final Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(getContext(), R.layout.today_coach_row_view, this);

    headerIcon = (TextView) findViewById(R.id.today_coach_icon);
    headerTitle = (TextView) findViewById(R.id.today_coach_header_title);
    headerContainer = findViewById(R.id.today_coach_header_container);

    coachImage = (ImageView) findViewById(R.id.today_coach_image);
    coachContainer = findViewById(R.id.today_coach_container);
    coachTitle = (TextView) findViewById(R.id.today_coach_title);
    coachSubtitle = (TextView) findViewById(R.id.today_coach_subtitle);

    FontManager.setTypeface(headerTitle, R.font.today_page_subheader);
    FontManager.setTypeface(headerIcon, FontManager.FONTAWESOME);
    FontManager.setTypeface(coachTitle, FontManager.OPENSANS_BOLD);
    FontManager.setTypeface(coachSubtitle, FontManager.OPENSANS_BOLD);

    coachContainer.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The recipient is a format string filled in with the app_type string, so the address
        // depends on that resource.
        String email = context.getString(R.string.settings_email_address, context.getResources().getString(R.string.app_type));
        String[] addresses = {email};
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI matches only apps that handle email; the recipient
        // travels in EXTRA_EMAIL, not in the URI.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        // The intent starts only when some activity resolves it, which avoids
        // ActivityNotFoundException when no email app is installed; in that case the tap does
        // nothing.
        if (intent.resolveActivity(App.getContext().getPackageManager()) != null) {
          context.startActivity(intent);
        }
      }
    });
  }

  public void updateView(Coach coach) {
    coachSubtitle.setText(getResources().getString(R.string.settings_contact, coach.name));

    // The photo skips Glide's memory cache, so each load comes from the disk cache or the network.
    // RESULT keeps the transformed image on disk rather than the source.
    Glide.with(getContext()).load(coach.image)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.RESULT).into(coachImage);
  }
}
