/*
 * Robolectric tests drive RecitationDownloadService against a local HTTP server that
 * RecitationServer starts on a temporary folder, and the "recitationServerUrl" preference points
 * at its port. A test places ayah files under that folder and starts the service with an intent.
 * It then waits for the download task with awaitDownload and checks the files written to the paths
 * from RecitationServiceTest.ayahPath, the toasts, the notification and that the service stopped
 * itself. The store, ayahPath and assertToast helpers are shared with RecitationServiceTest.
 */
package com.zaldanex.quran.recitation;

import static com.zaldanex.quran.recitation.RecitationServiceTest.assertToast;
import static com.zaldanex.quran.recitation.RecitationServiceTest.ayahPath;
import static com.zaldanex.quran.recitation.RecitationServiceTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hosni.Lamyaquan2017.R;
import com.sun.net.httpserver.HttpServer;
import com.zaldanex.quran.PreferencesWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.RecitationServer;

@RunWith(RobolectricTestRunner.class)
public class RecitationDownloadServiceTest {

	/**
	 * Root of the served files, a fresh folder for each test, so nothing served leaks from one
	 * test to the next.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final PreferencesWrapper pref = new PreferencesWrapper(context);
	private HttpServer server;
	private ServiceController<RecitationDownloadService> controller;
	private RecitationDownloadService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = RecitationServer.start(served.getRoot(), 0);
		// The base URL ends in /quran/, so the service's requests resolve under served/quran,
		// where serve puts the files.
		pref.setStringPref("recitationServerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/quran/");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Puts the ayahs on the stand-in, in the folder of reciter 1 */
	private void serve(int surah, int... ayahs) throws IOException {
		for (int ayah : ayahs) {
			// Three-digit surah, then three-digit ayah: surah 108, ayah 2 gives 108002.mp3.
			String name = String.format(Locale.ENGLISH, "%03d%03d.mp3", surah, ayah);
			File file = new File(served.getRoot(), "quran/Abdul_Basit_Mujawwad_128kbps/" + name);
			file.getParentFile().mkdirs();
			// Each body names its own file, so assertServed can tell when an ayah was saved under
			// the wrong name.
			Files.writeString(file.toPath(), "served " + name);
		}
	}

	/**
	 * Checks that every ayah from first to last, both included, holds on storage exactly the body
	 * served under that same name.
	 */
	private static void assertServed(int surah, int first, int last) throws IOException {
		for (int ayah = first; ayah <= last; ayah++) {
			String name = String.format(Locale.ENGLISH, "%03d%03d.mp3", surah, ayah);
			assertEquals("served " + name, Files.readString(new File(ayahPath(surah, ayah)).toPath()));
		}
	}

	private void start(Intent intent) {
		// Flags 0 and start id 1; the controller is kept so that later commands reach this same
		// instance.
		controller = Robolectric.buildService(RecitationDownloadService.class, intent).create().startCommand(0, 1);
		service = controller.get();
	}

	private void startSingle(int surah) {
		start(new Intent(RecitationDownloadService.ACTION_DOWNLOAD_SINGLE).putExtra("recitationSurahFolder", surah));
	}

	/** Waits for the download thread, then runs its end on the main looper */
	private void awaitDownload() throws InterruptedException {
		// At most 3000 rounds of 20 ms, about a minute. Idling the main looper each round runs the
		// task's end, which is posted there and is what sets the status to FINISHED.
		for (int i = 0; i < 3000 && service.asyncDownloadFile.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails rather than hangs when the task has not finished in time.
		assertEquals(AsyncTask.Status.FINISHED, service.asyncDownloadFile.getStatus());
	}

	/**
	 * Checks the latest toast, that the notification under the service's id is gone, and that the
	 * service called stopSelf.
	 */
	private void assertEnded(int icon, int message) {
		assertToast(ShadowToast.getLatestToast(), icon, message);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(service.NOTIFICATION_ID));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void singleDownloadFetchesTheSurahToFreshStorage() throws Exception {
		serve(108, 1, 2, 3);
		serve(1, 1); // the bismillah
		startSingle(108);
		awaitDownload();
		assertServed(108, 1, 3);
		// Two folders up from an ayah file: for .../separate/1/108/108001.mp3 this gives
		// .../separate/1/bismillah.mp3.
		File bismillah = new File(new File(ayahPath(108, 1)).getParentFile().getParentFile(), "bismillah.mp3");
		assertEquals("served 001001.mp3", Files.readString(bismillah.toPath()));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Downloading الكوثر", notification.tickerText.toString());
		// The custom content view is inflated into a throwaway frame to read the percentage it
		// shows.
		TextView percentage = notification.contentView.apply(context, new FrameLayout(context))
				.findViewById(R.id.notification_percentage);
		assertEquals("100 %", percentage.getText().toString());
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// The first toast shown is the start notice, while assertEnded checks the last one.
		assertToast(toasts.get(0), R.drawable.toast_download, R.string.recitationDownloadStarted);
		assertEnded(R.drawable.toast_success, R.string.recitationDownloadCompleted);
	}

	@Test
	public void fullDownloadCompletesOnlyTheIncompleteSurahsSkippingStoredAyahs() throws Exception {
		for (int surah = 1; surah <= 114; surah++) {
			for (int ayah = 1; ayah <= RecitationAyahCount.getAyahCount(surah); ayah++) {
				// Stores empty files for every ayah of surahs 1 to 114 except all of surah 95 and
				// ayah 6 of surah 114.
				if (surah != 95 && !(surah == 114 && ayah == 6)) {
					store(surah, ayah);
				}
			}
		}
		// Only the missing ayahs are served. A request for any other would get a 404, which the
		// failure test shows ends in an error toast rather than success.
		serve(95, 1, 2, 3, 4, 5, 6, 7, 8);
		serve(114, 6);
		start(new Intent(RecitationDownloadService.ACTION_DOWNLOAD_FULL));
		awaitDownload();
		assertServed(95, 1, 8);
		assertServed(114, 6, 6);
		// No folder may be created for a surah 0.
		assertFalse(new File(ayahPath(0, 1)).getParentFile().exists());
		assertEnded(R.drawable.toast_success, R.string.recitationDownloadCompleted);
	}

	@Test
	public void stopCancelsTheRunningDownload() throws Exception {
		start(new Intent(RecitationDownloadService.ACTION_STOP_DOWNLOAD)); // with no download
		controller.destroy();
		// Even with nothing to cancel, the stop still ends the service.
		assertTrue(shadowOf(service).isStoppedBySelf());
		serve(108, 1, 2, 3);
		startSingle(108);
		// The stop goes to the same instance, with start id 2, while its download is under way.
		// awaitDownload is still needed because the task's end runs on the main looper.
		controller.withIntent(new Intent(RecitationDownloadService.ACTION_STOP_DOWNLOAD)).startCommand(0, 2);
		awaitDownload();
		assertEnded(R.drawable.toast_warning, R.string.recitationDownloadCancelled);
	}

	@Test
	public void notificationOpensTheConfirmDialogThatStopsTheDownload() throws Exception {
		// The no-op executor never runs the task, so nothing is fetched before the stop reaches
		// it.
		ShadowPausedAsyncTask.overrideExecutor(download -> { }); // still queued while the dialog opens
		startSingle(108);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification's pending intent is what opens the confirm dialog.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		RecitationConfirmDialog dialog = Robolectric.buildActivity(RecitationConfirmDialog.class, intent).setup().get();
		dialog.findViewById(R.id.recitation_stop_yes).performClick();
		assertTrue(dialog.isFinishing());
		// Robolectric only records the service intent that the dialog's Yes button starts, so it
		// is handed here to the running instance for the stop to reach the same download.
		controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
		awaitDownload();
		assertEnded(R.drawable.toast_warning, R.string.recitationDownloadCancelled);
	}

	@Test
	public void failuresShowTheirErrorAndDownloadNothing() throws Exception {
		// Nothing is served yet, so the first ayah gets a 404.
		startSingle(108);
		awaitDownload();
		assertToast(ShadowToast.getLatestToast(), R.drawable.toast_error, R.string.recitationDownloadFileNotFound);

		// A malformed URL never reaches the server.
		pref.setStringPref("recitationServerUrl", "not a url");
		startSingle(108);
		awaitDownload();
		assertToast(ShadowToast.getLatestToast(), R.drawable.toast_error, R.string.recitationDownloadServerUnreachable);

		// With the server stopped, its old port refuses connections, and this error must leave no
		// ayah file behind.
		server.stop(0);
		pref.setStringPref("recitationServerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/quran/");
		startSingle(108);
		awaitDownload();
		assertToast(ShadowToast.getLatestToast(), R.drawable.toast_error, R.string.recitationDownloadNetworkUnreachable);
		assertFalse(new File(ayahPath(108, 1)).exists());

		// The files are served again, but every network is reported disconnected.
		serve(108, 1, 2, 3);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		startSingle(108);
		// The service checks connectivity before it creates a download task, so no task exists and
		// the error toast is already shown.
		assertNull(service.asyncDownloadFile);
		assertToast(ShadowToast.getLatestToast(), R.drawable.toast_error, R.string.recitationDownloadNetworkUnreachable);
	}
}
