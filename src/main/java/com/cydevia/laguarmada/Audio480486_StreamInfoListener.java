package com.cydevia.laguarmada;

/**
 * Receives the stream info result for one audio item and forwards it to the activity.
 */
final class Audio480486_StreamInfoListener implements StreamInfoReader.Listener {

   final Audio480486 audio;
   final AudioItem audioItem;

Audio480486_StreamInfoListener(final Audio480486 audio, final AudioItem item) {
      this.audio = audio;
      audioItem = item;
   }

   @Override
   public final void onStreamInfo(StreamStatus streamInfo) {
      // The item captured at construction is passed along, so results apply to the item that
      // started the request.
      audio.showTrackInfoDialog(audioItem, streamInfo);
   }

   @Override
   public final void onError(String message, int code) {
      // Only a format or connection error records a message; any other error code is ignored
      // without changing state.
      if (code == StreamInfoReader.ERROR_FORMAT || code == StreamInfoReader.ERROR_CONNECTION) {
         // Each format or connection error overwrites the message kept from the previous one.
         audio.lastBadHtml = message;    
      }
   }
}
