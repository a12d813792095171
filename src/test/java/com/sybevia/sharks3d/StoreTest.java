/*
 * Robolectric tests of the store through the blue shark's cell, each against a local content
 * server serving files from a temporary folder. They cover the price and size of a shark not
 * bought, an unpaid purchase, the no internet state and its silent retries, a paid download with
 * pause and resume, a download resumed from a partial file, the states that installed content
 * versions give, and SecureStorage's encryption. Every test must set mServer and mController,
 * which tearDown uses.
 */
package com.sybevia.sharks3d;

import static com.sybevia.sharks3d.TestSupport.BLUE;
import static com.sybevia.sharks3d.TestSupport.await;
import static com.sybevia.sharks3d.TestSupport.shown;
import static com.sybevia.sharks3d.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Billing;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();
    private ContentServer mServer;
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mServer.stop();
        // Resetting the paid flag keeps the blue shark unbought for the next test.
        Billing.setPaidForTest(BLUE, false);
    }

    /** Starts the main screen; returns the blue shark's cell. */
    private View startMainScreen() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        return ((ViewGroup)mController.get().findViewById(R.id.selectionLayout)).getChildAt(1);
    }

    private static Store.Product blue() {
        return Store.getInstance().getProduct(BLUE);
    }

    @Test
    public void notBoughtSharkShowsPriceAndSizeAndBuyingEndsUnpaid() throws Exception {
        mServer = TestSupport.startServer(mFolder.getRoot(), 2_500_000);
        View cell = startMainScreen();
        await(() -> shown(cell, R.id.inappPurchaseBlock));
        assertEquals("$1.99", text(cell, R.id.inappPrice));
        assertEquals("2.5 MB", text(cell, R.id.inappSize));

        cell.findViewById(R.id.inappPurchaseButton).performClick();
        assertFalse(shown(cell, R.id.inappPurchaseButton));
        // The unpaid finish calls updateStates with the product, which tells listeners even though
        // the state stays NOT_PURCHASED, so the button comes back.
        await(() -> shown(cell, R.id.inappPurchaseButton));
        assertEquals(Store.ProductState.NOT_PURCHASED, blue().getState());
        cell.performClick();
        assertEquals(0, Settings.getInt(Settings.sharkNumber, -1));
    }

    @Test
    public void noInternetRetriesWithoutLoopingUntilTheServerAnswers() throws Exception {
        mServer = TestSupport.startServer(mFolder.getRoot(), 1000);
        // Stopping at once leaves nothing answering, so the in-app request fails and the product
        // keeps its first state, NO_INTERNET.
        mServer.stop();
        View cell = startMainScreen();
        assertTrue(shown(cell, R.id.inappNoInternetBlock));
        int[] notified = { 0 };
        Store.getInstance().addListener(new Store.StoreListener() {
            @Override public void onProductStateChanged(Store.Product product) { notified[0]++; }
            @Override public void onDownloadProgressChanged(Store.Product product) { }
        });
        Thread.sleep(500);
        await(() -> true);
        // Refreshes retry, but a failed retry tells nobody, so it does not loop.
        assertEquals(0, notified[0]);
        assertTrue(shown(cell, R.id.inappNoInternetBlock));

        mServer = TestSupport.startServer(mFolder.getRoot(), 1000);
        SharkSelectionFragment fragment = (SharkSelectionFragment)mController.get()
                .getSupportFragmentManager().findFragmentById(R.id.sharkSelection);
        // The restarted server answers this retry, so the state moves from NO_INTERNET to
        // NOT_PURCHASED and the listener hears it.
        fragment.mAdapter.notifyDataSetChanged();
        await(() -> shown(cell, R.id.inappPurchaseBlock));
        assertFalse(shown(cell, R.id.inappNoInternetBlock));
        assertTrue(notified[0] > 0);
    }

    @Test
    public void paidPurchaseDownloadsWithPauseAndResumeAndTheSharkCanBeSelected() throws Exception {
        mServer = TestSupport.startServer(mFolder.getRoot(), 2_500_000);
        View cell = startMainScreen();
        await(() -> shown(cell, R.id.inappPurchaseBlock));
        Billing.setPaidForTest(BLUE, true);
        // Paid, the purchase finish makes getState give DOWNLOADING, and updateStates starts the
        // download thread.
        cell.findViewById(R.id.inappPurchaseButton).performClick();
        // Holding the store's lock keeps the download from reading before the pause.
        synchronized (Store.getInstance()) {
            await(() -> shown(cell, R.id.inappDownloadBlock));
            // stopDownload takes the store's lock again on this same thread, which Java allows,
            // and sets the state to 0; the download thread, blocked until now, leaves at its first
            // loop check with no byte read.
            cell.findViewById(R.id.inappDownloadButton).performClick();
        }
        await(() -> text(cell, R.id.inappDownloadButton).equals("Resume"));
        assertEquals("Paused", text(cell, R.id.inappDownloadText));
        Thread.sleep(300);
        // getState still sees the product bought with nothing installed, and downloaded stays at
        // the empty part file's offset of 0.
        assertEquals(Store.ProductState.DOWNLOADING, blue().getState());
        assertEquals(0, blue().getDownloadState().downloaded);
        cell.performClick();
        assertEquals(0, Settings.getInt(Settings.sharkNumber, -1));

        // The paused thread cleared mDownloadRunning, so the resume starts a new download thread.
        cell.findViewById(R.id.inappDownloadButton).performClick();
        await(() -> blue().getState() == Store.ProductState.INSTALLED);
        assertEquals(100, blue().getDownloadState().progress);
        assertFalse(shown(cell, R.id.inappDownloadBlock));
        cell.performClick();
        assertEquals(1, Settings.getInt(Settings.sharkNumber, -1));
        assertTrue(cell.isSelected());
        assertEquals("1.0", new SecureStorage().getString(BLUE));
    }

    @Test
    public void downloadResumesFromTheBytesAlreadyThere() throws Exception {
        mServer = TestSupport.startServer(mFolder.getRoot(), 100_000);
        byte[] served = Files.readAllBytes(new File(mFolder.getRoot(), BLUE).toPath());
        byte[] part = new byte[40_000];
        // The 40,000-byte part file makes the download ask for bytes=40000- and append the
        // remaining 60,000 bytes.
        Files.write(new File(SharksApplication.getContext().getFilesDir(), BLUE + ".part").toPath(), part);
        Billing.setPaidForTest(BLUE, true);
        startMainScreen();
        // Paid before the start, the product becomes DOWNLOADING once the in-app info arrives, and
        // its download starts without a tap.
        await(() -> blue().getState() == Store.ProductState.INSTALLED);

        byte[] installed = Files.readAllBytes(new File(SharksApplication.getContext().getFilesDir(), BLUE).toPath());
        // The expected bytes keep the 40,000 zeros and take the rest from the served content; a
        // server ignoring the range would overwrite the zeros.
        byte[] expected = Arrays.copyOf(part, served.length);
        System.arraycopy(served, part.length, expected, part.length, served.length - part.length);
        assertArrayEquals(expected, installed);
    }

    @Test
    public void installedContentVersionsGiveTheUpdateStates() throws Exception {
        mServer = TestSupport.startServer(mFolder.getRoot(), 1000);
        Billing.setPaidForTest(BLUE, true);
        // 0.9 is below the version the app needs, so getState gives UPDATE_REQUIRED and
        // isProductAvailable is false.
        new SecureStorage().putString(BLUE, "0.9");
        View cell = startMainScreen();
        await(() -> shown(cell, R.id.inappUpdateBlock) && !text(cell, R.id.inappUpdateVersion).isEmpty());
        assertEquals(Store.ProductState.UPDATE_REQUIRED, blue().getState());
        assertEquals("New version: 1.0", text(cell, R.id.inappUpdateVersion));
        assertFalse(shown(cell, R.id.inappUpdateWarning));
        assertFalse(Store.getInstance().isProductAvailable(BLUE));

        cell.findViewById(R.id.inappUpdateButton).performClick();
        await(() -> blue().getState() == Store.ProductState.INSTALLED);
        assertTrue(Store.getInstance().isProductAvailable(BLUE));

        mServer.publish(BLUE, "1.1", "$1.99", 1000);
        // 2.0 is newer than the needed version but of another major version, so isUsable fails and
        // the state is INCOMPATIBLE.
        new SecureStorage().putString(BLUE, "2.0");
        Store.getInstance().initialize();
        await(() -> shown(cell, R.id.inappUpdateWarning));
        assertEquals(Store.ProductState.INCOMPATIBLE, blue().getState());
        assertFalse(Store.getInstance().isProductAvailable(BLUE));

        new SecureStorage().putString(BLUE, "1.0");
        Store.getInstance().initialize();
        // Back on 1.0 with the server at 1.1, updateAvailable holds while the content stays
        // usable.
        await(() -> blue().getState() == Store.ProductState.UPDATE_AVAILABLE);
        assertTrue(Store.getInstance().isProductAvailable(BLUE));
    }

    @Test
    public void secureStorageKeepsStringsEncrypted() throws IOException {
        mServer = TestSupport.startServer(mFolder.getRoot(), 1000);
        // Started so that tearDown has a controller and a server to stop.
        startMainScreen();
        new SecureStorage().putString("key", "1.0");
        String stored = android.preference.PreferenceManager.getDefaultSharedPreferences(
                SharksApplication.getContext()).getString("key", "");
        // The raw value in the default preferences under the same key must not show the plain
        // text.
        assertNotEquals("", stored);
        assertFalse(stored.contains("1.0"));
        assertEquals("1.0", new SecureStorage().getString("key"));
        // A value too long for one RSA block is not written, and the one before stays.
        new SecureStorage().putString("key", "1.0".repeat(100));
        assertEquals("1.0", new SecureStorage().getString("key"));
    }
}
