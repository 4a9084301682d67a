package com.zaldanex.quran.recitation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.hosni.Lamyaquan2017.R;

/**
 * Asks whether to stop the running recitation download.
 */
public class RecitationConfirmDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recitation_confirm_dialog);
	}

	/** Yes: stops the download */
	public void stopDownload(View view) {
		Intent intent = new Intent(this, RecitationDownloadService.class);
		intent.setAction(RecitationDownloadService.ACTION_STOP_DOWNLOAD);
		startService(intent);
		finish();
	}

	/** No: leaves the download running */
	public void close(View view) {
		finish();
	}
}
