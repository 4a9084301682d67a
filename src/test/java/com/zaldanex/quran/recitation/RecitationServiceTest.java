/*
 * Robolectric tests for RecitationService playing surah 108, which the preferences set to start at
 * ayah 2. Stored ayahs are empty files at ayahPath, and the shadowed media player gives every
 * source a length of 1000 ms with no preparation delay, so no real audio is needed. Tests send
 * actions through command and then check the player's source and state, the "recitationStatus"
 * preference, the foreground notification's icon and the text of an open DisplaySurah.
 * RecitationDownloadServiceTest also uses ayahPath, store and assertToast.
 */
package com.zaldanex.quran.recitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.hosni.Lamyaquan2017.R;
import com.zaldanex.quran.DisplaySurah;
import com.zaldanex.quran.PreferencesWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecitationServiceTest {

	/** Surah 108 has 3 ayahs */
	private static final String SURAH_NAME = "الكوثر";

	private final Context context = RuntimeEnvironment.getApplication();
	private final PreferencesWrapper pref = new PreferencesWrapper(context);
	private ServiceController<RecitationService> controller;
	private RecitationService service;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		pref.setIntPref("recitationSurahNumber", 108);
		pref.setIntPref("recitationAyahNumber", 2);
		pref.setStringPref("recitationSurahName", SURAH_NAME);
		// Only created; nothing plays until a command delivers an action.
		controller = Robolectric.buildService(RecitationService.class).create();
		service = controller.get();
	}

	static String ayahPath(int surah, int ayah) {
		// The surah folder is unpadded and the file name padded: surah 108, ayah 2 gives
		// .../separate/1/108/108002.mp3.
		return Environment.getExternalStorageDirectory() + "/iandroidquran/recitation/separate/1/"
				+ surah + "/" + String.format(Locale.ENGLISH, "%03d%03d.mp3", surah, ayah);
	}

	static void store(int surah, int... ayahs) throws IOException {
		for (int ayah : ayahs) {
			File file = new File(ayahPath(surah, ayah));
			file.getParentFile().mkdirs();
			// Empty files are enough because the shadowed player never reads them, and a file that
			// already exists is left as it is.
			file.createNewFile();
		}
	}

	private void command(String action) {
		// Every command uses start id 1 on the same instance. Idling the main looper then runs
		// what the command posted, such as the broadcast that updates an open DisplaySurah.
		controller.withIntent(new Intent(action)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DisplaySurah openSurah(Intent intent) {
		// setup carries the activity through resume, so it becomes DisplaySurah.shown and receives
		// the broadcasts.
		return Robolectric.buildActivity(DisplaySurah.class, intent).setup().get();
	}

	private static String shownText(DisplaySurah screen) {
		return ((TextView) screen.findViewById(R.id.surah_view)).getText().toString();
	}

	/**
	 * Matches the layout ToastNotification builds: the message in the TextView and the icon
	 * resource as its left compound drawable.
	 */
	static void assertToast(Toast toast, int icon, int message) {
		TextView view = (TextView) toast.getView();
		assertEquals(RuntimeEnvironment.getApplication().getString(message), view.getText().toString());
		assertEquals(icon, shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	private void assertPlaying(int ayah) {
		ShadowMediaPlayer player = shadowOf(service.mPlayer);
		assertTrue(player.isReallyPlaying());
		// The source must be the given ayah's file of surah 108.
		assertEquals(DataSource.toDataSource(ayahPath(108, ayah)), player.getDataSource());
		assertEquals("playing", pref.getPrefObj().getString("recitationStatus", ""));
		assertEquals(android.R.drawable.ic_media_play, shadowOf(service).getLastForegroundNotification().icon);
	}

	private void assertPaused() {
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.mPlayer).getState());
		assertEquals("paused", pref.getPrefObj().getString("recitationStatus", ""));
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(service).getLastForegroundNotification().icon);
	}

	/** Stopped, once the host has destroyed the service that stopped itself */
	private void assertStopped() {
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification under the service's id must have been removed.
		assertNull(shadowOf(notifications).getNotification(service.NOTIFICATION_ID));
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The service itself is the focus listener it abandons.
		assertEquals(service, shadowOf(audio).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void playPlaysTheStoredAyahAndMarksItOnScreen() throws IOException {
		// Only ayah 2 is stored, matching the preference, so playing any other ayah would hit a
		// missing file.
		store(108, 2);
		DisplaySurah screen = openSurah(new Intent().putExtra("surahID", 108));
		command(RecitationService.ACTION_PLAY);
		assertPlaying(2);
		assertEquals("Reciting " + SURAH_NAME, shadowOf(service).getLastForegroundNotification().tickerText.toString());
		// The open screen learns the ayah through the broadcast: the name, a space, then 2.
		assertEquals(SURAH_NAME + " 2", shownText(screen));
	}

	@Test
	public void eachAyahPlaysItsRepeatCountThenTheNextUntilTheSurahEnds() throws IOException {
		store(108, 1, 2, 3);
		// Repeat 1 plays ayahs 1, 2 and 3 once each, and repeat 2 plays each twice before moving
		// on; both runs stop after ayah 3.
		assertEquals(sources(1, 2, 3), played(1));
		assertEquals(sources(1, 1, 2, 2, 3, 3), played(2));
	}

	private List<DataSource> sources(int... ayahs) {
		List<DataSource> sources = new ArrayList<>();
		for (int ayah : ayahs) {
			sources.add(DataSource.toDataSource(ayahPath(108, ayah)));
		}
		return sources;
	}

	private List<DataSource> played(int repeat) {
		// Replaces the service from setUp with a new one that reads these preferences and starts
		// at ayah 1.
		pref.setIntPref("recitationAyahRepeatMax", repeat);
		pref.setIntPref("recitationAyahNumber", 1);
		controller = Robolectric.buildService(RecitationService.class).create();
		service = controller.get();
		command(RecitationService.ACTION_PLAY);
		List<DataSource> played = new ArrayList<>();
		// Each round records the current source and fires completion to advance, and the cap of 10
		// ends a run that never stops. With repeat 2, the sixth completion stops the service and
		// the list holds six entries.
		while (!shadowOf(service).isStoppedBySelf() && played.size() < 10) {
			played.add(shadowOf(service.mPlayer).getDataSource());
			shadowOf(service.mPlayer).invokeCompletionListener();
		}
		assertStopped();
		return played;
	}

	@Test
	public void pauseThenPlayRestartsTheCurrentAyah() throws IOException {
		store(108, 2);
		command(RecitationService.ACTION_PLAY);
		command(RecitationService.ACTION_PAUSE);
		assertPaused();
		// Play after pause must be back on ayah 2 and playing again.
		command(RecitationService.ACTION_PLAY);
		assertPlaying(2);
	}

	@Test
	public void stopEndsPlaybackAndDropsTheMark() throws IOException {
		store(108, 2);
		DisplaySurah screen = openSurah(new Intent().putExtra("surahID", 108));
		command(RecitationService.ACTION_PLAY);
		command(RecitationService.ACTION_STOP);
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(service.mPlayer).getState());
		assertStopped();
		// The stop broadcast clears the mark and leaves only the name.
		assertEquals(SURAH_NAME, shownText(screen));
	}

	@Test
	public void audioFocusChangesPauseResumeAndStop() throws IOException {
		store(108, 2);
		command(RecitationService.ACTION_PLAY);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The listener passed with the last focus request, called directly in place of the system.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
		// A transient loss pauses, a gain resumes the same ayah, and a lasting loss stops the
		// service.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertPaused();
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertPlaying(2);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertStopped();
	}

	@Test
	public void notificationOpensTheRecitedSurahAtTheAyah() throws IOException {
		store(108, 2);
		command(RecitationService.ACTION_PLAY);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The saved intent must open DisplaySurah at the recited surah and ayah, so the opened
		// screen shows the name and 2.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DisplaySurah.class.getName(), intent.getComponent().getClassName());
		assertEquals(SURAH_NAME + " 2", shownText(openSurah(intent)));
	}

	@Test
	public void missingFileShowsAnErrorAndStops() {
		// Nothing is stored, so the file for ayah 2 is missing.
		command(RecitationService.ACTION_PLAY);
		assertToast(ShadowToast.getLatestToast(), R.drawable.toast_error, R.string.recitationFileDoesNotExist);
		// The status preference is never written on this failure.
		assertFalse(pref.getPrefObj().contains("recitationStatus"));
		assertStopped();
	}
}
