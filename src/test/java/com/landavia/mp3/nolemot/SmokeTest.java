package com.landavia.mp3.nolemot;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void managerExpandsAndSaves() {
        ServiceHost host = new ServiceHost().record(
                Audioplayer_1614624855_9124d234b0_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        Audioplayer_1614624855_9124d234b0_PlaylistManager.setCurrentPlaylist(new Playlist("p", "f"));
        Intent intent = new Intent(Audioplayer_1614624855_9124d234b0_PlaylistManager.ACTION_EXPAND, null,
                host.app, Audioplayer_1614624855_9124d234b0_PlaylistManager.class);
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1614624855_9124d234b0_files);
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1614624855_9124d234b0_titles);
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1614624855_9124d234b0_descriptions);
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1614624855_9124d234b0_track_types);
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.FILENAME", "x.json");
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        host.start(intent);
        host.awaitBroadcast(Audioplayer_1614624855_9124d234b0_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        assertEquals(3, Audioplayer_1614624855_9124d234b0_PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
