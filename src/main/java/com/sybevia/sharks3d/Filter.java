package com.sybevia.sharks3d;

/**
 * A first-order low-pass filter over one stream of values: each new value moves the smoothed
 * value a fixed fraction of the way towards it. The first value is taken as it is.
 */
final class Filter {
    /** The weight of a new value; a lower weight smooths more. */
    private static final float ALPHA = 0.2f;
    private boolean mStarted;
    private float mValue;

    /**
     * Takes the next value and returns the smoothed value when lowPass is true, else what the
     * smoothing removes from the value.
     */
    float filter(float value, boolean lowPass) {
        mValue = mStarted ? mValue + ALPHA * (value - mValue) : value;
        mStarted = true;
        return lowPass ? mValue : value - mValue;
    }
}
