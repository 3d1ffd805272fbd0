package com.melvato.movecoachlib;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.calendar.PPCalendarFragment;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The training calendar of the Calendar section. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarJobsTest {

    @Test
    public void calendarShowsWorkoutsByDayGrowsAndOpensItsPages() throws Exception {
        final PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        main.onClickMenuBarTrainingCalendar(main.findViewById(R.id.menubar_training_calendar));
        final PPCalendarFragment calendar = find(main.getSupportFragmentManager().getFragments(), PPCalendarFragment.class);
        final View page = calendar.getView();
        final RecyclerView list = (RecyclerView) calendar.getChildFragmentManager().findFragmentByTag("CALENDAR_LIST_FRAGMENT_TAG").getView();
        LocalDate today = LocalDate.now();
        // alice's seeded run three days ago and her plan's run of today, and a weekly summary row
        final String runDay = today.minusDays(3).toString("M/dd");
        Device.waitFor("the calendar's workouts", () -> dayTexts(list, runDay).contains("5 mi in 45:00")
                && dayTexts(list, today.toString("M/dd")).contains("Run") && rowsWith(list, "Week total:") > 0);
        assertEquals(today.toString("MMMM yyyy"), label(page));
        assertEquals(today.minusMonths(1).withDayOfMonth(1).toString("M/dd"), dayTextAt(list, 0));
        // it opens on today, below the week-total rows before it (near a month's end, at the list's end)
        Device.settle(300);
        int top = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(Device.shown(row(list, top)).toString(), Device.shown(row(list, top)).contains(today.toString("M/dd")) || !list.canScrollVertically(1));

        // back shows the two months before this one, forward the last of them and this one
        page.findViewById(R.id.date_back).performClick();
        Device.settle(300);
        assertEquals(today.minusMonths(1).toString("MMMM yyyy"), label(page));
        assertEquals(today.minusMonths(2).withDayOfMonth(1).toString("M/dd"), dayTextAt(list, 0));
        page.findViewById(R.id.date_forward).performClick();
        Device.waitFor("the run again", () -> dayTexts(list, runDay).contains("5 mi in 45:00"));
        assertEquals(today.toString("MMMM yyyy"), label(page));

        // from the two months before, scrolling to the end adds this whole month, filled from the server,
        // and the days already there keep what they showed; scrolling to the top adds the month before
        page.findViewById(R.id.date_back).performClick();
        Device.settle(500);
        LocalDate oldEnd = today.minusMonths(1).dayOfMonth().withMaximumValue();
        List<String> oldEndTexts = dayTexts(list, oldEnd.toString("M/dd"));
        scrollTo(list, 1);
        assertTrue(dayRow(list, today.dayOfMonth().withMaximumValue().toString("M/dd")) != null);
        Device.waitFor("the grown list with the run", () -> dayTexts(list, runDay).contains("5 mi in 45:00"));
        assertEquals(oldEndTexts, dayTexts(list, oldEnd.toString("M/dd")));
        scrollTo(list, 0);
        assertEquals(today.minusMonths(3).withDayOfMonth(1).toString("M/dd"), dayTextAt(list, 0));

        // the adjust-schedule menu and the full schedule open their pages
        String[] urls = {RuncoachAPI.RECALCULATE_SCHEDULE_URL_NEW, RuncoachAPI.RESTART_SCHEDULE_URL, RuncoachAPI.ADD_INACTIVITY_URL,
                RuncoachAPI.ADD_GOAL_URL, RuncoachAPI.ADD_RACE_URL, RuncoachAPI.SCHEDULE_HISTORY_URL};
        for (int i = 0; i < urls.length; i++) {
            page.findViewById(R.id.adjust_schedule_wrapper).performClick();
            Device.settle(100);
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            menu.getListView().performItemClick(null, i, i);
            assertWebPage(Device.nextStarted(main), String.format(urls[i], "1", ""));
        }
        page.findViewById(R.id.full_schedule).performClick();
        Intent full = Device.nextStarted(main);
        assertWebPage(full, String.format(RuncoachAPI.FULL_SCHEDULE_URL, "1"));
    }

    /** Drags the list all the way to its end (position > 0) or its start. */
    static void scrollTo(RecyclerView list, int position) throws Exception {
        list.scrollBy(0, position > 0 ? 1000000 : -1000000);
        Device.settle(500);
    }

    static void assertWebPage(Intent intent, String url) {
        assertEquals(PPWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("EXTRA_URL"));
    }

    static String label(View page) {
        return ((TextView) page.findViewById(R.id.date_label)).getText().toString();
    }

    static <T> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row of the day "M/dd" as the list binds it, or null when the list has no such day. */
    static View dayRow(RecyclerView list, String day) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView d = (TextView) row.findViewById(R.id.date_day);
            if (d != null && day.equals(d.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static RecyclerView holdersOf;
    private static final java.util.Map<Integer, RecyclerView.ViewHolder> holders = new java.util.HashMap<>();

    /** The row at the position as the list binds it (into one spare holder per row type, valid until the next call). */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        if (holdersOf != list) {
            holdersOf = list;
            holders.clear();
        }
        int type = adapter.getItemViewType(position);
        RecyclerView.ViewHolder vh = holders.get(type);
        if (vh == null) {
            vh = adapter.createViewHolder(list, type);
            holders.put(type, vh);
        }
        adapter.bindViewHolder(vh, position);
        return vh.itemView;
    }

    static List<String> dayTexts(RecyclerView list, String day) {
        View row = dayRow(list, day);
        return row == null ? new ArrayList<String>() : Device.shown(row);
    }

    static String dayTextAt(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.date_day)).getText().toString();
    }

    static int rowsWith(RecyclerView list, String text) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (String.valueOf(Device.shown(row(list, i))).contains(text)) {
                n++;
            }
        }
        return n;
    }
}
