/*
 * Signs in through Device, waits until the visible text includes the seeded assignment, then reads
 * the active section and selected tab. It also renders the decor view into a PNG under target,
 * prints a summary and asserts that the start lands on Home's Today tab. texts collects the
 * visible text of a view tree depth-first and serves both the wait condition and the final check.
 */
package com.melvato.movecoachlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the app launched from its launcher on a device that Robolectric stands in for, against
 * the server replacement, signed in as the seeded user. README's start command runs this class; it
 * prints what the screen shows and writes a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    /**
     * Indexed by mActiveSection, so the order must match the section numbers 0 to 4.
     */
    private static final String[] SECTIONS = {"Home", "Profile", "Calendar", "Challenges", "Notifications"};

    @Test
    public void launcherSignsInAndShowsTodaysAssignment() throws Exception {
        final PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        final View screen = main.getWindow().getDecorView();
        // main and screen are final because the anonymous Callable captures them.
        Device.waitFor("today's assignment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(screen).contains("Run Easy");
            }
        });
        Device.settle(500);

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        int section = (Integer) ReflectionHelpers.getField(main, "mActiveSection");
        String tab = String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        File png = new File("target/start-screen.png");
        // Drawing uses the laid-out size; a 360x640dp screen at xhdpi (2x) gives a 720x1280 pixel
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Activity: " + main.getClass().getSimpleName());
        System.out.println("Section: " + SECTIONS[section] + ", tab: " + tab);
        System.out.println("On screen: " + texts(screen));
        System.out.println("Picture: " + png.getAbsolutePath());

        // Section 0 is Home in SECTIONS.
        assertEquals(0, section);
        assertEquals(main.getString(R.string.tab_today), tab);
        assertTrue(texts(screen).contains("Run Easy"));
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // A hidden view, or one wholly off screen (no global visible rect), adds nothing, and
        // neither do its children, because the method returns before recursing.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return found;
        }
        // Empty TextViews are skipped so the list holds only real text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are visited in index order, so texts come out in tree order, parent
                // before children.
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
