/*
 * RecordActivity is driven through Robolectric. setUp registers two cameras, each with a 480P and
 * a 720P profile, runs UpdateActivity once so an SD card path is stored, and resets the static
 * state the screen reads and writes. Each test opens the screen through open(), which runs the
 * lifecycle and fires surfaceCreated on the fake surface holder, then clicks start and stop and
 * checks the recorder's shadow, the labels and CppHelper.defVideoUrl. A MediaRecorder shadow
 * subclass makes prepare or stop throw when its flags are set.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.roland.rdec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

/** Robolectric plays the phone: a back and a front camera, each with 480P and 720P profiles. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    /**
     * Path that UpdateActivity stored; every take must be written under it.
     */
    private String sdCardPath;

    @Before
    public void setUp() {
        // Camera ids 0 and 1, with facing set equal to the id, so 0 faces back and 1 faces front.
        for (int camera = 0; camera < 2; camera++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = camera;
            ShadowCamera.addCameraInfo(camera, info);
            ShadowCamcorderProfile.addProfile(camera, CamcorderProfile.QUALITY_480P, profile(CamcorderProfile.QUALITY_480P, 720, 480));
            ShadowCamcorderProfile.addProfile(camera, CamcorderProfile.QUALITY_720P, profile(CamcorderProfile.QUALITY_720P, 1280, 720));
        }
        // The launcher sets the SD card path before the game opens this screen.
        CppHelper.setSDCardPath(null);
        // setup() runs create, start and resume; the SD card path is read back afterwards instead
        // of being fixed by the test.
        Robolectric.buildActivity(UpdateActivity.class).setup();
        sdCardPath = CppHelper.getSDCardPath();
        // Name and card feed the description shown above the preview.
        CppHelper.defUserName = "张三";
        CppHelper.defUserCard = "110101199001011234";
        // Cleared so each test sees only the file of its own take.
        CppHelper.defVideoUrl = null;
        // The flags are static and outlive a test in the same JVM, so each test starts with both
        // off.
        ShadowFailingMediaRecorder.failPrepare = false;
        ShadowFailingMediaRecorder.failStop = false;
    }

    @Test
    public void recordsATakeAndHandsItsFileToTheGame() throws Exception {
        RecordActivity activity = open();
        // The screen opens camera 1, the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("本人张三，身份证号码110101199001011234，自愿录制本视频。", activity.mVideoText.getText().toString());
        ViewGroup.LayoutParams frame = activity.findViewById(R.id.VideoLayout).getLayoutParams();
        // The preview frame's height-to-width ratio must be 1280:720, about 1.78, within 0.01.
        assertEquals(1280f / 720f, (float) frame.height / frame.width, 0.01f);

        activity.mVideoStart.performClick();
        ShadowMediaRecorder recorder = shadowOf(activity.mRecorder);
        String take = recorder.getOutputPath();
        // The take is the SD card path followed by digits and .mp4; the path's dots are escaped so
        // they match literally.
        assertTrue(take, take.matches(sdCardPath.replace(".", "\\.") + "\\d+\\.mp4"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(View.VISIBLE, activity.mVideoStop.getVisibility());

        activity.mVideoStop.performClick();
        assertEquals("a stop within 800 ms is ignored", ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        // 850 ms passes the 800 ms guard with some margin.
        Thread.sleep(850);
        activity.mVideoStop.performClick();
        // Running the main looper lets the tasks posted on stop run, after which the take's path
        // is in defVideoUrl.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(take, CppHelper.defVideoUrl);
        assertEquals(View.VISIBLE, activity.mVideoStart.getVisibility());
        // A take of normal length keeps the screen open.
        assertFalse(activity.isFinishing());

        activity.mVideoStart.performClick();
        // Each new take gets its own file name.
        assertNotEquals(take, shadowOf(activity.mRecorder).getOutputPath());
        Thread.sleep(850);
        activity.mVideoStop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = ShadowFailingMediaRecorder.class)
    public void failedStartOrStopLeavesStartForANewTake() throws Exception {
        RecordActivity activity = open();
        // With prepare throwing, start stays visible so another take can be begun.
        ShadowFailingMediaRecorder.failPrepare = true;
        activity.mVideoStart.performClick();
        assertEquals(View.VISIBLE, activity.mVideoStart.getVisibility());

        ShadowFailingMediaRecorder.failPrepare = false;
        // With stop throwing, no path reaches the game, and the next start still records to a new
        // file.
        ShadowFailingMediaRecorder.failStop = true;
        activity.mVideoStart.performClick();
        String take = shadowOf(activity.mRecorder).getOutputPath();
        Thread.sleep(850);
        activity.mVideoStop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CppHelper.defVideoUrl);

        activity.mVideoStart.performClick();
        assertNotEquals(take, shadowOf(activity.mRecorder).getOutputPath());
    }

    @Test
    public void pauseKeepsTheTakeAndStartWorksAfterResume() {
        // The controller is kept so the test can pause and resume the same activity.
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class);
        RecordActivity activity = open(controller);
        activity.mVideoStart.performClick();
        String take = shadowOf(activity.mRecorder).getOutputPath();

        // Pausing during a take ends it and hands its file to the game.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(take, CppHelper.defVideoUrl);
        controller.resume();
        // Start works again after resume, so the recorder is usable after the pause.
        activity.mVideoStart.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(activity.mRecorder).getState());
    }

    @Test
    public void descriptionKeepsTheLayoutTextWhenTheCardIsMissing() {
        // With no card number the description keeps the layout's own prompt.
        CppHelper.defUserCard = null;
        RecordActivity activity = open();
        assertEquals("请面对镜头，读出下面的文字后结束录制。", activity.mVideoText.getText().toString());
    }

    @Test
    public void profileClosestToTheScreenShapeIsRecorded() {
        // The back camera's 480P has another shape: the front camera's own profiles count.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, profile(CamcorderProfile.QUALITY_480P, 640, 480));
        // The default 320x470 screen is closest to 720x480.
        assertEquals(720, recordedWidth());
        // 640/360 is about 1.78, the same shape as 1280x720, so the 720P profile wins over 720x480
        // at 1.5.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        assertEquals(1280, recordedWidth());
    }

    @Test
    public void takePastFifteenSecondsClosesTheScreen() throws Exception {
        RecordActivity activity = open();
        activity.mVideoStart.performClick();
        // Polls up to 200 times at 100 ms, about 20 s, until the label shows 16 seconds; whenever
        // it shows 15 the colour must be red.
        for (int i = 0; i < 200 && !activity.mTimeText.getText().toString().equals("16秒"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.mTimeText.getText().toString().equals("15秒")) {
                assertEquals(Color.RED, activity.mTimeText.getCurrentTextColor());
            }
        }
        // Once past 15 seconds the label turns green.
        assertEquals(Color.GREEN, activity.mTimeText.getCurrentTextColor());

        activity.mVideoStop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping a take that ran past 15 seconds closes the screen.
        assertTrue(activity.isFinishing());
    }

    private static int recordedWidth() {
        // The profile chosen for the current screen qualifiers.
        return open().appProfile.videoFrameWidth;
    }

    private static RecordActivity open() {
        return open(Robolectric.buildActivity(RecordActivity.class));
    }

    /**
     * surfaceCreated is fired on every callback the screen registered, so it sees a ready surface
     * as it would on a device.
     */
    private static RecordActivity open(ActivityController<RecordActivity> controller) {
        RecordActivity activity = controller.setup().get();
        SurfaceView view = activity.findViewById(R.id.sur_video_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    /** Prepare or stop fails on demand, as with a busy camera or a take with no data. */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingMediaRecorder extends ShadowMediaRecorder {
        /**
         * Static and shared by all shadow instances; setUp turns both off.
         */
        static boolean failPrepare;
        static boolean failStop;

        @Implementation
        @Override
        protected void prepare() {
            if (failPrepare) {
                throw new IllegalStateException("camera busy");
            }
            super.prepare();
        }

        @Implementation
        @Override
        protected void stop() {
            if (failStop) {
                throw new RuntimeException("stop failed: no valid data");
            }
            super.stop();
        }
    }

    private static CamcorderProfile profile(int quality, int width, int height) {
        // Only quality, width and height differ between profiles; every other argument is the same
        // for all of them.
        return ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 5000000, 30, width, height, 3, 96000, 44100, 2);
    }
}
