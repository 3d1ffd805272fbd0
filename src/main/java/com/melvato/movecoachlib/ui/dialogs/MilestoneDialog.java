/*
 * Shows a milestone message in a dialog that can't be cancelled, and reports the message as
 * acknowledged when the user leaves it. The constructor is private, so newInstance is the way in:
 * it stores the MilestoneMessage, which onCreate later reads to fill the subtitle, the footer and
 * the image. The close text and the okay button do the same thing. Each starts a background
 * "milestone" acknowledgement and dismisses the dialog at once, without waiting for the result.
 */
package com.melvato.movecoachlib.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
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

public class MilestoneDialog extends AlertDialog {
  private static final String TAG = MilestoneDialog.class.getSimpleName();

  private TextView closeTextButton;
  private Button okayButton;

  private TextView title;
  private TextView subtitle;
  private TextView footerText;
  private ImageView image;

  private MessagesResponse.MilestoneMessage milestoneMessage;
  /**
   * One request object per dialog, shared by both buttons, so each click starts a new execute on
   * the same instance.
   */
  private AcknowledgeMessage acknowledgeMessage = new AcknowledgeMessage();

  private MilestoneDialog(@NonNull Context context) {
    super(context);
  }

  public static MilestoneDialog newInstance(@NonNull Context context, MessagesResponse.MilestoneMessage milestoneMessage) {
    MilestoneDialog milestoneDialog = new MilestoneDialog(context);
    // The message is set after construction but before show() triggers onCreate, which
    // dereferences it, so a null message would throw there.
    milestoneDialog.milestoneMessage = milestoneMessage;
    return milestoneDialog;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LayoutInflater inflater = getLayoutInflater();
    View v = inflater.inflate(R.layout.milestone_dialog, null, false);
    setContentView(v);

    title = (TextView) v.findViewById(R.id.title);
    subtitle = (TextView) v.findViewById(R.id.subtitle);
    footerText = (TextView) v.findViewById(R.id.footer_text);
    image = (ImageView) v.findViewById(R.id.image);
    closeTextButton = (TextView) v.findViewById(R.id.close_text_button);
    okayButton = (Button) v.findViewById(R.id.acknowledge_button);


    // The value is cast to int, which truncates toward zero: verbToDisplay "ran", value 5.7, type
    // "miles" gives "You ran 5 miles".
    subtitle.setText("You " + milestoneMessage.details.verbToDisplay + " " + (int)milestoneMessage.details.value + " " + milestoneMessage.details.type);
    footerText.setText(milestoneMessage.details.message);

    // Both the memory and the disk cache are turned off, so the image is fetched again every time
    // the dialog is shown.
    Glide.with(getContext()).load(milestoneMessage.details.image).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);

    closeTextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The acknowledgement subscription is not tied to the dialog, so it keeps running after
        // dismiss() below.
        acknowledgeMessage();
        dismiss();
      }
    });

    okayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        acknowledgeMessage();
        dismiss();
      }
    });

    FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(subtitle, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(okayButton, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(footerText, FontManager.OPENSANS_REGULAR);
    FontManager.setTypeface(closeTextButton, FontManager.FONTAWESOME);

    // Back presses and outside taps don't close the dialog, so the user can only leave through the
    // two buttons, and both of them acknowledge.
    setCancelable(false);
  }

  private void acknowledgeMessage() {
    // Runs on the io scheduler, resubscribes once after an error (two attempts in all), and
    // delivers to the main thread; the Boolean result is ignored and a final failure is only
    // printed.
    acknowledgeMessage.execute("milestone")
      .subscribeOn(Schedulers.io())
      .retry(1)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Action1<Boolean>() {
        @Override
        public void call(Boolean aBoolean) {

        }
      }, new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
          throwable.printStackTrace();
        }
      });
  }
}
