/*
 * Runs as a started foreground service that downloads per-ayah MP3 recitations from a configurable
 * server into a per-reciter, per-surah folder on external storage, either for one surah or for
 * every surah still incomplete. onStartCommand checks connectivity and starts a
 * DownloadRecitationFiles AsyncTask. Its onPreExecute must run first because it sets
 * reciterFolderPath, which the file and bismillah paths are built from. The background work shares
 * the surahID, reciterFolder and notification fields with the service, and progress is shown by
 * updating the ongoing notification. Each download step returns -1 on success or a string resource
 * ID describing the failure; the first failure ends the run and is shown as a toast.
 */
package com.zaldanex.quran.recitation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.hosni.Lamyaquan2017.R;
import com.zaldanex.quran.PreferencesWrapper;
import com.zaldanex.quran.util.ToastNotification;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

public class RecitationDownloadService extends Service {
	/** To track Notification availability */
	protected int NOTIFICATION_ID = 101;

	/**
	 * Created by showNotificationProgressBar and then changed in place by updateProgressBar, so
	 * showNotificationProgressBar must run before any progress update.
	 */
	private Notification notification;
	private NotificationManager mNotificationManager;

	/** Service Actions */
	public static final String ACTION_DOWNLOAD_SINGLE = "com.zaldanex.quran.recitation.action.DOWNLOAD_SINGLE";
	public static final String ACTION_DOWNLOAD_FULL = "com.zaldanex.quran.recitation.action.DOWNLOAD_FULL";
	public static final String ACTION_STOP_DOWNLOAD = "com.zaldanex.quran.recitation.action.STOP_DOWNLOAD";

	/** Class variables */
	private PreferencesWrapper pref;
	/**
	 * Reciter index read once in onCreate from the recitationReciterFolder preference (default 1);
	 * it selects both the local folder number and, in processFileDownload, the server folder name.
	 */
	private int reciterFolder;
	/**
	 * Surah being downloaded: set from the intent for a single download, or rewritten by
	 * downloadFullQuran on each loop step, and read by the path, file-name and notification
	 * helpers.
	 */
	private int surahID;
	protected ToastNotification toastMessage;
	/**
	 * Result of the latest connectivity check; onDestroy cancels the task only when it is true.
	 */
	private Boolean networkStatus = false;

	/** File-related variables */
	File surahFolderPath;
	/**
	 * Set by getReciterFolderPath in onPreExecute and ends with a slash, e.g.
	 * <storage>/iandroidquran/recitation/separate/1/.
	 */
	private String reciterFolderPath;
	protected File SDcardRoot;

	/** AsyncTask variables */
	protected DownloadRecitationFiles asyncDownloadFile;

	/** Server Data */
	protected String url = "http://203.0.113.10/quran/";
	protected Context context;

	/** Network Manager */
	ConnectivityManager connManager;
	NetworkInfo mWifi;
	NetworkInfo mMobile;

	/**
	 * Runs the whole download on a background thread. A true argument selects full-Quran mode and
	 * false selects single-surah mode; the Integer result is -1 for success or the string resource
	 * ID of the first error.
	 */
	public class DownloadRecitationFiles extends
			AsyncTask<Boolean, Void, Integer> {

		/**
		 * Set by onCancelled so that any later updateProgressBar call leaves the cancelled
		 * notification alone.
		 */
		Boolean hideNotification = false;
		/**
		 * Server folder for the current reciter; assigned in processFileDownload and reused by
		 * processInitialAyahs for the bismillah request.
		 */
		String reciterFolderName;

		@Override
		protected void onPreExecute() {				
			toastMessage.show(R.drawable.toast_download, R.string.recitationDownloadStarted);
			// Must run before doInBackground: it creates the reciter folder and sets
			// reciterFolderPath, which getFilePath and getBismillahPath depend on.
			getReciterFolderPath();
		}
		
		/**
		 * Downloads one ayah unless its file is already on disk. Returns -1 when the file exists
		 * or was saved, otherwise the error resource ID from downloadFromUrl.
		 */
		private int processFileDownload(int totalAyahs, int ayahID){			
			int result = -1;
			networkStatus = checkNetworkStatus();
			String filePath = getFilePath(ayahID);
			File file = new File(filePath);
			
			if(file.exists()){	
				// Files already on disk refresh the progress only on every seventh ayah (7, 14,
				// 21, ...), which keeps notification updates down while they are skipped.
				if((ayahID % 7) == 0){
					updateProgressBar(totalAyahs, ayahID, hideNotification);
				}
				result = -1;
			}
			
			else {	
				updateProgressBar(totalAyahs, ayahID, hideNotification);
				/** Checking reciter folder from which to download from the server */
				reciterFolderName = null;
				// Maps reciter indexes 0 to 21 to server folder names; any other index leaves the
				// name null.
				if(reciterFolder == 0) reciterFolderName = "Abdul_Basit_Murattal_64kbps";
				if(reciterFolder == 1) reciterFolderName = "Abdul_Basit_Mujawwad_128kbps";				
				if(reciterFolder == 2) reciterFolderName = "Abdurrahmaan_As-Sudais_64kbps";
				if(reciterFolder == 3) reciterFolderName = "Abu_Bakr_Ash-Shaatree_64kbps";
				if(reciterFolder == 4) reciterFolderName = "Hudhaify_32kbps";
				if(reciterFolder == 5) reciterFolderName = "ahmed_ibn_ali_al_ajamy_64kbps";
				if(reciterFolder == 6) reciterFolderName = "Alafasy_128kbps";
				
				if(reciterFolder == 7) reciterFolderName = "Husary_64kbps";
				if(reciterFolder == 8) reciterFolderName = "Husary_Mujawwad_64kbps";	
				if(reciterFolder == 9) reciterFolderName = "Maher_AlMuaiqly_64kbps";					
				
				if(reciterFolder == 10) reciterFolderName = "Ghamadi_40kbps";
				if(reciterFolder == 11) reciterFolderName = "Husary_Mujawwad_64kbps";		
				if(reciterFolder == 12) reciterFolderName = "Maher_AlMuaiqly_64kbps";
				if(reciterFolder == 13) reciterFolderName = "Minshawy_Murattal_128kbps";
				if(reciterFolder == 14) reciterFolderName = "Minshawy_Mujawwad_64kbps";
				if(reciterFolder == 15) reciterFolderName = "Mohammad_al_Tablaway_64kbps";
				if(reciterFolder == 16) reciterFolderName = "Muhammad_Jibreel_64kbps";
				if(reciterFolder == 17) reciterFolderName = "Muhammad_Ayyoub_64kbps";
				if(reciterFolder == 18) reciterFolderName = "Ghamadi_40kbps";
				if(reciterFolder == 19) reciterFolderName = "Saood_ash-Shuraym_64kbps";
				if(reciterFolder == 20) reciterFolderName = "Parhizgar_48kbps";
				if(reciterFolder == 21) reciterFolderName = "Salah_Al_Budair_128kbps";
				
				/** Submitting the request to server */
				String fullRequest = url + "/" + reciterFolderName + "/" + getFileName(ayahID);
				// Request has the form <url>/<folder>/<sss><aaa>.mp3, e.g. surah 2, ayah 5 asks
				// for 002005.mp3.
				result = downloadFromUrl(fullRequest, file);

			}
			
			return result;		
		}

		/**
		 * Fetches the first ayah of surah 1 from the server once per reciter and saves it as
		 * bismillah.mp3 in the reciter folder; its result is ignored, so it never changes the
		 * task's outcome.
		 */
		private void processInitialAyahs() {
			/** Downloading Bismillah separately from Surah Al-Faktiha Ayah 001 */
			String bismillahPath = getBismillahPath();
			File bismillahFile = new File(bismillahPath);
			if (!bismillahFile.exists()) {
				String fullRequestBismillah = url + "/" + reciterFolderName + "/"
						+ "001001.mp3";
				downloadFromUrl(fullRequestBismillah, bismillahFile);
			}
		}

		@Override
		protected Integer doInBackground(Boolean... full) {
			/** Declaring variables for future use */
			Integer result = -1;

			/** Checking what type of download is requesting */
			if (full[0]) {				
				/** Case of Full Quran download */
				result = downloadFullQuran();
				
			} else {				
				/** Case of Single Surah download */
				int surahAyahNumber = RecitationAyahCount.getAyahCount(surahID);
				// Creates the surah folder before any file inside it is written.
				getFolderPath();
				result = downloadSingleSurah(surahAyahNumber);
			}
			// Runs after either mode, even when the surah download ended early.
			processInitialAyahs();
			return result;
		}

		private Integer downloadFullQuran() {
			/** Declaring variables for future use */
			Integer result = -1;
			int surahCounter;
			// Surah IDs run from 1 up to one less than the length of
			// RecitationAyahCount.ayahCount.
			int totalQuranSurah = RecitationAyahCount.ayahCount.length;

			/** Downloading full Quran */
			for (surahCounter = 1; surahCounter < totalQuranSurah; surahCounter++) {
				surahID = surahCounter;
				getFolderPath();
				int folderAyahNumber = surahFolderPath.listFiles().length;
				int actualAyahNumber = RecitationAyahCount
						.getAyahCount(surahCounter);
				// A surah is skipped when its folder already holds exactly as many files as it has
				// ayahs; otherwise its missing files are fetched and existing ones passed over.
				if (folderAyahNumber != actualAyahNumber) {					
					// Rebuilds the notification so its title and bar show the surah now being
					// downloaded.
					showNotificationProgressBar();
					result = downloadSingleSurah(actualAyahNumber);
					
					// Stops on cancellation or at the first surah that returns an error ID, so a
					// run that completes ends with -1.
					if(isCancelled()){
						break;
					}
					else if(result != -1){
						break;
					}
				}
				
			}
			return result;
		}

		private int downloadSingleSurah(int actualAyahNumber) {
			int result = -1;
			int ayahCounter;
			// Ayahs are numbered from 1 up to and including the surah's count; the loop ends at
			// the first error ID or on cancellation.
			for (ayahCounter = 1; ayahCounter <= actualAyahNumber; ayahCounter++) {
				result = processFileDownload(actualAyahNumber, ayahCounter);
				
				if(isCancelled()){
					break;
				}
				else if(result != -1){
					break;
				}
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onCancelled() {
			// Blocks later progress updates, then stops the service without cancelling the task
			// again.
			hideNotification = true;
			processStopRequest(false);			
			toastMessage.show(R.drawable.toast_warning, R.string.recitationDownloadCancelled);
		}

		@Override
		protected void onPostExecute(Integer result) {						
			// Cancelled runs were already reported by onCancelled.
			if(!isCancelled()){
				processStopRequest(false);				
				if(result == -1){
					toastMessage.show(R.drawable.toast_success, R.string.recitationDownloadCompleted);						
				}
				else{						
					// Here result holds a string resource ID, so it is passed as the toast
					// message.
					toastMessage.show(R.drawable.toast_error, result);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		pref = new PreferencesWrapper(this);
		toastMessage = new ToastNotification(this);		
		// Read only here, so a changed reciter preference takes effect only in a new service
		// instance.
		reciterFolder = pref.getPrefObj().getInt("recitationReciterFolder", 1);
		url = pref.getPrefObj().getString("recitationServerUrl", url);
		SDcardRoot = Environment.getExternalStorageDirectory();
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);		
		context = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		pref = new PreferencesWrapper(this);
		// Each start intent must carry an action; unknown actions do nothing before returning.
		String action = intent.getAction();
		if (action.equals(ACTION_DOWNLOAD_SINGLE)) {
			processDownloadSingleRequest(intent);
		} 
		else if (action.equals(ACTION_DOWNLOAD_FULL)) {
			processDownloadFullRequest(intent);
		} 
		else if (action.equals(ACTION_STOP_DOWNLOAD)) {
			processStopRequest(true);
		}
		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}		

	@Override
	public void onDestroy() {
		mNotificationManager.cancel(NOTIFICATION_ID);
		if(networkStatus){
			asyncDownloadFile.cancel(true);
		}
	}

	private Boolean checkNetworkStatus(){
		Boolean status = false;
		// Either Wi-Fi or mobile data counts as online; when neither is connected, a toast is
		// shown and false is returned.
		if(mWifi.isConnected()){
			status = true;
		}
		else if(mMobile.isConnected()){
			status = true;
		}
		else{	
			toastMessage.show(R.drawable.toast_error, R.string.recitationDownloadNetworkUnreachable);
		}
		return status;
	}
	
	private void processDownloadFullRequest(Intent intent) {		
		networkStatus = checkNetworkStatus();
		if(networkStatus){
			showNotificationProgressBar();
			asyncDownloadFile = new DownloadRecitationFiles();
			asyncDownloadFile.execute(true);
		}
	}

	private void processDownloadSingleRequest(Intent intent) {
		networkStatus = checkNetworkStatus();
		if(networkStatus){
			Bundle extras = intent.getExtras();
			// The surah number comes from the recitationSurahFolder extra.
			surahID = extras.getInt("recitationSurahFolder");
			showNotificationProgressBar();
			asyncDownloadFile = new DownloadRecitationFiles();	
			asyncDownloadFile.execute(false);
		}		
	}

	/**
	 * A user stop request passes true to cancel the task; the task's own callbacks pass false
	 * because it is already finishing.
	 */
	private void processStopRequest(boolean cancelAsynTask) {
		if(cancelAsynTask && asyncDownloadFile != null){
			asyncDownloadFile.cancel(true);	
		}
		mNotificationManager.cancel(NOTIFICATION_ID);
		stopSelf();
	}

	private String getReciterFolderPath() {
		String reciterFolderDir = "/iandroidquran/recitation/separate/"
				+ reciterFolder + "/";
		File path = new File(Environment.getExternalStorageDirectory()
				+ reciterFolderDir);
		// mkdirs also creates missing parent folders; its result is not checked.
		if (!path.isDirectory()) {
			path.mkdirs();
		}
		reciterFolderPath = SDcardRoot + reciterFolderDir;
		return reciterFolderPath;
	}

	private String getFolderPath() {
		String surahFolderDir = "/iandroidquran/recitation/separate/"
				+ reciterFolder + "/" + surahID + "/";
		surahFolderPath = new File(Environment.getExternalStorageDirectory()
				+ surahFolderDir);
		if (!surahFolderPath.isDirectory()) {
			surahFolderPath.mkdirs();
		}
		return SDcardRoot + surahFolderDir;
	}
	
	/**
	 * Builds the six-digit name from two zero-padded three-digit IDs, e.g. surah 2 and ayah 5 give
	 * 002005.mp3.
	 */
	private String getFileName(int ayahID) {
		String surahIdWithLeadingZeros = String.format(Locale.ENGLISH, "%03d",
				surahID);
		String ayahIdWithLeadingZeros = String.format(Locale.ENGLISH,
				"%03d", ayahID);
		String ayahFileName = surahIdWithLeadingZeros + ayahIdWithLeadingZeros;
		ayahFileName = ayahFileName + ".mp3";
		return ayahFileName;
	}
	
	private String getFilePath(int ayahID){
		String surahIdWithLeadingZeros = String.format(Locale.ENGLISH, "%03d",
				surahID);
		String ayahIdWithLeadingZeros = String.format(Locale.ENGLISH,
				"%03d", ayahID);
		String ayahFileName = surahIdWithLeadingZeros + ayahIdWithLeadingZeros;
		ayahFileName = ayahFileName + ".mp3";
		
		// Joins onto reciterFolderPath, so getReciterFolderPath must have run first.
		return reciterFolderPath + "/" + surahID + "/" + ayahFileName;
	}
	
	private String getBismillahPath(){
		return reciterFolderPath + "bismillah.mp3";
	}

	private void showNotificationProgressBar() {
		// surahID indexes surahArabicNames directly, so it must be set before this is called.
		String currentSurah = RecitationAyahCount.surahArabicNames[surahID];

		CharSequence down = getText(R.string.recitationCurrenltyDownloading);
		CharSequence tickerText = down + " " + currentSurah;
		notification = new Notification(android.R.drawable.stat_sys_download,
				tickerText, System.currentTimeMillis());
		// Ongoing so the user cannot dismiss it, and alert-once so repeated progress updates stay
		// silent.
		notification.flags |= Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_ONLY_ALERT_ONCE;

		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.notification_download_layout);

		notification.contentView.setImageViewResource(R.id.notification_image,
				R.drawable.recitation_download_icon_large);
		notification.contentView.setTextViewText(R.id.notification_title,
				currentSurah);
		notification.contentView.setTextViewText(R.id.notification_percentage,
				"0 %");
		notification.contentView.setProgressBar(R.id.status_progress, 100, 0,
				false);

		Intent notificationIntent = new Intent(this,
				RecitationConfirmDialog.class);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;		

		// Posts the notification and keeps the service in the foreground while downloading.
		startForeground(NOTIFICATION_ID, notification);
	}

	private void updateProgressBar(int totalAyahNumber, int currentAyah, boolean hideNotification) {
		if (!hideNotification) {
			// Integer percentage, e.g. ayah 3 of 7 gives 300 / 7 = 42; totalAyahNumber must not be
			// zero.
			int currentPercentage = currentAyah * 100 / totalAyahNumber;
			notification.contentView.setTextViewText(
					R.id.notification_percentage, currentPercentage + " %");
			notification.contentView.setProgressBar(R.id.status_progress, 100,
					currentPercentage, false);
			// Calling startForeground again with the same ID replaces the shown notification with
			// the updated views.
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Reads the whole response into memory one byte at a time, then writes it to the file. Returns
	 * -1 on success or a string resource ID for the kind of failure.
	 */
	private int downloadFromUrl(String fromLink, File file) {
		int errorMessage = R.string.recitationDownloadNetworkUnreachable;
		try {
			URL url = new URL(fromLink);
			URLConnection connection = url.openConnection();
			InputStream inputStream = connection.getInputStream();

			BufferedInputStream bufferedInput = new BufferedInputStream(
					inputStream);
			// 50 is only the starting capacity; the buffer grows as bytes are appended.
			ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(50);

			int current = 0;
			try {
				while ((current = bufferedInput.read()) != -1) {
					byteArrayBuffer.append(current);
				}
			} finally {
				bufferedInput.close();
			}

			/** Write the content to a file */
			FileOutputStream fileOutput = new FileOutputStream(file);
			// The file is opened only after the whole body has been read, so a failed read creates
			// no file.
			try {
				fileOutput.write(byteArrayBuffer.toByteArray());
			} finally {
				fileOutput.close();
			}
			
			/** At this point everything went ok; return -1 */
			errorMessage = -1;

		} catch (SocketException e) {
		} catch (UnknownHostException e) {
			// A SocketException keeps the initial network-unreachable message; unknown hosts and
			// malformed URLs report the server as unreachable.
			errorMessage = R.string.recitationDownloadServerUnreachable;				
		} catch (FileNotFoundException e) {
			// Also thrown by getInputStream when an HTTP server reports the file as missing, as
			// well as when the local file cannot be opened.
			errorMessage = R.string.recitationDownloadFileNotFound;
		} catch (MalformedURLException e) {						
			errorMessage = R.string.recitationDownloadServerUnreachable;
		} catch (IOException e) {					
			errorMessage = R.string.recitationDownloadIOError;
		}
		return errorMessage;
	}
}
