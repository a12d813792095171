/*
 * Tests the live wallpaper engine under Robolectric by playing the host's part. Each test calls
 * showWallpaper to give the device one motion sensor and to create, size and show the engine. It
 * then feeds sensor events, touches or settings, and waits on the renderer's frame count through
 * TestSupport.await, which idles the main looper between checks. It checks AppThread's camera
 * angles or the renderer's log. hideWallpaper then hides the engine and destroys its surface, so
 * it needs mEngine set by showWallpaper.
 */
package com.sybevia.sharks3d;

import static com.sybevia.sharks3d.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.AndroidKeyStoreProvider;
import stubs.Billing;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private final AppThread mThread = AppThread.getInstance();
    private ShadowSensorManager mSensors;
    private Sensor mSensor;
    private SharksWallpaper.SharksEngine mEngine;
    /**
     * Not final because the first test releases this surface and puts a new one here; the holder
     * reads the field on every getSurface call, so the engine gets the new surface.
     */
    private Surface mSurface = new Surface(new SurfaceTexture(0));
    private final android.view.SurfaceHolder mHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override public Surface getSurface() {
            return mSurface;
        }
    };
    private long mTimestamp;

    /** Does the host's part: a device with the given motion sensor, the engine, its surface, shown. */
    private void showWallpaper(int sensorType) {
        mSensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        mSensor = ShadowSensor.newInstance(sensorType);
        mSensors.addSensor(mSensor);
        // setupService creates the service and calls its onCreate; the cast holds only while
        // onCreateEngine returns a SharksEngine.
        mEngine = (SharksWallpaper.SharksEngine)Robolectric.setupService(SharksWallpaper.class).onCreateEngine();
        mEngine.onSurfaceCreated(mHolder);
        mEngine.onSurfaceChanged(mHolder, PixelFormat.RGBA_8888, 480, 800);
        mEngine.onVisibilityChanged(true);
    }

    @After
    public void hideWallpaper() {
        // Hides before destroying, in the order a host uses, and releases whichever surface
        // mSurface holds at the end of the test.
        mEngine.onVisibilityChanged(false);
        mEngine.onSurfaceDestroyed(mHolder);
        mSurface.release();
    }

    private void sense(float... values) {
        // Each event is 20,000,000 ns (0.02 s) after the last, so a 1 rad/s reading is worth 0.02
        // rad, the figure the angle assertions use.
        mTimestamp += 20_000_000;
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mSensor)
                .setValues(values).setTimestamp(mTimestamp).build());
    }

    private void fling() {
        long time = SystemClock.uptimeMillis();
        // Three events 10 ms apart, each 100 px further right at y 400, so the engine sees a 200
        // px swipe in 20 ms.
        mEngine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 400, 0));
        mEngine.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 200, 400, 0));
        mEngine.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 300, 400, 0));
    }

    private void awaitFrames(int count) throws InterruptedException {
        // The start count is read before waiting, so the wait counts only frames drawn after this
        // call, whatever came before.
        int start = mThread.mRenderer.getFrameCount();
        await(() -> mThread.mRenderer.getFrameCount() >= start + count);
    }

    @Test
    public void drawsWhileVisibleAndNeverIntoAHiddenOrDestroyedSurface() throws Exception {
        showWallpaper(Sensor.TYPE_GYROSCOPE);
        awaitFrames(3);
        mEngine.onVisibilityChanged(false);
        // Hiding the wallpaper must also unregister every sensor listener.
        assertTrue(mSensors.getListeners().isEmpty());
        int frames;
        // A frame is drawn under AppThread's lock: none is half done once it is held.
        synchronized (mThread) {
            frames = mThread.mRenderer.getFrameCount();
        }
        // Nothing idles the looper during this sleep, so an unchanged count means the render
        // thread itself stopped drawing.
        Thread.sleep(200);
        assertEquals(frames, mThread.mRenderer.getFrameCount());

        mEngine.onVisibilityChanged(true);
        awaitFrames(3);
        mEngine.onSurfaceDestroyed(mHolder);
        mSurface.release();
        frames = mThread.mRenderer.getFrameCount();
        Thread.sleep(200);
        assertEquals(frames, mThread.mRenderer.getFrameCount());
        String[] log = mThread.getOgreLogEntries();
        // The renderer logs "Surface cleared" only when it is given a null surface, so the engine
        // must pass null on destroy.
        assertEquals("Surface cleared", log[log.length - 1]);

        mSurface = new Surface(new SurfaceTexture(0));
        // No onSurfaceCreated call comes first, so onSurfaceChanged alone must resume drawing into
        // the new surface.
        mEngine.onSurfaceChanged(mHolder, PixelFormat.RGBA_8888, 480, 800);
        awaitFrames(3);
    }

    @Test
    public void gyroscopeAndFlingTurnTheCameraOnlyInDynamicMode() throws Exception {
        showWallpaper(Sensor.TYPE_GYROSCOPE);
        assertTrue(mSensors.hasListener(mSensors.getListeners().get(0), mSensor));
        // With cameraMode 0, neither the two gyroscope readings nor the fling may move the yaw.
        Settings.putInt(Settings.cameraMode, 0);
        // One frame lets the new setting reach the render thread before yaw is read.
        awaitFrames(1);
        float yaw = mThread.mYaw;
        sense(0, 1, 0);
        sense(0, 1, 0);
        fling();
        awaitFrames(2);
        assertEquals(yaw, mThread.mYaw, 0);

        Settings.putInt(Settings.cameraMode, 1);
        awaitFrames(1);
        sense(0, 1, 0);
        awaitFrames(2);
        // The filter takes its first value as it is: 1 rad/s over 0.02 s.
        assertEquals(yaw + 0.02f, mThread.mYaw, 1e-5);
        fling();
        awaitFrames(2);
        // The fling alone turns the camera by more than 1 rad.
        assertTrue(mThread.mYaw > yaw + 1);
    }

    @Test
    public void gyroscopeTurnsTheCameraTheSameWayOnARotatedDisplay() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        showWallpaper(Sensor.TYPE_GYROSCOPE);
        awaitFrames(1);
        float pitch = mThread.mPitch;
        sense(0, 1, 0);
        sense(0, 1, 0);
        awaitFrames(2);
        // Turned a quarter counterclockwise, the display's x axis is the device's -y axis.
        assertEquals(pitch - 0.02f, mThread.mPitch, 1e-5);
    }

    @Test
    public void accelerometerTurnsTheCameraWhereThereIsNoGyroscope() throws Exception {
        showWallpaper(Sensor.TYPE_ACCELEROMETER);
        float yaw = mThread.mYaw;
        sense(0, 0, 9.8f);
        sense(0, 0, 9.8f);
        // The third reading tilts gravity from the z axis toward x, which must move the yaw by
        // more than 1e-3.
        sense(9.8f, 0, 9.8f);
        awaitFrames(2);
        assertNotEquals(yaw, mThread.mYaw, 1e-3);
    }

    @Test
    public void theSharkSelectedOnTheMainScreenIsTheOneLoaded() throws Exception {
        // The blue shark, bought and installed, can be selected.
        AndroidKeyStoreProvider.install();
        // Marked paid and given an installed version, so the main screen lets the blue shark be
        // chosen; SecureStorage needs the keystore installed just above.
        Billing.setPaidForTest(TestSupport.BLUE, true);
        new SecureStorage().putString(TestSupport.BLUE, "1.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup)activity.findViewById(R.id.selectionLayout)).getChildAt(1).performClick();
        // Marked unpaid again before the wallpaper starts, so the test passes only if the
        // wallpaper loads the shark selected earlier even though it is no longer marked paid.
        Billing.setPaidForTest(TestSupport.BLUE, false);
        showWallpaper(Sensor.TYPE_GYROSCOPE);
        // Child 1 of the selection layout was clicked, so the renderer must be told to load shark
        // 1.
        await(() -> Arrays.asList(mThread.getOgreLogEntries()).contains("Scene 0 loaded with shark 1"));
    }
}
