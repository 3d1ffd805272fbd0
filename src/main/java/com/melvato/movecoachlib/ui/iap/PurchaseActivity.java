/*
 * Shows a purchase screen: it installs the toolbar as the action bar, hides the bar's default
 * title, and applies regular or semibold fonts to the toolbar titles, the details text, and the
 * three plan buttons with their sub texts.
 */
package com.melvato.movecoachlib.ui.iap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

public class PurchaseActivity extends AppCompatActivity {

    private static final String TAG = PurchaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);




        // The default title is hidden, so only the toolbar's own title views, styled below, are
        // shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View titlePurchase = findViewById(R.id.toolbar_title_purchase);
        View titleRuncoach = findViewById(R.id.toolbar_title_runcoach);

        View detailsTitle = findViewById(R.id.details_title);
        View detailsBody = findViewById(R.id.details);

        View oneMonthButton = findViewById(R.id.one_month_button);
        View sixMonthButton = findViewById(R.id.six_month_button);
        View oneYearButton = findViewById(R.id.one_year_button);

        View oneMonthText = findViewById(R.id.one_month_sub_text);
        View sixMonthText = findViewById(R.id.six_month_sub_text);
        View oneYearText = findViewById(R.id.one_year_sub_text);

        // Sub texts and body text get the regular face; buttons, the purchase title and the
        // details heading get semibold.
        FontManager.setTypeface(oneMonthText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(sixMonthText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(oneYearText, FontManager.OPENSANS_REGULAR);

        // The plan buttons receive only their font here; this class attaches no click handling to
        // them.
        FontManager.setTypeface(oneMonthButton, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(sixMonthButton, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(oneYearButton, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(titlePurchase, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(titleRuncoach, FontManager.OPENSANS_REGULAR);

        FontManager.setTypeface(detailsTitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(detailsBody, FontManager.OPENSANS_REGULAR);


    }



    /**
     * Launches this screen from the given context with an explicit intent carrying no extras.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, PurchaseActivity.class);
        context.startActivity(intent);
    }
}
