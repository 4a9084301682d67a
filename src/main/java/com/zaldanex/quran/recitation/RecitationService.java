/*
 * Plays the downloaded per-ayah recitation files of one surah in sequence as a started foreground
 * service, driven by PLAY, PAUSE and STOP intents and by audio focus changes. The playback
 * position is stored in shared preferences, not in the service: recitationAyahNumber selects the
 * file, and onCompletion advances it after the configured number of repeats until it passes the
 * surah's ayah count. mState decides what stop and pause do and which icons the notification
 * shows. Each played ayah and the final stop are announced to DisplaySurah.RecitationReceiver
 * through the recitationControl extra.
 */
package com.zaldanex.quran.recitation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.hosni.Lamyaquan2017.R;
import com.zaldanex.quran.DisplaySurah;
import com.zaldanex.quran.PreferencesWrapper;
import com.zaldanex.quran.util.ToastNotification;

import java.io.File;
import java.util.Locale;

/**
 * Service that handles recitation playback. Commands are received through
 * onStartCommand(); binding is not supported.
 */
public class RecitationService extends Service implements
		AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

	/**
	 * Number of times the current ayah has finished since the ayah number last moved; reset to 0
	 * whenever it moves on.
	 */
	private int ayahRepeatcount = 0;	

	/** To track Notification availability */
	protected int NOTIFICATION_ID = 100;
	
	/** Notification */
	private NotificationManager mNotificationManager;
	
	/** MediaPlayer and AudioManager */
	MediaPlayer mPlayer = null;
	AudioManager mAudioManager;
	
	/** Class data */
	private PreferencesWrapper pref;
	/**
	 * Read once in onCreate from recitationSurahNumber, so playing another surah needs a new
	 * service instance.
	 */
	protected int surahID;
	ToastNotification toastMessage;

	/** Possible states of the player */
	enum State {
		Stopped, // media player is stopped
		Preparing, // media player is preparing
		Playing, // playback active
		Paused // playback paused
	}

	/** Current state of the player */
	State mState = State.Stopped;

	/** Service Actions */
	public static final String ACTION_PLAY = "com.zaldanex.quran.recitation.action.PLAY";
	public static final String ACTION_PAUSE = "com.zaldanex.quran.recitation.action.PAUSE";
	public static final String ACTION_STOP = "com.zaldanex.quran.recitation.action.STOP";
	
	
	@Override
	public void onCreate() {
		/** Initialization for classes and data */
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested on creation, before any command; later gains and losses arrive in
		// onAudioFocusChange.
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		pref = new PreferencesWrapper(this);
		surahID = pref.getPrefObj().getInt("recitationSurahNumber", 1);
		toastMessage = new ToastNotification(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// Each start intent must carry an action for the comparisons below.
		String action = intent.getAction();
		if (action.equals(ACTION_PLAY)) {
			processPlayRequest();
		} else if (action.equals(ACTION_PAUSE)) {
			processPauseRequest();
		} else if (action.equals(ACTION_STOP)) {
			processStopRequest();
		}
		return START_NOT_STICKY;
	}

	/**
	 * A reused player is reset to the idle state so setDataSource can be called on it again.
	 */
	void createMediaPlayerIfNeeded() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			// A partial wake lock keeps the CPU running during playback while the screen is off.
			mPlayer.setWakeMode(getApplicationContext(),
					PowerManager.PARTIAL_WAKE_LOCK);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnCompletionListener(this);
		} else {
			mPlayer.reset();
		}
	}

	/**
	 * Stops playback, abandons audio focus and stops the service.
	 */
	private void processStopRequest() {
		// stop() is called only in states where the player has started; in Stopped or Preparing it
		// is skipped.
		if (mState == State.Paused || mState == State.Playing) {
			mPlayer.stop();
		}
		mState = State.Stopped;
		mNotificationManager.cancel(NOTIFICATION_ID);
		mAudioManager.abandonAudioFocus(this);
		// Tells the display that recitation has ended before the service stops itself.
		sendControlBroadcast("stopRecitation");
		stopSelf();
	}
	
	private void sendControlBroadcast(String broadcast){
		Intent bcIntent = new Intent(
				RecitationService.this,
				DisplaySurah.RecitationReceiver.class);
		bcIntent.putExtra("recitationControl", broadcast);
		sendBroadcast(bcIntent);				
	}

	/**
	 * Pauses playback if playing and shows the paused notification.
	 */
	private void processPauseRequest() {
		if (mState == State.Playing) {
			mPlayer.pause();
		}
		// The paused status is saved and the notification switches to pause icons even when
		// nothing was playing.
		pref.setStringPref("recitationStatus", "paused");
		mState = State.Paused;
		showNotification();
	}

	/**
	 * Plays the current ayah and shows the notification.
	 */
	private void processPlayRequest() {
		// Resuming after a pause restarts the current ayah from its beginning, because
		// playNextAyah resets the player and loads the file again.
		playNextAyah(getFilePath());
		showNotification();
	}

	/**
	 * Advances to the next ayah once the repeat count is reached, or stops at
	 * the end of the surah.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Example with recitationAyahRepeatMax 3: the first and second completions replay the same
		// ayah; the third moves recitationAyahNumber on by one and resets the counter.
		int currentAyah = pref.getPrefObj().getInt("recitationAyahNumber", 1);
		int ayahRepeatMax = pref.getPrefObj().getInt(
				"recitationAyahRepeatMax", 1);

		ayahRepeatcount++;

		if (ayahRepeatcount >= ayahRepeatMax) {
			pref.setIntPref("recitationAyahNumber", currentAyah + 1);
			ayahRepeatcount = 0;
		}

		// Past the last ayah of the surah the service stops instead of playing on.
		if (pref.getPrefObj().getInt("recitationAyahNumber", 1) <= RecitationAyahCount.getAyahCount(surahID)) {
			playNextAyah(getFilePath());
		} else {
			processStopRequest();
		}
	}
	
	/**
	 * Builds <storage>/iandroidquran/recitation/separate/<reciter>/<surah>/<sss><aaa>.mp3, the
	 * layout the download service writes; e.g. reciter 1, surah 2, ayah 5 ends in 1/2/002005.mp3.
	 */
	private String getFilePath(){
		int reciterFolder = pref
				.getPrefObj().getInt("recitationReciterFolder", 1);
		int startingAyah = pref
				.getPrefObj().getInt(
						"recitationAyahNumber", 1);
		String surahIdWithLeadingZeros = String
				.format(Locale.ENGLISH,
						"%03d", surahID);
		String ayahIdWithLeadingZeros = String
				.format(Locale.ENGLISH,
						"%03d", startingAyah);
		String ayahFileName = surahIdWithLeadingZeros
				+ ayahIdWithLeadingZeros;
		ayahFileName = ayahFileName + ".mp3";
		
		/** Prepare file path for request */
		File SDCardRoot = Environment
				.getExternalStorageDirectory();
		return SDCardRoot
				+ "/iandroidquran/recitation/separate/"
				+ reciterFolder + "/"
				+ surahID + "/"
				+ ayahFileName;
	}
	
	/**
	 * Resets the stored ayah to 1 and returns the path of bismillah.mp3 in the reciter folder.
	 */
	private String playBismillah(){
		pref.setIntPref("recitationAyahNumber", 1);
		int reciterFolder = pref
				.getPrefObj().getInt("recitationReciterFolder", 1);
		/** Prepare file path for request */
		File SDCardRoot = Environment
				.getExternalStorageDirectory();
		return SDCardRoot
				+ "/iandroidquran/recitation/separate/"
				+ reciterFolder
				+"/bismillah.mp3";
	}

	private void playNextAyah(String filepath) {		
		File recitationFile = new File(filepath);
		// A missing file shows an error and stops the service, so a sequence ends at the first
		// ayah not on disk.
		if (recitationFile.exists()) {			
			// State is set to Playing before the player is loaded, so the notification picks the
			// play images.
			mState = State.Playing;
			createMediaPlayerIfNeeded();

			try {
				mPlayer.setDataSource(filepath);
				mPlayer.prepare();
			} catch (Exception e) {
				toastMessage.show(R.drawable.toast_error,
						R.string.recitationMediaPlayerError);
			}
			pref.setStringPref(
					"recitationStatus", "playing");
			mPlayer.start();
			// Lets DisplaySurah show the ayah now playing.
			sendControlBroadcast("displayCurrentAyah");
		} 
		else {
			toastMessage.show(R.drawable.toast_error,
					R.string.recitationFileDoesNotExist);
			processStopRequest();
		}		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		mNotificationManager.cancel(NOTIFICATION_ID);
		if (mPlayer != null) {
			// Frees the player's resources; audio focus is given up only through
			// processStopRequest.
			mPlayer.release();
		}
	}

	/**
	 * Creates a notification that appears in the status bar. This is responsible
	 * for showing media playback to the user.
	 */
	public void showNotification() {
		CharSequence currentRecitation = getText(R.string.recitationCurrenltyReciting) ;
		CharSequence currentRecitationSurah = currentRecitation + " " + pref
				.getPrefObj().getString("recitationSurahName", "");
		// The Playing state shows the play icons; every other state shows the pause icons.
		int icon = chooseNotificationImage(android.R.drawable.ic_media_play, android.R.drawable.ic_media_pause);
		int largeIcon = chooseNotificationImage(R.drawable.tools_bar_play_normal, R.drawable.tools_bar_pause_normal);
		  
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, currentRecitationSurah, when);
	    notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;				
	    
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_general_layout);		
		contentView.setImageViewResource(R.id.notification_image, largeIcon);
		contentView.setTextViewText(R.id.notification_title, getText(R.string.recitationCurrenltyReciting));
		contentView.setTextViewText(R.id.notification_text, pref.getPrefObj().getString("recitationSurahName", ""));
		notification.contentView = contentView;		
		
		Intent notificationIntent = new Intent(this,
				DisplaySurah.class);
		// Tapping opens DisplaySurah at the stored surah with the current ayah as the bookmark;
		// FLAG_UPDATE_CURRENT refreshes these extras on an existing PendingIntent.
		notificationIntent.putExtra("surahID", pref.getPrefObj()
				.getInt("recitationSurahNumber", 1));
		notificationIntent.putExtra("bookmark", pref.getPrefObj()
				.getInt("recitationAyahNumber", 1));
		notificationIntent.putExtra("activity", "home");
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;			
        
		// Keeps the service in the foreground; each call replaces the shown notification.
		startForeground(NOTIFICATION_ID, notification);
	}
	
	private int chooseNotificationImage(int playImg, int pauseImg){		
		int image = pauseImg;
		if(mState == State.Playing){
			image = playImg;
		}
		return image;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		// Regaining focus restarts the current ayah through processPlayRequest.
		case AudioManager.AUDIOFOCUS_GAIN:
			/** Resume playback */
			processPlayRequest();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			/** Stop playback */
			processStopRequest();
			break;
		// Short losses, including those that would allow ducking, pause playback rather than stop
		// it.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			/** Pause playback */
			processPauseRequest();
			break;
		}
	}

}
