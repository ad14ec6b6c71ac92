/*
 * Alerts the user to an incoming call with the default ringtone, with vibration when the ringer
 * settings ask for it, and with the speakerphone on. The static alerting flag it sets is also read
 * by the player, which skips decoding received audio while the flag is true.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

public final class RingAlerter {
   /**
    * The pattern gives off/on durations in milliseconds, starting with a pause; passing repeat
    * index 0 to vibrate loops it until cancel is called.
    */
   private static final long[] vibrationPattern = new long[]{0L, 200L, 500L, 500L, 200L};
   public static boolean alerting = false;
   private Context context;
   private Ringtone ringtone;
   private AudioManager audioManager;
   private Vibrator vibrator;

   public RingAlerter(Context context) {
      this.context = context;
      this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
   }

   public final void startAlert() {
      // Repeated calls while an alert is already running do nothing.
      if(!alerting) {
         alerting = true;
         this.ringtone = RingtoneManager.getRingtone(this.context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
         if(this.ringtone != null) {
            this.ringtone.play();
         }

         if(this.audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
            this.vibrator.vibrate(vibrationPattern, 0);
         }

         this.audioManager.setSpeakerphoneOn(true);
      }

   }

   public final void stopAlert() {
      // The flag is not checked here, so the speaker and vibration are reset even when no alert
      // was started.
      alerting = false;
      this.audioManager.setSpeakerphoneOn(false);
      this.vibrator.cancel();
      if(this.ringtone != null) {
         this.ringtone.stop();
         this.ringtone = null;
      }

   }
}
