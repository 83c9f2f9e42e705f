/*
 * Robolectric tests drive the ZImage activity against a local HTTP server that answers a single
 * path with the image bytes and 404 for every other path, recording each path it is asked for.
 * start launches the activity with a photo-350 URL under that server, so the recorded paths show
 * which size the activity derives for the preview (1080) and the download (1920). DownloadManager
 * is Robolectric's shadow, and complete finishes the newest request by setting its status and
 * sending the completion broadcast. Glide loads off the main thread, so await keeps draining the
 * main looper until a condition holds. After each test the saved copy is deleted and Glide torn
 * down, so neither disk files nor image caches carry over to the next test.
 */
package com.sky.Gotwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ZImageTest {
    /**
     * Image bytes that the server returns and that the disk-copy tests write as the saved file.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    /**
     * Fixed external-storage path; tests compare against it instead of asking the activity where
     * it saves.
     */
    static final File FOLDER = new File("/storage/emulated/0/Instawall");
    static final File COPY = new File(FOLDER, "photo-1920.png");
    HttpServer server;
    String base;
    /**
     * Filled on the server's thread in arrival order and read by the tests after await.
     */
    final List<String> served = new ArrayList<>();
    /**
     * When false, every path gets 404, so the preview load fails.
     */
    boolean online = true;

    @Before
    public void serve() throws Exception {
        FOLDER.getParentFile().mkdirs();
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            boolean found = online && exchange.getRequestURI().getPath().equals("/3501/photo-1080.png");
            // A length of -1 tells HttpServer that no body follows the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            if (found) exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void cleanUp() {
        server.stop(0);
        COPY.delete();
        Glide.tearDown();
    }

    ZImage start(String author) {
        // Only the 350 URL is passed in, so every 1080 or 1920 request proves the activity rewrote
        // the size in the path.
        Intent intent = new Intent().putExtra("imgurl", base + "3501/photo-350.png");
        if (author != null) intent.putExtra("Author", author);
        // setup runs create, start and resume, so permission requests and ad loads made at startup
        // have already happened on return.
        return Robolectric.buildActivity(ZImage.class, intent).setup().get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, before the final assertion fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    static ShadowDownloadManager.ShadowRequest lastRequest(ZImage activity) {
        ShadowDownloadManager downloads = shadowOf(activity.mgr);
        // The activity's list holds enqueued download ids, and its last element is the most recent
        // request.
        return shadowOf(downloads.getRequest(activity.list.get(activity.list.size() - 1)));
    }

    static void complete(ZImage activity, int status) {
        // The status is set before the broadcast so it is already in place when the broadcast is
        // handled.
        lastRequest(activity).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent chosen(ZImage activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/jpg", attach.getType());
        return attach;
    }

    @Test
    public void previewLoadsThe1080ImageAndCreditsTheAuthor() throws Exception {
        ZImage activity = start("Ann");
        assertEquals("PHOTO BY - Ann", activity.authorname.getText().toString());
        await(() -> activity.progressBar.getVisibility() == View.INVISIBLE);
        assertNotNull(activity.imageView.getDrawable());
        // Exactly one request, so the activity never fetched the 350 URL it was given.
        assertEquals(List.of("/3501/photo-1080.png"), served);
    }

    @Test
    public void failedLoadWithoutAuthorToastsRetry() throws Exception {
        online = false;
        ZImage activity = start(null);
        await(() -> "Retry".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        // Without an Author extra the label stays empty rather than reading "PHOTO BY - ".
        assertEquals("", activity.authorname.getText().toString());
    }

    @Test
    public void authorImageOpensThePhotoSite() {
        ZImage activity = start("Ann");
        activity.pexel.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.pexels.com/"), intent.getData());
    }

    @Test
    public void downloadEnqueuesThe1920Image() {
        ZImage activity = start("Ann");
        activity.button.performClick();
        assertEquals(Uri.parse(base + "3501/photo-1920.png"), lastRequest(activity).getUri());
        assertEquals(Uri.fromFile(COPY), lastRequest(activity).getDestination());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals("Starting Download...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCopyOnDiskIsShownAndSetAtOnceWithoutDownloading() throws Exception {
        Files.write(COPY.toPath(), PNG);
        // Going offline proves the preview comes from the file on disk and not from the server.
        online = false;
        ZImage activity = start("Ann");
        await(() -> activity.imageView.getDrawable() != null);
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        activity.button.performClick();
        assertEquals("Wallpaper Already Downloaded", ShadowToast.getTextOfLatestToast());
        activity.setwallpaper.performClick();
        assertEquals(Uri.fromFile(COPY), chosen(activity).getData());
        // The list is still empty, so neither button enqueued a download.
        assertTrue(activity.list.isEmpty());
    }

    @Test
    public void everyThirdDownloadTapAcrossLaunchesShowsTheInterstitial() {
        ZImage first = start(null);
        int[] opened = {0};
        first.button.performClick();
        first.button.performClick();
        // The tap count is kept in shared preferences under "tag", so it survives into the next
        // activity instance.
        assertEquals(2, first.mPrefs.getInt("tag", 0));
        ZImage second = start(null);
        // The stub's show calls onAdOpened synchronously, so the count is already updated when
        // performClick returns.
        second.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                opened[0]++;
            }
        });
        second.button.performClick();
        assertEquals(1, opened[0]);
        // The third tap shows the ad and resets the stored count to 0.
        assertEquals(0, second.mPrefs.getInt("tag", -1));
    }

    @Test
    public void setWallpaperDownloadsFirstThenOpensTheChooser() {
        ZImage activity = start(null);
        activity.setwallpaper.performClick();
        complete(activity, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(Uri.fromFile(COPY), chosen(activity).getData());
    }

    @Test
    public void onlyASuccessfulDownloadCompletesAndShowsTheSavedFile() throws Exception {
        online = false;
        ZImage activity = start(null);
        await(() -> "Retry".equals(ShadowToast.getTextOfLatestToast()));
        activity.button.performClick();
        // A failed download must still hide the progress bar.
        complete(activity, DownloadManager.STATUS_FAILED);
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        activity.button.performClick();
        // The shadow download manager writes no file, so the test writes the copy before reporting
        // success.
        Files.write(COPY.toPath(), PNG);
        complete(activity, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        assertEquals("Wallaper download completed!!! \n check in Instawall folder", ShadowToast.getTextOfLatestToast());
        assertEquals(ImageView.ScaleType.FIT_XY, activity.imageView.getScaleType());
        await(() -> activity.imageView.getDrawable() != null);
        // Unlike setwallpaper, finishing a plain download must not open the chooser.
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void grantedStoragePermissionMakesTheFolder() {
        ZImage activity = start(null);
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[0]);
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, permissions[1]);
        // The folder is removed so that only the granted result can recreate it; the denied result
        // must leave it absent.
        FOLDER.delete();
        activity.onRequestPermissionsResult(123, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(FOLDER.exists());
        activity.onRequestPermissionsResult(123, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(FOLDER.isDirectory());
    }

    @Test
    public void theNextInterstitialLoadsOnceOneIsClosed() {
        ZImage activity = start(null);
        assertTrue(activity.mInterstitialAd.isLoaded());
        activity.mInterstitialAd.show();
        // The stub fires onAdClosed inside show, so being loaded again proves the activity's close
        // handling loads the next ad.
        assertTrue(activity.mInterstitialAd.isLoaded());
    }
}
