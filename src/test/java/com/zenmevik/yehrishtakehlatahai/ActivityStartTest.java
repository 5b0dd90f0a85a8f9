/*
 * Robolectric tests that start the launcher activity Audio568680 through a Host with AudioService
 * and AudioCacheService bound, then check what the user would see or cause. The tests check the
 * toolbar, the list rows and the player controls, and the PLAY intent a row tap sends to the
 * service. They also cover the dialog a long press opens, what a recreated activity shows while a
 * track plays, the toast for "go to current track", and up navigation. The application's shadow
 * records the services and activities that get started, and the tests read those records back.
 */
package com.zenmevik.yehrishtakehlatahai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The launcher activity's start, its list rows, "go to current track" and up navigation. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {
    /** An activity whose parent is the launcher activity */
    public static class Child extends Audio568680 {
        /**
         * Naming the launcher class as parent is what makes the up test expect a navigation intent
         * to Audio568680 from this subclass.
         */
        @Override
        public String[] getParentClassNamesArray() {
            return new String[]{"Audio568680"};
        }
    }

    private Host host;
    private Application app;

    /**
     * Each test gets a new Host with both services bound; app is that Host's application, whose
     * shadow the tests query for started services and activities.
     */
    @Before
    public void setUp() {
        host = new Host().bind(AudioService.class, AudioCacheService.class);
        app = host.app;
    }

    private <T extends Audio568680> T start(Class<T> type) {
        return host.start(type, null);
    }

    /**
     * Casts without checking, so id must name a TextView inside root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsToolbarListAndControls() {
        Audio568680 activity = start(Audio568680.class);
        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The packaged playlist has four rows; row 0 is the tone shipped with the app.
        assertEquals(4, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Low Tone", text(row, R.id.playlist_item_title));
        assertEquals("A two-second low tone packed with the app", text(row, R.id.playlist_item_description));
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
            R.id.seekbar}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // Nothing plays yet, so pause is hidden while play is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // "0:00" is what TimeFormatter.format gives for zero milliseconds.
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals("No Track", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void rowTapPlaysItsTrackAndLongPressOpensItsMenu() {
        Audio568680 activity = start(Audio568680.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Tapping row 1 must start AudioService with PLAY and TRACK_INDEX 1; the default -1 makes
        // a missing extra fail the check.
        list.getChildAt(1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.zenmevik.yehrishtakehlatahai.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.zenmevik.yehrishtakehlatahai.extra.TRACK_INDEX", -1));
        // The current track is marked once the list is drawn again
        list.getAdapter().notifyDataSetChanged();
        // Once the list has been rebound after notifyDataSetChanged, the playing row's title is
        // drawn bold.
        Host.idle();
        assertEquals(Typeface.BOLD, ((TextView) list.getChildAt(1).findViewById(R.id.playlist_item_title))
            .getTypeface().getStyle());
        // Row 2's long press opens a dialog titled with that track's name.
        list.getChildAt(2).performLongClick();
        assertEquals("Remote Track", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aRecreatedActivityShowsThePlayingTrack() {
        // Every source reports 2000 ms of duration and no preparation delay, so the total time
        // reads "0:02" (2000 / 1000 = 2 seconds, 0 minutes).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Built with a controller rather than host.start so the test can recreate it; the Host is
        // pointed at the activity so list() and pump() act on it.
        ActivityController<Audio568680> controller = Robolectric.buildActivity(Audio568680.class).setup();
        host.activity = controller.get();
        host.pump();
        host.list().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.pump();
        // recreate replaces the activity instance, and controller.get() then returns the new one.
        // The title, the time and the visible pause button must come from the playback state,
        // which outlives the old instance.
        controller.recreate();
        host.pump();
        View window = controller.get().getWindow().getDecorView();
        assertEquals("Low Tone", text(window, R.id.track_title));
        assertEquals("0:02", text(window, R.id.time_total));
        assertEquals(View.VISIBLE, window.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        // No track has been played, so the menu item only shows a toast.
        Audio568680 activity = start(Audio568680.class);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheParentOnlyWhereThereIsOne() {
        Audio568680 launcher = start(Audio568680.class);
        // The launcher has no DISPLAY_HOME_AS_UP bit and does not handle home, so no activity is
        // started.
        assertEquals(0, launcher.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(shadowOf(launcher).clickMenuItem(android.R.id.home));
        assertNull(shadowOf(app).getNextStartedActivity());

        Child child = start(Child.class);
        Toolbar toolbar = child.findViewById(R.id.toolbar);
        // The toolbar's navigation button is one of its ImageButton children, so every such child
        // is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio568680.class.getName(), up.getComponent().getClassName());
        // Up must reuse the existing launcher via CLEAR_TOP and finish the child.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }
}
