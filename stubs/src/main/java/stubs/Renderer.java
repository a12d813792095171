package stubs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the app's native 3D renderer, which is not rebuilt here. It takes the scene
 * settings, the camera and the surface, draws each frame into the surface as plain solid shapes
 * (the scene's colour, one circle for the shark, placed by the camera) and keeps log lines of
 * what it was told.
 */
public final class Renderer {
    private static final int[] SCENE_COLOURS = { 0xFF0D47A1, 0xFF455A64, 0xFFC2A36B, 0xFF263238 };
    private static final int[] SHARK_COLOURS = { 0xFF785A3C, 0xFF1E5AC8, 0xFFD2B46E, 0xFF5A6E5A, 0xFFE67814, 0xFF9696A0 };

    private final List<String> mLog = new ArrayList<>();
    private final Paint mPaint = new Paint();
    private Surface mSurface;
    private int mScene;
    private int mShark;
    private float mYaw;
    private float mPitch;
    private int mFrames;

    private synchronized void log(String line) {
        mLog.add(line);
    }

    public synchronized String[] getLogEntries() {
        return mLog.toArray(new String[0]);
    }

    public synchronized int getFrameCount() {
        return mFrames;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        log(surface != null ? "Surface set" : "Surface cleared");
    }

    public void loadScene(int scene, int shark) {
        mScene = scene;
        mShark = shark;
        log("Scene " + scene + " loaded with shark " + shark);
    }

    public void setOptions(int fovFactor, boolean seaweeds, boolean fishSchools, boolean pilotFish, boolean remoras) {
        log("Settings: fov factor " + fovFactor + ", seaweeds " + seaweeds + ", fish schools " + fishSchools
                + ", pilot fish " + pilotFish + ", remoras " + remoras);
    }

    public void setCamera(float yaw, float pitch) {
        mYaw = yaw;
        mPitch = pitch;
    }

    public void renderFrame() {
        Canvas canvas = mSurface.lockCanvas(null);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        canvas.drawColor(SCENE_COLOURS[Math.floorMod(mScene, SCENE_COLOURS.length)]);
        mPaint.setColor(SHARK_COLOURS[Math.floorMod(mShark, SHARK_COLOURS.length)]);
        // A turn of the camera to the right moves the shark to the left on the screen.
        canvas.drawCircle(width * (0.5f - mYaw / 2), height * (0.5f - mPitch / 2), Math.min(width, height) / 6f, mPaint);
        mSurface.unlockCanvasAndPost(canvas);
        synchronized (this) {
            mFrames++;
        }
    }
}
