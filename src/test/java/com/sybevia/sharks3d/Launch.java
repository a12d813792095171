/*
 * Runs the whole app once against a local content server and prints what a user would see. It
 * starts the main screen, waits for the blue shark's purchase block, prints each cell, the about
 * line and each switch, and saves a screenshot. Then it creates the wallpaper engine, hands it an
 * ImageReader surface through the surface callbacks, lets the render thread run for a second and
 * prints the frame count and the renderer's log.
 */
package com.sybevia.sharks3d;

import static com.sybevia.sharks3d.TestSupport.shown;
import static com.sybevia.sharks3d.TestSupport.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.ContentServer;

/**
 * The start: does the host's part, as a device and the launcher would, and shows what the app
 * shows. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Content of 2,500,000 bytes shows in the blue cell as 2.5 MB.
        ContentServer server = TestSupport.startServer(new File("target/content-server"), 2_500_000);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup cells = activity.findViewById(R.id.selectionLayout);
        // The purchase block appears only once the in-app info has arrived; before that the cells
        // show the no internet block.
        TestSupport.await(() -> shown(cells.getChildAt(1), R.id.inappPurchaseBlock));
        System.out.println("Main screen:");
        for (int i = 0; i < cells.getChildCount(); ++i) {
            View cell = cells.getChildAt(i);
            StringBuilder line = new StringBuilder("  " + text(cell, R.id.selectionCellName));
            if (cell.isSelected())
                line.append(" [selected]");
            if (shown(cell, R.id.inappPurchaseBlock))
                line.append(", ").append(text(cell, R.id.inappPrice)).append(", ").append(text(cell, R.id.inappSize))
                        .append(", buy button");
            if (shown(cell, R.id.inappNoInternetBlock))
                line.append(", no internet");
            System.out.println(line);
        }
        System.out.println("  " + text(activity.getWindow().getDecorView(), R.id.aboutVersion));
        for (int id : new int[] { R.id.settingsSeaweeds, R.id.settingsFishSchools, R.id.settingsPilotFish,
                R.id.settingsRemoras, R.id.settingsCameraStatic, R.id.settingsCameraDynamic }) {
            CompoundButton button = activity.findViewById(id);
            System.out.println("  " + button.getText() + ": " + (button.isChecked() ? "on" : "off"));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw() put
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");

        SharksWallpaper wallpaper = Robolectric.setupService(SharksWallpaper.class);
        SharksWallpaper.SharksEngine engine = (SharksWallpaper.SharksEngine)wallpaper.onCreateEngine();
        // The ImageReader gives a real 480 by 800 RGBA surface, holding up to two images, for the
        // renderer to draw into.
        final Surface surface = ImageReader.newInstance(480, 800, PixelFormat.RGBA_8888, 2).getSurface();
        android.view.SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() {
                return surface;
            }
        };
        // The callbacks come in the order created, changed with the size, then visible.
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        // With a 33 ms pause after each frame, one second allows at most about 30 frames.
        Thread.sleep(1000);
        System.out.println("Wallpaper: " + AppThread.getInstance().mRenderer.getFrameCount() + " frames drawn; log:");
        for (String entry : AppThread.getInstance().getOgreLogEntries())
            System.out.println("  " + entry);
        server.stop();
    }
}
