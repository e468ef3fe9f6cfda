/*
 * Robolectric tests of the screen's first state: toolbar title, the three asset rows, idle player
 * controls, and the tint of the shuffle and repeat indicators. The tints are read from each
 * indicator's PorterDuffColorFilter and compared with the activity's primaryColor and
 * secondaryColor fields, read by reflection.
 */
package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTitleTracksAndIdleControls() {
        // Launches with no stored modes and no track playing.
        Audio524209 activity = new AppHost().launch();

        assertEquals("Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The rows must show these titles in this order, one row per title.
        String[] titles = { "Chime", "Bell", "Drum" };
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(android.R.id.text1)).getText().toString());
        }
        // With nothing playing, the title reads "No track", both times read 0:00, only Play shows
        // and the seek bar is disabled.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());

        // With both modes off, both indicators carry the dimmer secondary colour.
        int secondary = ReflectionHelpers.getField(activity, "secondaryColor");
        assertEquals(secondary, filterColor(activity, R.id.indicator_shuffle));
        assertEquals(secondary, filterColor(activity, R.id.indicator_repeat));
        // the controls take the toolbar's colour, and the toolbar theme's text colour
        assertEquals(((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor(),
                ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // The title's text colour is white, which must come from the toolbar theme's primary text
        // colour.
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void indicatorsFollowTheStoredModes() {
        // Stores shuffle and repeat-one in the preferences before launch, so the activity reads
        // them as it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.cyranex.forouhar.amardig.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio524209 activity = new AppHost().launch();

        int primary = ReflectionHelpers.getField(activity, "primaryColor");
        int secondary = ReflectionHelpers.getField(activity, "secondaryColor");
        // The two colours must differ, or the checks below could not tell on from off.
        assertNotEquals(primary, secondary);
        assertEquals(primary, filterColor(activity, R.id.indicator_shuffle));
        assertEquals(primary, filterColor(activity, R.id.indicator_repeat));
    }

    private static String text(Audio524209 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int filterColor(Audio524209 activity, int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }
}
