package com.sybevia.sharks3d;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.Billing;

/**
 * The in-app store behind the selection cells. Each product's price, content size and newest
 * content version (the in-app info) come from the content server, whether it is bought from the
 * billing service, and which content version is installed from SecureStorage. Listeners are told
 * on the main thread.
 */
final class Store {
    interface StoreListener {
        void onProductStateChanged(Product product);
        void onDownloadProgressChanged(Product product);
    }

    enum ProductState {
        NO_INTERNET, NOT_PURCHASED, DOWNLOADING, UPDATE_AVAILABLE, UPDATE_REQUIRED, INCOMPATIBLE, INSTALLED
    }

    static final class DownloadState {
        /** 1 while the download runs, else paused. */
        int state;
        /** 0 to 100. */
        int progress;
        int downloaded;
        int length;
    }

    static final class Product {
        private final String mID;
        /** The content version that this build of the app needs. */
        private final String mVersion;
        private final String mName;
        private final DownloadState mDownloadState = new DownloadState();
        private ProductState mState = ProductState.NO_INTERNET;
        private String mPrice = "";
        private int mSize;
        /** The server's newest content version; null until the in-app info is had. */
        private String mServerVersion;
        private String mInstalledVersion = "";
        /** Set when the user asks for the server's content over installed content. */
        private boolean mUpdateWanted;
        private boolean mDownloadRunning;

        Product(String id, String version, String name) {
            mID = id;
            mVersion = version;
            mName = name;
        }

        String getID() { return mID; }
        String getPrice() { return mPrice; }
        int getSize() { return mSize; }
        String getUpdateVersion() { return mServerVersion; }
        DownloadState getDownloadState() { return mDownloadState; }
        ProductState getState() { return mState; }

        boolean updateAvailable() {
            return mServerVersion != null && !mInstalledVersion.isEmpty()
                    && compareVersions(mServerVersion, mInstalledVersion) > 0;
        }

        /** Installed content of this app's major version and not older than the one it needs. */
        boolean isUsable() {
            return !mInstalledVersion.isEmpty() && compareVersions(mInstalledVersion, mVersion) >= 0
                    && major(mInstalledVersion) == major(mVersion);
        }
    }

    private static Store sInstance;

    private final Map<String, Product> mProducts = new LinkedHashMap<>();
    private final List<StoreListener> mListeners = new ArrayList<>();
    private SecureStorage mSecureStorage;
    private boolean mRequestRunning;

    static synchronized Store getInstance() {
        if (sInstance == null)
            sInstance = new Store();
        return sInstance;
    }

    private static int[] parseVersion(String version) {
        String[] parts = version.split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; ++i)
            result[i] = Integer.parseInt(parts[i].trim());
        return result;
    }

    private static int major(String version) {
        return parseVersion(version)[0];
    }

    private static int compareVersions(String a, String b) {
        int[] x = parseVersion(a);
        int[] y = parseVersion(b);
        for (int i = 0; i < Math.max(x.length, y.length); ++i) {
            int diff = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    private static HttpURLConnection open(String path) throws IOException {
        String server = SharksApplication.getContext().getString(R.string.store_server_url);
        HttpURLConnection connection = (HttpURLConnection)new URL(server + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }

    synchronized void addProduct(String id, String version, String name) {
        mProducts.put(id, new Product(id, version, name));
    }

    synchronized Product getProduct(String id) {
        return mProducts.get(id);
    }

    synchronized boolean isProductAvailable(String id) {
        if (id.isEmpty())
            return true;
        Product product = mProducts.get(id);
        return product != null && Billing.isPurchased(id) && product.isUsable();
    }

    void addListener(StoreListener listener) {
        mListeners.add(listener);
    }

    void removeListener(StoreListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Reads the installed content versions and asks the content server for the in-app info.
     */
    void initialize() {
        SecureStorage storage = new SecureStorage();
        synchronized (this) {
            mSecureStorage = storage;
            for (Product product : mProducts.values())
                product.mInstalledVersion = storage.getString(product.mID);
        }
        updateStates(null);
        retryGetInAppInfo();
    }

    /**
     * Asks the content server for the in-app info in the background, one request at a time.
     * Listeners hear only of the states that change, so a failed retry tells nobody.
     */
    synchronized void retryGetInAppInfo() {
        if (mRequestRunning)
            return;
        mRequestRunning = true;
        new Thread(new Runnable() {
            @Override public void run() {
                getInAppInfo();
            }
        }, "StoreInAppInfo").start();
    }

    private void getInAppInfo() {
        Map<String, String[]> info = new HashMap<>();
        try {
            HttpURLConnection connection = open("inapp");
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // A line a product: id, version, price and size, separated by tabs.
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] fields = line.split("\t");
                    if (fields.length == 4)
                        info.put(fields[0], fields);
                }
            }
        }
        catch (IOException e) {
            info = null;
        }
        synchronized (this) {
            mRequestRunning = false;
            if (info != null) {
                for (Product product : mProducts.values()) {
                    String[] fields = info.get(product.mID);
                    if (fields != null) {
                        product.mServerVersion = fields[1];
                        product.mPrice = fields[2];
                        product.mSize = Integer.parseInt(fields[3]);
                    }
                }
            }
        }
        updateStates(null);
    }

    private ProductState getState(Product product) {
        boolean bought = Billing.isPurchased(product.mID);
        if (bought && !product.mInstalledVersion.isEmpty() && !product.mUpdateWanted) {
            if (compareVersions(product.mInstalledVersion, product.mVersion) < 0)
                return ProductState.UPDATE_REQUIRED;
            if (!product.isUsable())
                return ProductState.INCOMPATIBLE;
            return product.updateAvailable() ? ProductState.UPDATE_AVAILABLE : ProductState.INSTALLED;
        }
        if (product.mServerVersion == null)
            return ProductState.NO_INTERNET;
        return bought ? ProductState.DOWNLOADING : ProductState.NOT_PURCHASED;
    }

    /**
     * Works out each product's state, starts the download of each product that has just become
     * DOWNLOADING, and tells the listeners of each changed product and of the given one.
     */
    private void updateStates(Product alsoNotify) {
        List<Product> changed = new ArrayList<>();
        synchronized (this) {
            for (Product product : mProducts.values()) {
                ProductState state = getState(product);
                if (state == product.mState)
                    continue;
                if (state == ProductState.DOWNLOADING)
                    startDownload(product);
                product.mState = state;
                changed.add(product);
            }
        }
        if (alsoNotify != null && !changed.contains(alsoNotify))
            changed.add(alsoNotify);
        for (Product product : changed)
            notifyListeners(product, true);
    }

    private void notifyListeners(final Product product, final boolean stateChanged) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                for (StoreListener listener : new ArrayList<>(mListeners)) {
                    if (stateChanged)
                        listener.onProductStateChanged(product);
                    else
                        listener.onDownloadProgressChanged(product);
                }
            }
        });
    }

    /**
     * Starts the billing service's purchase flow over the current activity. A paid purchase makes
     * the product DOWNLOADING; an unpaid one leaves it as it was, and the listeners hear of it.
     */
    void buyProduct(String id) {
        final Product product = getProduct(id);
        if (product == null)
            return;
        Billing.purchase(SharksApplication.getCurrentActivity(), id, product.mName,
                new Billing.PurchaseListener() {
                    @Override public void onPurchaseFinished(String productID, boolean paid) {
                        updateStates(product);
                    }
                });
    }

    void stopDownload(String id) {
        Product product = getProduct(id);
        if (product == null)
            return;
        synchronized (this) {
            product.mDownloadState.state = 0;
        }
        notifyListeners(product, true);
    }

    /**
     * Goes on with a paused download or, over installed content, downloads the server's content.
     */
    void resumeDownload(String id) {
        Product product = getProduct(id);
        if (product == null)
            return;
        synchronized (this) {
            product.mUpdateWanted = true;
            if (product.mState == ProductState.DOWNLOADING)
                startDownload(product);
        }
        updateStates(product);
    }

    private synchronized void startDownload(final Product product) {
        product.mDownloadState.state = 1;
        if (product.mDownloadRunning)
            return;
        product.mDownloadRunning = true;
        new Thread(new Runnable() {
            @Override public void run() {
                download(product);
            }
        }, "StoreDownload").start();
    }

    /**
     * Fetches the product's content into the app's files, resuming from the bytes already there,
     * and installs it when complete. A failure pauses the download.
     */
    private void download(Product product) {
        DownloadState downloadState = product.mDownloadState;
        File dir = SharksApplication.getContext().getFilesDir();
        File part = new File(dir, product.mID + ".part");
        String version;
        synchronized (this) {
            version = product.mServerVersion;
        }
        boolean complete = false;
        try {
            int offset = (int)part.length();
            HttpURLConnection connection = open("content/" + product.mID);
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
            // A server that ignores the range sends the whole content.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                offset = 0;
            synchronized (this) {
                downloadState.downloaded = offset;
                downloadState.length = offset + connection.getContentLength();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part, offset > 0)) {
                byte[] buffer = new byte[64 * 1024];
                while (true) {
                    synchronized (this) {
                        if (downloadState.state != 1) {
                            product.mDownloadRunning = false;
                            return;
                        }
                    }
                    int count = in.read(buffer);
                    if (count < 0)
                        break;
                    out.write(buffer, 0, count);
                    synchronized (this) {
                        downloadState.downloaded += count;
                        downloadState.progress = (int)(100L * downloadState.downloaded / Math.max(1, downloadState.length));
                    }
                    notifyListeners(product, false);
                }
            }
            File content = new File(dir, product.mID);
            complete = version != null && (!content.exists() || content.delete()) && part.renameTo(content);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            product.mDownloadRunning = false;
            downloadState.state = 0;
            if (complete) {
                mSecureStorage.putString(product.mID, version);
                product.mInstalledVersion = version;
                product.mUpdateWanted = false;
            }
        }
        updateStates(product);
    }
}
