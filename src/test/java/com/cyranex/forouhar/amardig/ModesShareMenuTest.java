/*
 * Robolectric tests of the shuffle and repeat indicators, the options and row menus, sharing, and
 * the text describeTrack builds. The mode tests first make the service play a playlist object of
 * its own, then check that each toggle reaches that object, the stored preferences and the options
 * menu's checked items. Shares are read from the SEND intent the activity starts; toasts are read
 * through ShadowToast.
 */
package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ModesShareMenuTest {
    private final AppHost host = new AppHost();
    private Audio524209 activity;

    /**
     * The service plays a playlist object of its own (another playlist, loaded by the playlist
     * manager as a PLAY asks for it) when the screen starts.
     */
    private AudioService launchWhileTheServicePlaysItsOwnPlaylist() throws Exception {
        // Saves a playlist named other, holding the resource tracks, as other.json, and has
        // AudioService play it before the screen starts.
        Playlist own = new Playlist();
        own.playlistId = "other";
        own.category = "other";
        own.folder = "";
        own.items.addAll(host.resourceTracks());
        new Playlist.PlaylistFile(own).save(host.app, "other.json");
        host.app.startService(host.namingPlaylist(new Intent("com.cyranex.forouhar.amardig.audio.action.PLAY", null, host.app,
                AudioService.class), "other", "other.json"));
        host.pump();
        activity = host.launch();
        AudioService service = host.service(AudioService.class);
        // Two separate objects, so the later checks prove a mode change is passed to the service
        // and not just shared by reference.
        assertNotSame(ReflectionHelpers.getField(activity, "playlist"), service.getPlaylist());
        return service;
    }

    @Test
    public void shuffleTogglesIsSharedWithTheServiceAndStored() throws Exception {
        AudioService service = launchWhileTheServicePlaysItsOwnPlaylist();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        host.pump();

        // One click turns shuffle on: a toast, the primary tint, SHUFFLE on the service's playlist
        // and the same shuffled order of all 3 tracks on both sides.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals((int) ReflectionHelpers.getField(activity, "primaryColor"), filterColor(R.id.indicator_shuffle));
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(playlist.shuffledItems, service.getPlaylist().shuffledItems);
        assertEquals(3, playlist.shuffledItems.size());

        // Switching shuffle off in the menu stores SEQUENTIAL; a click on the indicator then
        // stores SHUFFLE again.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatCyclesWithToastsReachesTheServiceAndChecksTheSubmenu() throws Exception {
        AudioService service = launchWhileTheServicePlaysItsOwnPlaylist();
        // From off, clicks cycle ONE_TRACK, ALL_TRACKS, OFF, each with its toast, the service's
        // mode and the stored name.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
        }
        int one = shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
        // Back at OFF, the indicator shows the plain repeat icon.
        assertEquals(R.drawable.ic_repeat_black_24dp, one);

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        // A fresh menu, inflated and prepared, shows which items the activity checks for the
        // current modes.
        Menu menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // Picking repeat-one in the menu also changes the indicator to the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatIsPlayingElseTheTitleAndGotoCurrentTrackToasts() {
        activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the share text is built from the toolbar title.
        assertEquals("Listening to Sounds", sharedText());

        // Tapping row 2 plays Drum, so the next share names it.
        tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Drum", sharedText());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuListsTheTrackActionsAndSharesThatTrack() {
        activity = host.launch();
        ContextMenuBuilder menu = host.rowMenu(activity, 1);
        assertEquals("Bell", menu.getHeaderTitle().toString());
        String[] titles = { "Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share", "Play" };
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
        // Item 4 is Share; sharing from a row names that row's track.
        activity.onContextItemSelected(menu.getItem(4));
        assertEquals("Listening to Bell", sharedText());

        // without telephony there is no ringtone entry
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu = host.rowMenu(activity, 1);
        assertEquals(titles.length - 1, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getTitle().toString().contains("ringtone"));
        }
    }

    @Test
    public void describeTrackForms() {
        activity = host.launch();
        // Artist, album and year go in parentheses, with missing ones left out; a URL track adds
        // its url after the title, or gives the url alone when it has no title.
        assertEquals("Listening to Song (Ann, Best, 1999)", describe("Song", "Ann", "Best", "1999", null));
        assertEquals("Listening to Song (Ann, 1999)", describe("Song", "Ann", null, "1999", null));
        assertEquals("Listening to Song (Best, 1999)", describe("Song", null, "Best", "1999", null));
        assertEquals("Listening to Song (1999)", describe("Song", null, null, "1999", null));
        assertEquals("Listening to Song", describe("Song", null, null, null, null));
        assertEquals("Listening to Song http://example.invalid/a.mp3", describe("Song", null, null, null, "http://example.invalid/a.mp3"));
        assertEquals("Listening to http://example.invalid/a.mp3", describe(null, null, null, null, "http://example.invalid/a.mp3"));
    }

    private String describe(String title, String artist, String album, String year, String url) {
        // A url makes it a URL item; without one it is an asset.
        AudioItem item = new AudioItem(url, title, null, url != null ? AudioItem.Source.URL : AudioItem.Source.ASSET);
        item.artist = artist;
        item.album = album;
        item.year = year;
        // describeTrack is private, so it is called by reflection with its AudioItem parameter
        // type.
        return ReflectionHelpers.callInstanceMethod(activity, "describeTrack", ReflectionHelpers.ClassParameter.from(AudioItem.class, item));
    }

    private void tapRow(int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Lets what the tap posted run before the test goes on.
        host.pump();
    }

    private String sharedText() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        // Sharing must start an ACTION_SEND intent, and its EXTRA_TEXT is the text returned.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int filterColor(int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    /**
     * The same preferences file LaunchTest writes the modes to before launch.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.cyranex.forouhar.amardig.AudioActivity", Context.MODE_PRIVATE);
    }
}
