/*
 * Shows a full-screen dialog whose body is assembled at creation from the message's messageOrder
 * list. Each recognised section name inflates its own layout into the root container, in list
 * order, and fills it from the message details. Unrecognised names add nothing. The close icon and
 * the optional action button both dismiss the dialog. The action button first opens the main
 * activity with a built URI, unless its destination is "close". After the view is set,
 * AcknowledgeMessage marks the message id on an io thread; a success value is ignored and errors
 * are only printed.
 */
package com.melvato.movecoachlib.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.repository.AcknowledgeMessage;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class GenericMessageDialog extends Dialog {

    private static final String TAG = GenericMessageDialog.class.getSimpleName();

    /**
     * Section keys are compared exactly and case-sensitively by the String switch against each
     * messageOrder entry, so "Message" or an unknown key produces no view.
     */
    private static final String SECTION_MESSAGE = "message";
    private static final String SECTION_COACH = "coach";
    private static final String SECTION_CONTACT = "contact";
    private static final String SECTION_BUTTON = "button";

    private TextView closeButton;
    private MessagesResponse.GenericMessage genericMessage;
    private TextView content;
    private ImageView coachImage;
    private TextView coachName;
    private TextView helpText;
    private Button genericButton;
    private AcknowledgeMessage acknowledgeMessage;

    /**
     * This constructor is private, so callers go through newInstance, which sets genericMessage
     * before onCreate can read it.
     */
    private GenericMessageDialog(@NonNull Context context) {
        super(context, android.R.style.Theme_NoTitleBar);
        acknowledgeMessage = new AcknowledgeMessage();
    }

    /**
     * genericMessage, its details and messageOrder must be non-null because onCreate dereferences
     * them without checks.
     */
    public static GenericMessageDialog newInstance(@NonNull Context context, MessagesResponse.GenericMessage genericMessage) {
        GenericMessageDialog dialog = new GenericMessageDialog(context);
        dialog.genericMessage = genericMessage;
        return dialog;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        // The root is inflated without a parent, so it is attached only later by setContentView.
        View root = inflater.inflate(R.layout.generic_message_dialog, null, false);

        LinearLayout rootLinearLayout = (LinearLayout) root.findViewById(R.id.generic_message_dialog_container_root);

        // Each inflate call with attachToRoot true appends to the end of rootLinearLayout, so list
        // order is display order. For example, ["coach","message"] puts the coach row above the
        // text. For a duplicated key the layout is inflated twice, but findViewById returns the
        // earlier copy first in child order, so the later copy keeps its layout defaults.
        for (String section : genericMessage.details.messageOrder) {
            switch (section) {
                case SECTION_MESSAGE:
                    inflater.inflate(R.layout.generic_message_dialog_content_view, rootLinearLayout, true);
                    content = (TextView) rootLinearLayout.findViewById(R.id.generic_message_dialog_content);
                    // The message string is parsed as HTML, so markup in it is rendered rather
                    // than shown literally.
                    content.setText(Html.fromHtml(genericMessage.details.message));
                    break;
                case SECTION_COACH:
                    inflater.inflate(R.layout.generic_message_dialog_coach_view, rootLinearLayout, true);
                    coachName = (TextView) rootLinearLayout.findViewById(R.id.generic_message_dialog_coach_name);
                    coachName.setText(genericMessage.details.coach);
                    coachImage = (ImageView) rootLinearLayout.findViewById(R.id.generic_message_dialog_coach_image);
                    // Both the memory cache and the disk cache are skipped, so the coach image is
                    // fetched again each time this section is built.
                    Glide.with(getContext())
                         .load(genericMessage.details.coachImage)
                         .diskCacheStrategy(DiskCacheStrategy.NONE)
                         .skipMemoryCache(true)
                         .into(coachImage);
                    break;
                case SECTION_BUTTON:
                    inflater.inflate(R.layout.generic_message_dialog_button_view, rootLinearLayout, true);
                    genericButton = (Button) rootLinearLayout.findViewById(R.id.generic_message_dialog_button);
                    genericButton.setText(genericMessage.details.buttonLabel);
                    genericButton.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // The destination is read when the button is clicked, not when the
                            // dialog is built.
                            String destination = genericMessage.details.buttonDestination;
                            navigateToAppLinkFromString(destination);
                            dismiss();
                        }
                    });
                    break;
                case SECTION_CONTACT:
                    inflater.inflate(R.layout.generic_message_dialog_contact_view, rootLinearLayout, true);
                    helpText = (TextView) rootLinearLayout.findViewById(R.id.generic_message_dialog_help_text);
                    helpText.setText(genericMessage.details.contactCoachText);

                    helpText.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // The default address comes from a string resource formatted with the
                            // app_type string. The App.isRunnersWorld() check below replaces it.
                            String mailTo = getContext().getString(R.string.settings_email_address, getContext().getString(R.string.app_type));
                            // Special case for RW
                            if (App.isRunnersWorld()) {
                                mailTo = "help@service.example";
                            }
                            final String email = mailTo;
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            // resolveActivity returns null when no installed app handles mailto.
                            // In that case the address is shown in a toast instead of starting an
                            // activity.
                            if (intent.resolveActivity(App.getContext().getPackageManager()) != null) {
                                GenericMessageDialog.this.getContext().startActivity(intent);
                            } else {
                                Toast.makeText(GenericMessageDialog.this.getContext(), email, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
            }
        }

        closeButton = (TextView) root.findViewById(R.id.generic_message_dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                GenericMessageDialog.this.dismiss();
            }
        });
        FontManager.setTypeface(closeButton, FontManager.FONTAWESOME);
        setContentView(root);

        // A transparent background, MATCH_PARENT size and no dimming leave the layout's own
        // background as the only visible backdrop across the whole screen.
        final Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The acknowledgment is sent when onCreate runs, that is, when the dialog is first shown,
        // regardless of which button later closes it.
        acknowledgeMessage.execute(genericMessage.details.messageId)
                          .subscribeOn(Schedulers.io())
                          .observeOn(AndroidSchedulers.mainThread())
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
     * "close", matched in any case, starts nothing; the caller still dismisses. Any other value
     * builds a URI with scheme https and path "/app/" plus the value. For example, "goals" gives
     * path /app/goals, which is handed to PPMainActivity as intent data.
     */
    private void navigateToAppLinkFromString(String appLink) {
        if (!appLink.equalsIgnoreCase("close")) {
            Intent i = new Intent(getContext(), PPMainActivity.class);
            Uri uri = new Uri.Builder().path("/app/" + appLink).scheme("https").build();
            i.setData(uri);
            getContext().startActivity(i);
        }
    }
}
