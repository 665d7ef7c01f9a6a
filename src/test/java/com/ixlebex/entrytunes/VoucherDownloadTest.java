/*
 * Drives voucher redemption and song downloads through a signed-in MainActivity. A voucher arrives
 * either by scan(), which hands a code straight to the QR reader's listener, or by redeem(), which
 * records it with the server alone so its songs are listed in My Cloud Collection without being
 * downloaded. Download tests replace the AsyncTask executor with a PausedExecutorService so
 * background steps run only when the test calls runAll. Outcomes are read from the latest toast or
 * dialog, the notification count, DownloadHelper's shared instance and the files in the Song
 * folder under the files folder. Helpers wait for views, dialogs and files through waitUntil
 * before reading them.
 */
package com.ixlebex.entrytunes;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.utilities.download.DownloadHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vouchers (scanned), My Cloud Collection and its downloads into My Collection, and leaving the app. */
public class VoucherDownloadTest extends AppTest {

    @Test
    public void scanningAVoucherStoresAndDownloadsItsSongs() throws Exception {
        MainActivity main = signIn();
        PlayerTest.deviceMusic();
        scan(main, "ETV-LANGIT-001");
        // Redeeming by scan is expected to download both songs on its own: two files in Song, the
        // scanner container hidden, the finish toast, and My Collection listing Pagi di Kota then
        // Hujan Sore.
        waitForDownloads(main, 2);
        assertEquals(View.GONE, main.findViewById(R.id.container_body).getVisibility());
        assertEquals("All download finished", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Pagi di Kota", "Hujan Sore"), titles(collection(main)));
    }

    @Test
    public void aVoucherRedeemedWhileTheScreenIsRecreatedStillDownloadsItsSongs() throws Exception {
        MainActivity main = signIn();
        PlayerTest.deviceMusic();
        scan(main, "ETV-LANGIT-001");
        // The activity is recreated right after the code is read; the downloads must still
        // complete, and waitForDownloads reads the files folder through the old instance.
        main.recreate();
        waitForDownloads(main, 2);
        assertEquals("All download finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannerAlertsWithoutCameraOrConnectionAndOnARefusedCode() throws Exception {
        MainActivity main = signIn();
        // This tap comes before any scan() call because scan() turns the camera feature on;
        // without a camera, the alert shows and the body container stays visible.
        main.findViewById(R.id.scan_button).performClick();
        alert("Error", "Camera not found");
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_body).getVisibility());
        main.onBackPressed();

        // An unknown code is refused with the server's message as the alert text, and the scanner
        // container is hidden.
        scan(main, "ETV-NOPE-000");
        alert("Can not redeem code", "Unknown voucher code");
        assertEquals(View.GONE, main.findViewById(R.id.container_body).getVisibility());

        // With no active network, even a valid code is refused with a connection alert.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        scan(main, "ETV-LANGIT-001");
        alert("Can not redeem code", "No internet connection");
        assertEquals(View.GONE, main.findViewById(R.id.container_body).getVisibility());
    }

    @Test
    public void cloudCollectionDownloadsASongWithProgressAndCancel() throws Exception {
        MainActivity main = signIn();
        // The voucher is redeemed on the server only, so its songs appear in the cloud list while
        // none is downloaded yet.
        redeem(main, "ETV-LANGIT-001");
        ListView songs = cloud(main);
        assertEquals("My Cloud Collection", text(main.findViewById(R.id.title_tv)));
        assertEquals(Arrays.asList("Pagi di Kota", "Hujan Sore"), titles(songs));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // From here on, AsyncTasks queue on this executor and run only when the test calls runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        download(songs, 0, background);
        // While the first transfer is pending, the download panel is shown with the song name and
        // one notification is posted.
        assertTrue(main.isShow());
        assertEquals("Pagi di Kota", text(main.findViewById(R.id.downloading_song_name_tv)));
        assertEquals(1, shadowOf(notifications).size());
        // A second download while one is pending is refused with an alert.
        row(songs, 1).findViewById(R.id.download_button).performClick();
        alert("Can not download song", "Other download is still running");
        main.findViewById(R.id.cancel_download).performClick();
        // Running the queued task after the cancel tap, then idling, is expected to end with the
        // cancel toast, the panel hidden and the notification removed.
        background.runAll();
        idle();
        assertEquals("Download cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isShow());
        assertEquals(0, shadowOf(notifications).size());

        // The second attempt runs to the end, and runAll executes the transfer on the test thread.
        // The loop then handles main-thread tasks one at a time until the first progress update
        // lands or the panel closes. That lets the panel and notification be checked before the
        // finish is handled.
        download(songs, 0, background);
        background.runAll();
        while (main.donutProgress.getProgress() == 0 && main.isShow())
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(main.isShow());
        assertEquals(1, shadowOf(notifications).size());
        idle();
        assertEquals("All download finished", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isShow());
        assertEquals(0, shadowOf(notifications).size());
        // Exactly one file was written and that row's download button is hidden; after going back,
        // My Collection lists only the downloaded song.
        assertEquals(1, new File(main.getFilesDir(), "Song").listFiles().length);
        assertEquals(View.GONE, row(songs, 0).findViewById(R.id.download_button).getVisibility());
        main.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Pagi di Kota"), titles((ListView) main.findViewById(R.id.list_main_collection)));
    }

    @Test
    public void cancelStopsTheTransferThatIsRunning() throws Exception {
        MainActivity main = signIn();
        redeem(main, "ETV-LANGIT-001");
        ListView songs = cloud(main);
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        download(songs, 0, background);
        // The transfer waits at its first progress line until the user has tapped cancel.
        CountDownLatch running = new CountDownLatch(1), tapped = new CountDownLatch(1);
        // ShadowLog.stream receives each logged line. It is swapped for a stream whose println
        // blocks on the first line containing the %Percentage% tag until tapped is released; the
        // getCount check lets later lines pass, and all other lines are ignored.
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("%Percentage%") && running.getCount() == 1) {
                    running.countDown();
                    try {
                        tapped.await();
                    } catch (InterruptedException cancelInterrupts) {
                        // cancel(true) interrupts the worker
                    }
                }
            }
        };
        try {
            // runAll runs on a separate thread because the test thread must stay free to tap
            // cancel; run here, the worker would block on tapped and nothing could release it.
            Thread transfer = new Thread(background::runAll);
            transfer.start();
            // Each wait is bounded at 15 seconds, so a stuck transfer fails the test instead of
            // hanging it.
            assertTrue(running.await(15, TimeUnit.SECONDS));
            main.findViewById(R.id.cancel_download).performClick();
            // The worker is released only after cancel has been tapped, so the cancel is already
            // in place before it asks for a second chunk.
            tapped.countDown();
            transfer.join(15000);
        } finally {
            // The original stream is restored even when an assertion fails, so later tests log
            // normally.
            ShadowLog.stream = log;
        }
        idle();
        assertEquals("Download cancelled", ShadowToast.getTextOfLatestToast());
        // Nothing past the first chunk was fetched, and the partial file is gone.
        assertEquals(1, ShadowLog.getLogsForTag("%Percentage%").size());
        assertEquals(0, new File(main.getFilesDir(), "Song").listFiles().length);
    }

    @Test
    public void backTwiceExitsExceptWhileADownloadRuns() throws Exception {
        MainActivity main = signIn();
        redeem(main, "ETV-LANGIT-001");
        ListView songs = cloud(main);
        // This executor is never run, so the download stays in progress for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        row(songs, 0).findViewById(R.id.download_button).performClick();
        // After two presses the latest toast is the exit prompt. The press that would exit is
        // refused with an alert because DownloadHelper still reports a running download.
        main.onBackPressed();
        main.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadHelper.instance().isDownloading());
        main.onBackPressed();
        alert("Can not exit now", "Download is still running");
    }

    /** Gives the device a camera, opens the scanner and hands its reader the text it decoded. */
    static void scan(MainActivity main, String code) throws Exception {
        // The camera feature is turned on first; without it, the scan button shows the Camera not
        // found alert instead of the reader.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main.findViewById(R.id.scan_button).performClick();
        // Waits until the container holds exactly one child, which is taken as the reader view.
        waitUntil("the reader", () -> main.findViewById(R.id.qr_code_container) != null
                && ((ViewGroup) main.findViewById(R.id.qr_code_container)).getChildCount() == 1);
        View reader = ((ViewGroup) main.findViewById(R.id.qr_code_container)).getChildAt(0);
        // Reads the reader's listener field by reflection and calls onQRCodeRead with the code and
        // an empty point array, so no camera frame is decoded.
        Field listener = QRCodeReaderView.class.getDeclaredField("mOnQRCodeReadListener");
        listener.setAccessible(true);
        ((QRCodeReaderView.OnQRCodeReadListener) listener.get(reader)).onQRCodeRead(code, new PointF[0]);
    }

    /**
     * Done once DownloadHelper reports no download and exactly the given number of files is in the
     * Song folder; listFiles gives null while the folder does not exist, and the wait then
     * continues.
     */
    static void waitForDownloads(MainActivity main, int files) throws Exception {
        File songs = new File(main.getFilesDir(), "Song");
        waitUntil("downloads", () -> !DownloadHelper.instance().isDownloading()
                && songs.listFiles() != null && songs.listFiles().length == files);
    }

    /** Tab 2, switched to My Cloud Collection through its menu, once the server's songs are listed. */
    static ListView cloud(MainActivity main) throws Exception {
        PlayerTest.deviceMusic();
        collection(main);
        main.findViewById(R.id.collection_menu).performClick();
        main.findViewById(R.id.my_cloud_collection_ll).performClick();
        // Advances the main looper's clock by 100 ms so posted work that is due within that time
        // runs before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Returns only once the cloud list exists and its adapter has at least one row.
        waitUntil("cloud songs", () -> main.findViewById(R.id.list_main_cloud_collection) != null
                && ((ListView) main.findViewById(R.id.list_main_cloud_collection)).getAdapter().getCount() > 0);
        return (ListView) main.findViewById(R.id.list_main_cloud_collection);
    }

    static ListView collection(MainActivity main) {
        // Index 2 is the third page of the pager, counting from 0.
        main.viewPager.setCurrentItem(2);
        idle();
        return (ListView) main.findViewById(R.id.list_main_collection);
    }

    static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter with no view to reuse, so it reflects the
        // adapter's current data and works for rows that are not laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Collects each row's song title in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(text(row(list, i).findViewById(R.id.song_title_tv)));
        return titles;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void alert(String title, String message) throws Exception {
        // Only the latest dialog is checked, and only while it is showing and its title_tv and
        // content_tv texts equal the expected ones; a dialog without title_tv keeps the wait
        // going.
        waitUntil("alert " + title + ": " + message, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_tv) != null
                    && title.equals(text(dialog.findViewById(R.id.title_tv))) && message.equals(text(dialog.findViewById(R.id.content_tv)));
        });
    }

    /** The voucher redeemed on the server only (as from another device). */
    private static void redeem(MainActivity main, String code) throws Exception {
        // The API key and user id are the ones UserModel has stored for the signed-in user.
        UserModel user = new UserModel();
        post("voucher/redeem_voucher", user.getApiKey(main), "user_id", user.getApiUserId(main), "voucher_code", code);
    }

    /** Taps a row's download button and lets the chain reach the download task's start. */
    private static void download(ListView songs, int position, PausedExecutorService background) {
        // The first runAll and idle start the chain. The download task itself is left queued in
        // the paused executor until the caller runs it.
        row(songs, position).findViewById(R.id.download_button).performClick();
        background.runAll();
        idle();
    }
}
