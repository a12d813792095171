/*
 * Contract for a drawing target: visibility gate, name and current Surface.
 */
package com.sybevia.sharks3d;

import android.view.Surface;

interface SurfaceHolder {
    boolean canDraw();
    String getName();
    Surface getSurface();
}
