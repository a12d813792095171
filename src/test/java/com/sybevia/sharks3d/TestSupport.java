package com.sybevia.sharks3d;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStoreProvider;
import stubs.ContentServer;

/** What the start and the tests share: the host's part, and waiting for the app's threads. */
final class TestSupport {
    static final String BLUE = "com.sybevia.sharks3d.blue_shark";
    private static final String[] IDS = { "blue_shark", "great_white_shark", "hammerhead_shark", "sand_shark",
            "tiger_shark", "scene_oldbomber", "scene_sandybottom", "scene_submarinewreckage" };

    /**
     * Installs the keystore stand-in, as a device has its keystore, and starts the content server
     * stand-in where the app's setting points, with every product at version 1.0.
     */
    static ContentServer startServer(File folder, int size) throws IOException {
        AndroidKeyStoreProvider.install();
        int port = URI.create(SharksApplication.getContext().getString(R.string.store_server_url)).getPort();
        ContentServer server = new ContentServer(folder, port);
        for (String id : IDS)
            server.publish("com.sybevia.sharks3d." + id, "1.0", "$1.99", size);
        return server;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail();
    }

    static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(View parent, int id) {
        return ((TextView)parent.findViewById(id)).getText().toString();
    }
}
