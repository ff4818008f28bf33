/*
 * Receives a track-info lookup result, stops the request, fills the activity's track-info fields
 * and opens the display dialog.
 */
package com.cydevia.laguarmada;

final class Audio480486_TrackInfoListener implements TrackInfoListener {

   final Audio480486 audio;
   final AudioItem audioItem;

Audio480486_TrackInfoListener(final Audio480486 audio, final AudioItem item) {
      this.audio = audio;
      audioItem = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) {
	   audio.removeDialog(Audio480486.DIALOG_GETTING_TRACK_INFO);
	   Audio480486.stopTrackInfoRequest(audio);

      // Both branches below overwrite this title, so the item's title never reaches the dialog.
      audio.trackInfoTitle = audioItem.title;
      if (trackInfo != null) {
    	  audio.trackInfoArtist = trackInfo.artist;
    	  audio.trackInfoTitle = trackInfo.title;
    	  audio.trackInfoAlbum = trackInfo.album;
       }
       else {
    	   // A null result leaves artist, title and album empty instead of falling back to the
    	   // item.
    	   audio.trackInfoArtist = "";
    	   audio.trackInfoTitle = "";
    	   audio.trackInfoAlbum = "";
       }
       audio.trackInfoShoutcast = "";
       audio.trackInfoDescription = audioItem.description;
       // Scroll position is reset so the dialog opens at its top.
       audio.trackInfoScrollY = 0;
       // The showing flag is set before the dialog is shown, which updates its views.
       audio.showingTrackInfo = true;
       audio.showDialog(Audio480486.DIALOG_SHOW_TRACK_INFO);
   }
}
