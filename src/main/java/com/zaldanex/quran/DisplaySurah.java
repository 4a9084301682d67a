/*
 * Shows a surah's Arabic name in one text view, with the recited ayah number appended after a
 * space. While resumed, the activity sits in the static shown field, which the nested receiver
 * uses to update it. On "displayCurrentAyah" the receiver reads the ayah from the default
 * preferences, and on "stopRecitation" it clears the mark. Broadcasts that arrive while no screen
 * is resumed are dropped and never replayed.
 */
package com.zaldanex.quran;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.hosni.Lamyaquan2017.R;
import com.zaldanex.quran.recitation.RecitationAyahCount;

/**
 * Shows a surah and marks the ayah being recited.
 */
public class DisplaySurah extends Activity {

	/** The DisplaySurah on screen, if any */
	static DisplaySurah shown;

	private int surahID;
	private TextView surahView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_surah);
		surahView = findViewById(R.id.surah_view);
		// Must be read before markAyah below, which indexes the name array with it; a missing
		// extra gives surah 1.
		surahID = getIntent().getIntExtra("surahID", 1);
		markAyah(getIntent().getIntExtra("bookmark", 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on resume and cleared on pause, so only a screen in the foreground gets ayah
		// updates.
		shown = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		shown = null;
	}

	/** Shows the surah's name, followed by the marked ayah unless it is 0 */
	private void markAyah(int ayah) {
		// The surah number is the array index as it stands, e.g. 108 picks entry 108.
		String name = RecitationAyahCount.surahArabicNames[surahID];
		surahView.setText(ayah > 0 ? name + " " + ayah : name);
	}

	/**
	 * Receives RecitationService's broadcasts.
	 */
	public static class RecitationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String control = intent.getStringExtra("recitationControl");
			if (shown == null) {
				return;
			}
			if ("displayCurrentAyah".equals(control)) {
				// A missing preference gives ayah 1.
				shown.markAyah(new PreferencesWrapper(context).getPrefObj()
						.getInt("recitationAyahNumber", 1));
			} else if ("stopRecitation".equals(control)) {
				shown.markAyah(0);
			}
		}
	}
}
