/*
 * Runnable that reports a failed track-info lookup by closing the waiting dialog and then showing
 * a long toast.
 */
package com.cydevia.laguarmada;

import android.widget.Toast;

final class Audio480486_ReportTrackInfoFailure implements Runnable {

   final Audio480486 audio;

   Audio480486_ReportTrackInfoFailure(final Audio480486 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
	   // removeDialog discards the dialog, so a later showDialog builds it again.
	   audio.removeDialog(Audio480486.DIALOG_GETTING_TRACK_INFO);
       Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
