package com.cydevia.laguarmada;

/**
 * Shows the track info dialog with only the item's name and description, blanking the other
 * fields.
 */
final class Audio480486$18 implements Runnable {

   final Audio480486 audio;
   final AudioItem audioItem;

Audio480486$18(final Audio480486 audio, final AudioItem item) {
      this.audio = audio;
      audioItem = item;
   }

   @Override
   public final void run() {
	   audio.removeDialog(3);
	   Audio480486.stopTrackInfoRequest(audio);
       // Here the dialog is prepared before the fields are filled, the reverse of the order used
       // when track info arrives.
       Audio480486.prepareTrackInfoDialog(audio);
       audio.trackInfoName = audioItem.name;
       audio.trackInfoArtist = "";
       audio.trackInfoTitle = "";
       audio.trackInfoAlbum = "";
       audio.trackInfoComment = "";
       audio.trackInfoDescription = audioItem.description;
       Audio480486.updateTrackInfoViews(audio);
       audio.showingTrackInfo = true;
       audio.showDialog(2);
   }
}
