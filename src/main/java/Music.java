/*
 * Static MIDI background music over one MIDP Player. play records the track and either releases
 * the player when volume is 0 or starts a looping player from /u/<track>m.mid. Volume maps to
 * player level as volume * 12, so volume 2 gives 24.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Music {
   public static byte trackId = 1;
   public static byte volume = 0;
   private static Player player = null;

   public static void play(byte track) {
      playTrack(track);
   }

   public static void stop() {
      if (volume != 0) {
         releasePlayer();
      }

   }

   private static void playTrack(byte track) {
      trackId = track;
      if (volume == 0) {
         releasePlayer();
      } else {
         // An existing player is kept and only its volume updated, so a new track number takes
         // effect only after the player has been released.
         if (player == null) {
            try {
               String path;
               InputStream stream = (path = "/u/" + trackId + "m.mid").getClass().getResourceAsStream(path);
               player = Manager.createPlayer(stream, "audio/midi");
               player.realize();
               player.prefetch();
               setVolume(volume * 12);
               player.setLoopCount(-1);
               player.start();
               stream.close();
               return;
            } catch (Exception e) {
               return;
            }
         }

         setVolume(volume * 12);
      }
   }

   private static void setVolume(int level) {
      try {
         if (player != null) {
            VolumeControl control;
            if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
               control.setLevel(level);
               control.setMute(false);
            }
         }

      } catch (Exception e) {
      }
   }

   private static void releasePlayer() {
      if (player != null) {
         // If any call here throws, player keeps its reference.
         try {
            if (player.getState() == Player.STARTED) {
               setVolume(0);
            }

            player.stop();
            player.close();
            player = null;
         } catch (Exception e) {
         }

      }
   }
}
