/*
 * Lets the user choose between streaming and downloading episodes, and keeps the choice in the
 * default shared preferences, where getPlayerType reads it for any caller. The radio group is set
 * from the stored value when the screen opens. Each new choice is written back at once.
 */
package com.mivorio.dev476632.app481810;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;

/**
 * The podcast preferences screen: how episodes are played, stored as PLAYER_TYPE (a PlayerType
 * name) in the default shared preferences.
 */
public class PodcastPreferences extends MivorioActivity {

    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The stored player type, STREAM until one is chosen.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored string that names no PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(preferences.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.preferences_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.preferences);

        RadioGroup playerTypes = findViewById(R.id.player_type);
        // Any stored type other than DOWNLOAD checks the stream button.
        playerTypes.check(getPlayerType(this) == PlayerType.DOWNLOAD ? R.id.player_type_download : R.id.player_type_stream);
        // Registered after check, so setting the initial button does not write the preference
        // back.
        playerTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any button other than download stores STREAM, including a checkedId of -1 when
                // the group is cleared.
                PlayerType type = checkedId == R.id.player_type_download ? PlayerType.DOWNLOAD : PlayerType.STREAM;
                // apply writes in the background, so the screen does not wait on storage.
                PreferenceManager.getDefaultSharedPreferences(PodcastPreferences.this).edit()
                        .putString(PLAYER_TYPE, type.name())
                        .apply();
            }
        });
    }
}
