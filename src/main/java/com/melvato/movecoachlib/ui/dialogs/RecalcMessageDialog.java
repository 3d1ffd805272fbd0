/*
 * Opens the schedule-recalculation web page instead of laying out dialog content of its own.
 * onCreate formats the API URL template with the stored user id and the message's vo2Id, then
 * starts the web view activity titled with the recalculate_schedule string.
 */
package com.melvato.movecoachlib.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.ui.PPWebViewActivity;

public class RecalcMessageDialog extends AlertDialog {
  private static final String TAG = RecalcMessageDialog.class.getSimpleName();

  private MessagesResponse.RecalcMessage fitnessMessage;

  private RecalcMessageDialog(@NonNull Context context) {
    super(context);
  }

  /**
   * The message must be set here before onCreate runs, because onCreate reads its details.
   */
  public static RecalcMessageDialog newInstance(@NonNull Context context, MessagesResponse.RecalcMessage fitnessMessage) {
    RecalcMessageDialog recalcMessageDialog = new RecalcMessageDialog(context);
    recalcMessageDialog.fitnessMessage = fitnessMessage;
    return recalcMessageDialog;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String requestUrl = String.format(RuncoachAPI.RECALCULATE_SCHEDULE_URL_NEW, SharedPrefs.getUser().userId,
      fitnessMessage.details.vo2Id == null ? "" : fitnessMessage.details.vo2Id);
    PPWebViewActivity.startActivity(getContext(), requestUrl, getContext().getString(R.string.recalculate_schedule));
  }
}
