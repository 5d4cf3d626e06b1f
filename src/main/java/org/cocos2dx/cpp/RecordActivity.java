/*
 * Runs a camera preview and records one video clip at a time, counting recorded seconds on screen.
 * The surface callback and onResume open camera id 1 and start the preview, which also picks the
 * CamcorderProfile that the recorder later reuses. The start button prepares a MediaRecorder on
 * the unlocked camera and starts a one-shot timer that posts a tick to the main-thread Handler
 * each second, and each tick schedules the next. A stop click, onPause or the 30-tick cap ends the
 * take, stores the file path in CppHelper.defVideoUrl on a clean stop, and closes the activity
 * once more than 15 seconds were counted.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.roland.rdec.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends Activity {
    SurfaceView mVideoView;
    ImageButton mVideoStart;
    ImageButton mVideoStop;
    TextView mTimeText;
    TextView mVideoText;
    private Camera mCamera;
    private Camera.Parameters mParameters;
    MediaRecorder mRecorder;
    /**
     * Start time of the current take, read only by the stop button's 800 ms guard.
     */
    long mStartTimeMillis;
    /**
     * Chosen in openPreView and handed to setProfile in prepareMediaRecorder, so a preview must
     * have been opened before a take can be prepared.
     */
    CamcorderProfile appProfile;
    /**
     * Message codes for mHandler: MAIN_INFO_EXIT and VIDEO_BACK_VIEW end the take and close the
     * activity, VIDEO_TIMER_HEART is one counter tick, and VIDEO_TIMER_EXIT resets the counter and
     * stops ticking.
     */
    private final int MAIN_INFO_EXIT = 0x1;
    private final int VIDEO_TIMER_START = 0x2;
    private final int VIDEO_TIMER_EXIT = 0x3;
    private final int VIDEO_TIMER_HEART = 0x4;
    private final int VIDEO_BACK_VIEW = 0x5;

    private final int VIDEO_TIME_MAX = 30;
    private final int VIDEO_PASS_TIME = 10;

    /**
     * Set only after the recorder has started; both buttons and onPause check it.
     */
    private boolean isRecording = false;
    /**
     * Tracks the surface so onResume knows whether it has to restart the preview itself.
     */
    private boolean isSurfaceCreated = false;

    private int cameraPosition = 1;//0代表后置摄像头，1代表前置摄像头
    /**
     * Built fresh on each start click; it becomes CppHelper.defVideoUrl only after a stop that
     * does not throw.
     */
    private String mCurPath = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video);

        mVideoView = findViewById(R.id.sur_video_view);
        mVideoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // The camera is opened in onResume, which runs before the surface exists, so the
                // preview can start here.
                isSurfaceCreated = true;
                openPreView();
                setCompatibleLayout();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.e("yuanVideo", "surfaceChanged width=" + width + " height=" + height);
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                isSurfaceCreated = false;
            }
        });

        mTimeText = findViewById(R.id.time_text);
        mVideoText = findViewById(R.id.video_desc);
        mVideoStart = findViewById(R.id.video_start);
        mVideoStop = findViewById(R.id.video_stop);
        mTimeText.setTextColor(Color.RED);

        // A null description leaves the layout's own text in place.
        String videoDesc = getVideoDescribe();
        if(videoDesc != null){
            mVideoText.setText(videoDesc);
        }
        // The stop button stays hidden and disabled until a take has started.
        mVideoStop.setEnabled(false);
        mVideoStop.setVisibility(View.GONE);
        mVideoStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isRecording){
                    return ;
                }
                // The file name is the click time in milliseconds, so a click at 1700000000000
                // writes "<sd path>1700000000000.mp4".
                mCurPath = CppHelper.getSDCardPath() + System.currentTimeMillis() + ".mp4";

                startRecord();
                // A take that failed to start leaves the start button for another try.
                if(!isRecording){
                    return ;
                }
                mVideoStart.setEnabled(false);
                mVideoStart.setVisibility(View.GONE);
                mVideoStop.setEnabled(true);
                mVideoStop.setVisibility(View.VISIBLE);
                mTimeText.setTextColor(Color.RED);
                // Taken after startRecord returns, so the 800 ms guard counts from a started
                // recorder.
                mStartTimeMillis = System.currentTimeMillis();
            }
        });

        mVideoStop.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!isRecording){
                    return ;
                }
                // Stopping a MediaRecorder right after start, before it has received data, can
                // make stop throw; taps within 800 ms are ignored.
                if(System.currentTimeMillis() - mStartTimeMillis < 800) {
                    return;
                }
                stopRecord();

                mVideoStart.setEnabled(true);
                mVideoStart.setVisibility(View.VISIBLE);
                mVideoStop.setEnabled(false);
                mVideoStop.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Opens the camera only when none is held, so repeated resumes reuse it; onPause releases it,
     * which makes the next onResume open it again.
     */
    private void openCamera(int cameraPosition) {
        if (mCamera == null) {
            mCamera = Camera.open(cameraPosition);
            //竖屏旋转90,横屏就旋转0
            int angle;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                angle = 0;
            }else{
                angle = 90;
            }
            // Rotates the preview only (0 landscape, 90 portrait); the recorded file gets its own
            // hint in prepareMediaRecorder.
            mCamera.setDisplayOrientation(angle);
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void openPreView(){
        try{
            if(mCamera != null){
                // Does nothing until openCamera has succeeded; an IOException from attaching the
                // surface is printed and leaves the preview stopped.
                mParameters = mCamera.getParameters();
                mCamera.setPreviewDisplay(mVideoView.getHolder());
                Size point = getScreenMetrics(this);
                appProfile = getRecordResolution(point);
                // The preview size is set to the chosen profile's frame size so the preview
                // matches what the recorder will produce.
                mParameters.setPreviewSize(appProfile.videoFrameWidth, appProfile.videoFrameHeight);
                mCamera.setParameters(mParameters);
                mCamera.startPreview();
                mCamera.autoFocus(new Camera.AutoFocusCallback(){
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Log.e("video","autoFocus success="+success);
                    }
                });
                mCamera.setPreviewCallback(new Camera.PreviewCallback(){
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //准备拍摄
    private boolean prepareMediaRecorder() {
        // The camera must be unlocked before MediaRecorder can take it over with setCamera.
        mCamera.unlock();
        mRecorder = new MediaRecorder();
        mRecorder.reset();
        mRecorder.setCamera(mCamera);

        //音频源
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //视频源
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // setProfile sets output format, encoders and sizes, so both sources must already be set
        // above it.
        mRecorder.setProfile(appProfile);
        //视频保存地址
        mRecorder.setOutputFile(mCurPath);
        //视频预览窗口
        mRecorder.setPreviewDisplay(mVideoView.getHolder().getSurface());

        //竖屏时根据摄像头旋转视频画面
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // Portrait takes are rotated by a file hint: 270 for camera 1, 90 for the other.
            int angle;
            if(cameraPosition == 1){
                angle = 270;
            }else{
                angle = 90;
            }
            mRecorder.setOrientationHint(angle);
        }

        // On a failed prepare the method returns false and startRecord releases the half-built
        // recorder.
        try {
            mRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    //开始录像
    private void startRecord() {
        if (prepareMediaRecorder()) {
            //开始录像
            mRecorder.start();
            isRecording = true;
            // The timer keeps counting from mVideoTimeTotal; a short take's stop resets it to 0
            // through VIDEO_TIMER_EXIT.
            startVideoTimer();
            mVideoStart.setEnabled(false);
            mVideoStart.setVisibility(View.GONE);
            mVideoStop.setEnabled(true);
            mVideoStop.setVisibility(View.VISIBLE);
        } else {
            releaseMediaRecorder();
            isRecording = false;
        }
    }
    //停止录像
    private void stopRecord() {
        // With no recorder this is a no-op, so the second call made from the MAIN_INFO_EXIT
        // handler returns at once.
        if(mRecorder == null){
            return ;
        }
        try {
            // The error listener and preview surface are detached before stop so the recorder no
            // longer touches them while it shuts down.
            mRecorder.setOnErrorListener(null);
            mRecorder.setPreviewDisplay(null);
            //停止录像
            mRecorder.stop();
            CppHelper.defVideoUrl = mCurPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Released and reset whether or not stop succeeded; a failed take's file is not reported.
        releaseMediaRecorder();
        isRecording = false;
        CppHelper.isVideoPass();
        // More than 15 counted seconds closes the activity; 16 closes it, while 15 only resets the
        // counter and stops the timer.
        if(mVideoTimeTotal > 15) {
            Message message = Message.obtain();
            message.what = MAIN_INFO_EXIT;
            mHandler.sendMessage(message);
        }else{
            Message message = Message.obtain();
            message.what = VIDEO_TIMER_EXIT;
            mHandler.sendMessage(message);
        }
    }
    
    @Nullable
    @Override
    public CharSequence onCreateDescription() {
        return super.onCreateDescription();
    }

    @Override
    protected void onDestroy() {
        // Timer and recorder are released before the camera so nothing still holds the camera when
        // it is freed.
        CppHelper.isVideoPass();

        stopVideoTimer();
        releaseMediaRecorder();
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {

        // The preview callback is cleared before stopPreview and release so no frame arrives for a
        // camera being released.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

    }

    private void releaseMediaRecorder() {
        if (mRecorder != null) {
            // reset then release frees the native recorder; nulling the field makes later
            // stopRecord and release calls no-ops.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera(this.cameraPosition);
        // After a pause that kept the surface, surfaceCreated does not come again.
        if (isSurfaceCreated) {
            // Reopens the preview on the camera that openCamera just reacquired, since the surface
            // is already there.
            openPreView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A take in progress is stopped and kept, as the stop button does.
        if (isRecording) {
            stopRecord();
            mVideoStart.setEnabled(true);
            mVideoStart.setVisibility(View.VISIBLE);
            mVideoStop.setEnabled(false);
            mVideoStop.setVisibility(View.GONE);
        }
        // Both resources are freed on every pause so another app can use the camera; onResume
        // reacquires them.
        releaseMediaRecorder();
        releaseCamera();
    }

    /** 
     * 配置分辨率：选择宽高比最接近屏幕的录像质量
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    CamcorderProfile getRecordResolution(Size point) {
        // The ratio is always long side over short side, so 1080x2340 gives about 2.17 in either
        // orientation.
        float screenRatio;
        if (point.getWidth() > point.getHeight()) {
            screenRatio = (float) point.getWidth() / (float) point.getHeight();
        } else {
            screenRatio = (float) point.getHeight() / (float) point.getWidth();
        }

        CamcorderProfile profile;
        float minDiff = 100f;
        // 480P is the first candidate; if it is missing the index falls to 1080P with minDiff still
        // 100, so any 720P beats it, and 1080P is returned when 720P is missing too.
        int qualityIndex = CamcorderProfile.QUALITY_480P;
        if (CamcorderProfile.hasProfile(cameraPosition, CamcorderProfile.QUALITY_480P)) {
            profile = CamcorderProfile.get(cameraPosition, CamcorderProfile.QUALITY_480P);
            float ratio480P = (float) profile.videoFrameWidth / (float) profile.videoFrameHeight;

            // For a 720x480 profile the ratio is 1.5, a difference of about 0.67 from 2.17.
            minDiff = Math.abs(screenRatio - ratio480P);
        } else {
            qualityIndex = CamcorderProfile.QUALITY_1080P;
        }

        if (CamcorderProfile.hasProfile(cameraPosition, CamcorderProfile.QUALITY_720P)) {
            profile = CamcorderProfile.get(cameraPosition, CamcorderProfile.QUALITY_720P);
            float ratio720P = (float) profile.videoFrameWidth / (float) profile.videoFrameHeight;
            // A 1280x720 profile gives about 1.78, a difference of about 0.39, so on that screen
            // 720P replaces 480P.
            if (minDiff > Math.abs(screenRatio - ratio720P)) {
                minDiff = Math.abs(screenRatio - ratio720P);
                qualityIndex = CamcorderProfile.QUALITY_720P;
            }
        }
        // Fetches the winning quality again for camera id cameraPosition.
        profile = CamcorderProfile.get(cameraPosition, qualityIndex);
        return profile;
    }

    private String getVideoDescribe(){
        try {
            // Both user fields must be set; otherwise, or if formatting throws, null is returned
            // and the caller keeps the layout text.
            if(CppHelper.defUserName == null){
                return null;
            }
            if(CppHelper.defUserCard == null){
                return null;
            }
            return String.format(getString(R.string.video_describe),CppHelper.defUserName,CppHelper.defUserCard);
        }catch (Exception e){
            Log.e("VideoDescribe","null",e);
        }
        return null;
    }

    // 获取屏幕分辨率
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Size getScreenMetrics(Context context){
        // Raw pixel size of the display in its current orientation, used for both profile choice
        // and layout sizing.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Created during activity construction on the main thread, so its messages run there and may
     * touch views.
     */
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MAIN_INFO_EXIT:
                case VIDEO_BACK_VIEW:
                    // Ends any take, then finishes the activity.
                    stopRecord();
                    backAppView();
                    break;
                case VIDEO_TIMER_START:
                    mVideoTimeTotal = 0;
                    startVideoTimer();
                    break;
                case VIDEO_TIMER_EXIT:
                    mVideoTimeTotal = 0;
                    stopVideoTimer();
                    break;
                case VIDEO_TIMER_HEART:
                    // Each tick schedules the next one a second later, so the counter advances
                    // once per second while ticks keep arriving.
                    startVideoTimer();

                    // Green past 15 seconds shows the clip is now long enough to close the
                    // activity when stopped.
                    if(mVideoTimeTotal > 15){
                        mTimeText.setTextColor(Color.GREEN);
                    }else {
                        mTimeText.setTextColor(Color.RED);
                    }
                    mTimeText.setText(String.valueOf(mVideoTimeTotal) + "秒");
                    break;
            }
        }
    };

    /**
     * Static, so the timer and pending task are shared across activity instances; stopVideoTimer
     * clears both.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    private int mVideoTimeTotal;
    private void startVideoTimer() {
        if(timer == null) {
            timer = new Timer();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread and only posts messages, so all view changes happen in
                // the handler on the main thread. At VIDEO_TIME_MAX (30) ticks the recording ends
                // as if stopped and the activity closes.
                if(mVideoTimeTotal >= VIDEO_TIME_MAX){
                    Message message = Message.obtain();
                    message.what = MAIN_INFO_EXIT;
                    mHandler.sendMessage(message);
                }else{
                    mVideoTimeTotal += 1;
                    Message message = Message.obtain();
                    message.what = VIDEO_TIMER_HEART;
                    mHandler.sendMessage(message);
                }
            }
        };
        if (timer != null) {
            // A one-shot run after 1000 ms; repetition comes only from the handler calling
            // startVideoTimer again.
            timer.schedule(timerTask, 1000);
        }
    }

    private void stopVideoTimer() {
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so it is nulled and startVideoTimer builds
            // a new one.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }
    public void setCompatibleLayout() {
        // Sizes the preview container to the default camera's 720P aspect ratio, independent of
        // appProfile.
        CamcorderProfile compatibleProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        Size point = getScreenMetrics(this);
        RelativeLayout relativeLayout = findViewById(R.id.VideoLayout);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // With 1280x720, heightToWidth is 0.5625; a 2340x1080 landscape screen gives 1080 high
            // by 1920 wide, which fits, so 1920x1080.
            float heightToWidth = compatibleProfile.videoFrameHeight / (float) compatibleProfile.videoFrameWidth;
            float curScreenHeight = point.getHeight();
            float curScreenWidth = curScreenHeight / heightToWidth;
            if (curScreenWidth > point.getWidth()) {
                curScreenWidth = point.getWidth();
                curScreenHeight = curScreenWidth * heightToWidth;
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) curScreenWidth,
                    (int) curScreenHeight);
            relativeLayout.setLayoutParams(layoutParams);
        }else {
            // Portrait uses 1280/720, about 1.78: a 1080-wide screen needs 1920 high; on a
            // 1800-high screen it clamps to 1800 and the width becomes about 1012.
            float heightToWidth = compatibleProfile.videoFrameWidth / (float) compatibleProfile.videoFrameHeight;
            float curScreenWidth = point.getWidth();
            float curScreenHeight = curScreenWidth * heightToWidth;
            if (curScreenHeight > point.getHeight()) {
                curScreenHeight = point.getHeight();
                curScreenWidth = curScreenHeight / heightToWidth;
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) curScreenWidth,
                    (int) curScreenHeight);
            relativeLayout.setLayoutParams(layoutParams);
        }

    }
    /**
     * Ends the activity; onPause and onDestroy then free the camera and timer.
     */
    private void backAppView(){
        this.finish();
    }

}
