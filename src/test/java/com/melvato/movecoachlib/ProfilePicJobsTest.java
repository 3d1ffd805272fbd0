/*
 * Drives the profile picture flow end to end in Robolectric with native graphics, so Bitmap
 * encodes real PNG bytes. Each test brings up the picker dialog from a different screen. pickImage
 * then answers it with a generated one-colour image, and the test waits until the app reports or
 * stores an image URL. The test then downloads that URL with get and decodes it with ImageIO to
 * check the size of the uploaded picture.
 */
package com.melvato.movecoachlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting a profile picture: picked from the gallery, scaled, uploaded, and handed back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePicJobsTest {

    @Test
    public void signUpPageSetsAScaledUploadedProfilePicture() throws Exception {
        Device.freshProcess();
        LoginWebActivity login = Robolectric.buildActivity(LoginWebActivity.class).setup().get();
        final ShadowWebView page = shadowOf((WebView) login.findViewById(R.id.webview));
        // The sign-up page has made the account and asks the app for its picture.
        String token = Device.loginPage("bob@example.com", "bob123");
        // The token carries a space on each side, and the test still expects the upload to succeed
        // with it padded.
        login.setProfilePic(" " + token + " ");
        // 800 by 600 is wider than the expected 500 pixels, so the upload must come back scaled:
        // 500/800 = 0.625, and 600 × 0.625 = 375, keeping the 4:3 ratio.
        pickImage(login, 800, 600);

        Device.waitFor("the page told of the new picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requiring 'http right after the opening quote makes the wait end only once the
                // callback carries a URL, not some other argument.
                return page.getLastLoadedUrl().startsWith("javascript:onSetProfilePicComplete('http");
            }
        });
        // The group takes everything between the single quotes, which is the uploaded image's URL;
        // [^']* stops it at the closing quote.
        Matcher told = Pattern.compile("javascript:onSetProfilePicComplete\\('([^']*)'\\);").matcher(page.getLastLoadedUrl());
        assertTrue(page.getLastLoadedUrl(), told.matches());
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(get(told.group(1))));
        assertNotNull(uploaded);
        assertEquals(500, uploaded.getWidth());
        assertEquals(375, uploaded.getHeight());
    }

    @Test
    public void myProfileStoresTheNewPictureOnTheUser() throws Exception {
        final PPMainActivity main = Device.signIn("carol@example.com", "carol123");
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        Device.waitFor("the profile tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View button = main.findViewById(R.id.profile_pic_button);
                return button != null && button.isShown();
            }
        });
        // Keeps the stored image from before the tap, because the wait below ends as soon as the
        // stored user's image differs from it.
        final String before = SharedPrefs.getUser().image;
        main.findViewById(R.id.profile_pic_button).performClick();
        pickImage(main, 300, 300);

        Device.waitFor("the new picture on the stored user", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !before.equals(SharedPrefs.getUser().image);
            }
        });
        String image = SharedPrefs.getUser().image;
        // The test expects a 300-pixel source to come back 300 wide, while the 800-pixel source in
        // the other test came back 500 wide.
        assertTrue(image, image.startsWith(Device.baseUrl() + "images/uploads/profile-3-"));
        assertEquals(300, ImageIO.read(new ByteArrayInputStream(get(image))).getWidth());
    }

    /** The person picks "gallery" in the dialog and a picture of the given size there. */
    private static void pickImage(Activity activity, int width, int height) throws Exception {
        // Gives the tap that opens the picker time to show its dialog before the latest dialog is
        // read.
        Device.settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Item 1 is the gallery entry. Tapping it must start a chooser for a result, which the
        // next line takes from the activity's shadow.
        shadowOf(dialog).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        // Only the image's size is checked after the upload, so one plain colour is enough. PNG is
        // lossless, so the quality value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Hands the app the file's URI as if the gallery had returned it, with RESULT_OK, for the
        // chooser request captured above.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Reads the whole response body of the URL into memory, 8192 bytes at a time. The loop stops
     * when read returns -1 at the end of the stream.
     */
    private static byte[] get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        in.close();
        return body.toByteArray();
    }
}
