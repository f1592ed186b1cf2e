package com.dev.app.malham.barrakat;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, using the activity as the toast's context.
 */
final class Audio492161ErrorTask implements Runnable {
	final Audio492161 outer;

	 Audio492161ErrorTask(Audio492161 activity) {
		outer = activity;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		
		// Remove the "loading" dialog
		outer.removeDialog(3);
		
		// Show a message that something went wrong
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();		
	}
}
