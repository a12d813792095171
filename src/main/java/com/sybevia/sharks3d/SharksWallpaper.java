/*
 * Live wallpaper service whose engines feed surface changes, visibility, flings and
 * rotation-adjusted motion sensor data into the shared AppThread. The first engine created starts
 * AppThread. Each engine implements the app's SurfaceHolder so AppThread can ask it for its
 * Surface and whether it is visible. Sensor listeners are registered while the wallpaper is
 * visible and removed when it is hidden, using the gyroscope when present and otherwise the
 * accelerometer.
 */
package com.sybevia.sharks3d;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

public class SharksWallpaper extends WallpaperService {
    /**
     * Static, so it counts engines across service instances; AppThread is started only while it is
     * zero.
     */
    private static int mEngineCounter = 0;

    @Override
    public Engine onCreateEngine() {
        if (mEngineCounter == 0)
            AppThread.getInstance().start();
        mEngineCounter++;
        return new SharksEngine(this);
    }

    public class SharksEngine extends Engine implements SurfaceHolder {
        /**
         * Sampling period in microseconds as passed to registerListener: 20000 µs requests about
         * 50 events per second.
         */
        private static final int SENSOR_DELAY = 20000;
        private static final String TAG = "SharksEngine";
        private Context mContext;
        private boolean mIsVisible;
        private final GestureDetector mGestureDetector;
        private android.view.SurfaceHolder mSurfaceHolder;
        private SensorEventListener mAccelerometerListener = new SensorEventListener() {
            // Cleared by onAccuracyChanged when the accelerometer reports accuracy below medium,
            // dropping events until it is medium or high again.
            private boolean mProcessEvents = true;
            private long mTimestamp = 0;
            private Filter mXLPF = new Filter();
            private Filter mYLPF = new Filter();
            private Filter mZLPF = new Filter();

            // Previous filtered vector, starting at zeros, passed to AppThread alongside the new
            // one.
            private float[] accelVector = { 0, 0, 0 };

            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (sensor.equals(mAccelerometer)) {
                    mProcessEvents = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH ||
                            accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
                }
            }

            @Override public void onSensorChanged(SensorEvent event) {
                if (!mProcessEvents)
                    return;
                try {
                    // The first event only records its timestamp, because dt needs a previous
                    // event.
                    if (mTimestamp != 0) {
                        // Nanoseconds to seconds: the long division truncates to whole
                        // milliseconds, so a 20,500,000 ns gap gives 20 ms and then 0.02 s.
                        final float dt = (event.timestamp - mTimestamp) / 1000000 / 1000f;
                        float[] filtered = swapAxis(event.values);
                        // Filtering happens after remapping, so each Filter follows a display axis
                        // rather than a device axis.
                        filtered[0] = mXLPF.filter(filtered[0], true);
                        filtered[1] = mYLPF.filter(filtered[1], true);
                        filtered[2] = mZLPF.filter(filtered[2], true);

                        AppThread.getInstance().accelerometerEvent(accelVector, filtered, dt);
                        accelVector = filtered;
                    }
                    // Inside the try, so an exception skips this update and the next dt spans back
                    // to the last event handled in full.
                    mTimestamp = event.timestamp;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        private Sensor mAccelerometer;
        private Sensor mGyroscope;
        private SensorEventListener mGyroscopeListener = new SensorEventListener() {
            private boolean mProcessEvents = true;
            private long mTimestamp = 0;
            private Filter mXLPF = new Filter();
            private Filter mYLPF = new Filter();
            private Filter mZLPF = new Filter();

            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (sensor.equals(mGyroscope)) {
                    mProcessEvents = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH ||
                                     accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
                }
            }

            @Override public void onSensorChanged(SensorEvent event) {
                if (!mProcessEvents)
                    return;
                if (mTimestamp != 0) {
                    final float dt = (event.timestamp - mTimestamp) / 1000000 / 1000f;
                    try {
                        float[] filtered = swapAxis(event.values);
                        float x = mXLPF.filter(filtered[0], true);
                        float y = mYLPF.filter(filtered[1], true);
                        float z = mZLPF.filter(filtered[2], true);
                        // Sends the three filtered values and dt, with no previous sample, unlike
                        // the accelerometer path.
                        AppThread.getInstance().gyroscopeEvent(x, y, z, dt);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Outside the try, so an event that failed still becomes the reference for the
                // next dt.
                mTimestamp = event.timestamp;
            }
        };

        private SensorManager mSensorManager;

        /**
         * The sensor is chosen once per engine; on a device with neither sensor both fields stay
         * null and no listener is ever registered.
         */
        SharksEngine(Context context) {
            mContext = context;
            mGestureDetector = new GestureDetector(context, mOnGestureListener);

            mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            // The accelerometer is only used as a fallback when there is no gyroscope.
            if (mGyroscope == null) {
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }

        /**
         * Remaps x and y to the current display rotation and leaves z as is. At 90° the new x is -y,
         * at 180° both are negated, and at 270° the new y is -x. It returns an unchanged
         * copy at 0° or when no WindowManager is available.
         */
        private float[] swapAxis(float[] sensorValues) {
            // Copied so the event's array is never modified, and so the 90° and 270° cases can
            // still read both original values after writing values[0].
            final float[] values = { sensorValues[0], sensorValues[1], sensorValues[2] };
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                int rotation = display.getRotation();
                if (rotation == Surface.ROTATION_90) {
                    values[0] = -sensorValues[1];
                    values[1] = sensorValues[0];
                }
                else if (rotation == Surface.ROTATION_180) {
                    values[0] = -values[0];
                    values[1] = -values[1];
                }
                else if (rotation == Surface.ROTATION_270) {
                    values[0] = sensorValues[1];
                    values[1] = -sensorValues[0];
                }
            }
            return values;
        }

        @Override
        public boolean canDraw() {
            // Reflects the last onVisibilityChanged call; false until the first one.
            return mIsVisible;
        }

        Context getContext() {
            return mContext;
        }

        @Override
        public String getName() {
            // The runtime class name, com.sybevia.sharks3d.SharksWallpaper$SharksEngine unless
            // subclassed.
            return getClass().getName();
        }

        @Override
        public Surface getSurface() {
            // Null before onSurfaceCreated and after onSurfaceDestroyed.
            return mSurfaceHolder != null ? mSurfaceHolder.getSurface() : null;
        }

        @Override
        public void onSurfaceChanged(android.view.SurfaceHolder holder, int format, int width,
                int height) {
            // Stored before notifying AppThread, so getSurface already returns the new surface
            // when it is asked.
            mSurfaceHolder = holder;
            AppThread.getInstance().onSurfaceChanged(this);
        }

        @Override
        public void onSurfaceCreated(android.view.SurfaceHolder holder) {
            // Only stores the holder; AppThread is notified by the onSurfaceChanged call that
            // follows creation.
            mSurfaceHolder = holder;
        }

        @Override
        public void onSurfaceDestroyed(android.view.SurfaceHolder holder) {
            // Cleared first so that AppThread, when notified, sees getSurface return null.
            mSurfaceHolder = null;
            AppThread.getInstance().onSurfaceChanged(this);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // The gesture detector sees each event first so flings reach AppThread, then the
            // engine's default handling runs.
            mGestureDetector.onTouchEvent(event);
            super.onTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Set before notifying AppThread so canDraw already returns the new visibility.
            mIsVisible = visible;
            if (visible) {
                AppThread.getInstance().onSurfaceChanged(this);

                if (mGyroscope != null) {
                    mSensorManager.registerListener(mGyroscopeListener, mGyroscope, SENSOR_DELAY);
                    Log.d(TAG, "Gyroscope registered.");
                }
                if (mAccelerometer != null) {
                    mSensorManager.registerListener(mAccelerometerListener, mAccelerometer, SENSOR_DELAY);
                    Log.d(TAG, "Accelerometer registered.");
                }
            }
            else {
                // Both listeners are removed regardless of which one was registered.
                mSensorManager.unregisterListener(mGyroscopeListener);
                mSensorManager.unregisterListener(mAccelerometerListener);
                Log.d(TAG, "Sensors unregistered.");
            }
        }

        private final GestureDetector.SimpleOnGestureListener mOnGestureListener =
                new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY) {
                // Fling velocities, in pixels per second as GestureDetector reports them, go to
                // AppThread.move; the return value still comes from the default listener, which is
                // false.
                AppThread.getInstance().move(velocityX, velocityY);
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        };
    }
}
