/*
 * Plays help.kv from the Cocos2d-x writable path in a full-screen VideoView, and closes the
 * activity when playback completes.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import org.cocos2dx.lib.Cocos2dxHelper;

public class VedioActivity extends Activity implements MediaPlayer.OnCompletionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(this);
        String path = Cocos2dxHelper.getCocos2dxWritablePath();
        // The file is read from the writable directory, not from the APK's assets.
        videoView.setVideoPath(path + "/help.kv");
        videoView.start();
    }
    // 播放完成的动作
    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }
}
