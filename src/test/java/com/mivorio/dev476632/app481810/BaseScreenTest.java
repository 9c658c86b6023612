/*
 * Walks the shared frame of the screens, starting from the podcast screen. The drawer moves
 * between the podcast and website screens, rotation swaps the data-binding class, and menu items
 * open episodes, preferences and share sheets or store the repeat mode. Each next screen is built
 * by Robolectric from the intent the previous one started, so every hop goes through a real
 * intent. The audio service is bound before each launch, since several menu items read its
 * playlist.
 */
package com.mivorio.dev476632.app481810;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev476632.app481810.databinding.ActivityMainBinding;
import com.mivorio.dev476632.app481810.databinding.ActivityMainBindingLand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base screen from the app's start: base layout, toolbar, drawer, rotation, and the episode,
 * preferences, share, current-track and repeat parts of the podcast screen's menus.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;

    /**
     * Binds the podcast screen's services as the system would, then launches it.
     */
    private ActivityController<Podcast13122> start() {
        // Binding before launch lets the screen connect on start; the audio service is kept so
        // that a test can change its playlist.
        audio = AppHost.bind();
        ActivityController<Podcast13122> controller = AppHost.launch();
        AppHost.idle();
        return controller;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume before its posted work is
        // idled.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    private static CharSequence toolbarTitle(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    /**
     * Taps the drawer row with the given label and returns the intent it started.
     */
    private static Intent tapDrawer(Activity activity, String label) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (label.equals(drawer.getItemAtPosition(i))) {
                // Rows are compared by the drawer adapter's item, which must be the label string
                // itself.
                drawer.performItemClick(null, i, i);
            }
        }
        // Returns null when no activity was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerGoesFromPodcastToWebsiteAndBack() {
        Podcast13122 podcast = start().get();
        assertEquals("Podcast", toolbarTitle(podcast));
        // The podcast list sits inside the shared content frame.
        assertTrue(podcast.findViewById(R.id.content_frame).findViewById(R.id.recycler) != null);
        assertNull(tapDrawer(podcast, "Podcast")); // the screen it is on starts nothing

        Intent toWebsite = tapDrawer(podcast, "Website");
        // The drawer's target is checked by class name, then built from that same intent.
        assertEquals(Website_1587545917_9b34d63f59.class.getName(), toWebsite.getComponent().getClassName());
        Website_1587545917_9b34d63f59 website = open(Website_1587545917_9b34d63f59.class, toWebsite);
        assertEquals("Website", toolbarTitle(website));
        assertTrue(website.findViewById(R.id.content_frame).findViewById(R.id.webView1) != null);

        // Going back is also an intent that starts the podcast screen.
        Intent back = tapDrawer(website, "Podcast");
        assertEquals(Podcast13122.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void rotationBindsTheLandscapeLayout() {
        ActivityController<Podcast13122> controller = start();
        assertTrue(binding(controller.get()) instanceof ActivityMainBinding);

        // Adding the land qualifier and recreating makes Robolectric inflate the landscape layout,
        // as a rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        AppHost.idle();
        Podcast13122 rotated = controller.get();
        // The landscape layout has its own generated binding class.
        assertTrue(binding(rotated) instanceof ActivityMainBindingLand);
        assertEquals("Podcast", toolbarTitle(rotated));
        // The rebuilt screen still lists all three episodes.
        assertEquals(3, ((RecyclerView) rotated.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingAnEpisodeRowOpensThatEpisode() {
        Podcast13122 podcast = start().get();
        // The list must be laid out first so that row 1's view holder exists to be clicked.
        AppHost.list(podcast).findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent intent = shadowOf(podcast).getNextStartedActivity();
        // The episode screen built from row 1's intent shows episode 2's title and description.
        Podcast13122_Episode episode = open(Podcast13122_Episode.class, intent);
        assertEquals("Episode 2: The Interview", ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
        assertEquals("A talk with our first guest.", ((TextView) episode.findViewById(R.id.episode_description)).getText().toString());
        assertEquals("Podcast", toolbarTitle(episode));
    }

    @Test
    public void preferencesStoreThePlayerTypeThatGetPlayerTypeReads() {
        Podcast13122 podcast = start().get();
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = open(PodcastPreferences.class, shadowOf(podcast).getNextStartedActivity());
        assertEquals("Preferences", toolbarTitle(preferences));
        // Stream is the player type before anything is stored.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(app));

        preferences.findViewById(R.id.player_type_download).performClick();
        // Tapping the download option stores the choice at once, and getPlayerType reads it back.
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(app));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        Podcast13122 podcast = start().get();
        shadowOf(podcast).clickMenuItem(R.id.share);
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // With nothing played yet, share names the first episode and its URI.
        assertEquals("Listening to Episode 1: Welcome http://127.0.0.1:8765/episode1.mp3", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodeOnlyWhileTheServiceHoldsThisPlaylist() {
        Podcast13122 podcast = start().get();
        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast13122_Episode.class.getName(), intent.getComponent().getClassName());
        // The intent points at the current track, index 0 in this playlist.
        assertEquals(0, intent.getIntExtra("TRACK_INDEX", -1));

        Playlist.Builder other = new Playlist.Builder(app);
        other.id = "other";
        // Giving the service a playlist with another id means its current track no longer belongs
        // to this screen's list.
        audio.setPlaylist(other.build());
        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        // Then only a toast appears and no activity starts.
        assertEquals("No current episode", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(podcast).getNextStartedActivity());
    }

    @Test
    public void repeatModeIsStoredAndAppliedToThePlaylist() {
        Podcast13122 podcast = start().get();
        shadowOf(podcast).clickMenuItem(R.id.repeat_mode_all);
        // The mode is stored by its enum name under REPEAT_MODE in this preferences file.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.mivorio.dev476632.app481810.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        // Opening an episode hands the playlist to the playlist manager as pending, carrying the
        // stored mode.
        podcast.openEpisode(0);
        assertEquals(Playlist.Repeat.ALL_TRACKS, Podcast13122_PlaylistManager.getPending().repeatMode);
        // the repeat indicator goes on from the current mode
        podcast.findViewById(R.id.indicator_repeat).performClick();
        // From all tracks, one tap on the indicator turns repeat off.
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The binding tied to the base layout's root, the drawer.
     */
    private static Object binding(Activity activity) {
        // The binding object is read from the tag of the drawer's parent view, the layout root.
        return ((android.view.View) activity.findViewById(R.id.drawer_list).getParent()).getTag();
    }
}
