/*
 * Runnable that shows an item's own title and description in the track-info dialog, after closing
 * the waiting dialog and stopping the pending request.
 */
package com.cydevia.laguarmada;

final class Audio480486_ShowItemInfo implements Runnable {

   final Audio480486 audio;
   final AudioItem audioItem;

Audio480486_ShowItemInfo(final Audio480486 audio, final AudioItem item) {
      this.audio = audio;
      audioItem = item;
   }

   @Override
   public final void run() {
	   audio.removeDialog(Audio480486.DIALOG_GETTING_TRACK_INFO);
	   Audio480486.stopTrackInfoRequest(audio);
       audio.trackInfoTitle = audioItem.title;
       // Artist, album and stream fields are blanked so values from an earlier lookup don't show.
       audio.trackInfoArtist = "";
       audio.trackInfoAlbum = "";
       audio.trackInfoShoutcast = "";
       audio.trackInfoDescription = audioItem.description;
       audio.trackInfoScrollY = 0;
       audio.showingTrackInfo = true;
       audio.showDialog(Audio480486.DIALOG_SHOW_TRACK_INFO);
   }
}
