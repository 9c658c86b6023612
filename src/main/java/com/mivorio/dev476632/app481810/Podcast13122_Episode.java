/*
 * Shows one episode's title and description. The playlist comes from the manager's pending
 * hand-off and the index from the starting intent. When no playlist is pending or isValidIndex
 * rejects the index, the views keep whatever the layout gives them.
 */
package com.mivorio.dev476632.app481810;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The episode screen: the title and description of the episode at extra TRACK_INDEX of the
 * playlist the podcast screen hands over through Podcast13122_PlaylistManager.setPending.
 */
public class Podcast13122_Episode extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast13122_activity_title);

        // Without the extra the index is -1, so an item is shown only if isValidIndex accepts that
        // value.
        int index = getIntent().getIntExtra("TRACK_INDEX", -1);
        Playlist playlist = Podcast13122_PlaylistManager.getPending();
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            ((TextView) findViewById(R.id.episode_title)).setText(item.title);
            ((TextView) findViewById(R.id.episode_description)).setText(item.description);
        }
    }
}
