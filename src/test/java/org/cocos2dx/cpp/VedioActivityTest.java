/*
 * AppActivity is built first so the engine stub is set up, then VedioActivity must show a
 * VideoView as the first child of its content view, playing help.kv from the files dir and already
 * started, and must finish once playback completes.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VedioActivityTest {

    @Test
    public void playsTheHelpVideoAndClosesAtItsEnd() {
        // The game's activity sets the engine up before it opens the help video.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        VedioActivity activity = Robolectric.buildActivity(VedioActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The video view is looked up as the content view's first child.
        ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));

        assertEquals(game.getFilesDir().getAbsolutePath() + "/help.kv", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Completion is fired by hand with no player, as the shadow does not play anything.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
