package com.sybevia.sharks3d;

import android.view.Surface;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import stubs.Renderer;

/**
 * The wallpaper's render thread, one for the process. It hands the scene settings to the renderer
 * when they change, turns the camera with the motion events in dynamic camera mode, and renders
 * frames into the surface of the visible engine. It waits while no engine can draw.
 */
final class AppThread extends Thread {
    /** About 30 frames per second. */
    private static final long FRAME_TIME = 33;
    /** Radians the camera turns per pixel per second of a fling. */
    private static final float FLING_FACTOR = 0.0005f;

    private static AppThread sInstance;

    final Renderer mRenderer = new Renderer();
    /** Camera turns {yaw, pitch} in radians, queued by the main and sensor threads. */
    private final ConcurrentLinkedQueue<float[]> mMotion = new ConcurrentLinkedQueue<>();
    private SurfaceHolder mHolder;
    private Surface mSurface;
    private int[] mScene;
    private int[] mOptions;
    float mYaw;
    float mPitch;

    private AppThread() {
        super("AppThread");
    }

    static synchronized AppThread getInstance() {
        if (sInstance == null)
            sInstance = new AppThread();
        return sInstance;
    }

    /**
     * The gravity vector's angle in the plane of one axis and z.
     */
    private static float tilt(float axis, float z) {
        return (float)Math.atan2(axis, z);
    }

    void accelerometerEvent(float[] previous, float[] current, float dt) {
        // The first event's previous vector is zero and has no direction to turn from.
        if (previous[0] == 0 && previous[1] == 0 && previous[2] == 0)
            return;
        mMotion.add(new float[] { tilt(current[0], current[2]) - tilt(previous[0], previous[2]),
                tilt(current[1], current[2]) - tilt(previous[1], previous[2]) });
    }

    void gyroscopeEvent(float x, float y, float z, float dt) {
        mMotion.add(new float[] { y * dt, x * dt });
    }

    void move(float velocityX, float velocityY) {
        mMotion.add(new float[] { velocityX * FLING_FACTOR, velocityY * FLING_FACTOR });
    }

    String[] getOgreLogEntries() {
        return mRenderer.getLogEntries();
    }

    /**
     * Takes the holder that can draw as the target; a hidden or destroyed one stops the drawing at
     * the next frame. A frame is drawn under this lock, so once this returns, a destroyed surface
     * is not drawn into.
     */
    synchronized void onSurfaceChanged(SurfaceHolder holder) {
        if (holder.canDraw())
            mHolder = holder;
        notifyAll();
    }

    /**
     * Reads the settings that the settings and selection screens write, with their defaults, and
     * hands them to the renderer when they change.
     */
    private void applySettings() {
        int[] scene = { Settings.getInt(Settings.sceneNumber, 0), Settings.getInt(Settings.sharkNumber, 0) };
        if (!Arrays.equals(scene, mScene))
            mRenderer.loadScene(scene[0], scene[1]);
        mScene = scene;

        int[] options = { Settings.getInt(Settings.fovFactor, 100),
                Settings.getBoolean(Settings.seaweeds, true) ? 1 : 0,
                Settings.getBoolean(Settings.fishSchools, true) ? 1 : 0,
                Settings.getBoolean(Settings.pilotFish, true) ? 1 : 0,
                Settings.getBoolean(Settings.remoras, true) ? 1 : 0 };
        if (!Arrays.equals(options, mOptions))
            mRenderer.setOptions(options[0], options[1] == 1, options[2] == 1, options[3] == 1, options[4] == 1);
        mOptions = options;
    }

    private void applyMotion() {
        // The static camera (0) drops the motion; the dynamic one (1) turns with it.
        boolean dynamic = Settings.getInt(Settings.cameraMode, 1) == 1;
        for (float[] turn; (turn = mMotion.poll()) != null; ) {
            if (dynamic) {
                mYaw += turn[0];
                mPitch += turn[1];
            }
        }
        mRenderer.setCamera(mYaw, mPitch);
    }

    @Override
    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    Surface surface = mHolder != null && mHolder.canDraw() ? mHolder.getSurface() : null;
                    if (surface != mSurface)
                        mRenderer.setSurface(surface);
                    mSurface = surface;
                    if (surface == null) {
                        wait();
                        continue;
                    }
                    applySettings();
                    applyMotion();
                    mRenderer.renderFrame();
                }
                Thread.sleep(FRAME_TIME);
            }
        }
        catch (InterruptedException e) {
            mRenderer.setSurface(null);
        }
    }
}
