/*
 * Wraps one MIDP media Player for MIDI tracks read from resources named "/<name>.mid". play
 * creates and prefetches the player; start stops any current playback, sets volume to a third,
 * optionally loops and starts; close stops and releases it. Media errors are swallowed throughout,
 * and start and stop do nothing while no player exists.
 */
package src;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
   private Player player;

   public final void play(String trackName)
   {
      String path = "/" + trackName + ".mid";
      
      InputStream midi = this.getClass().getResourceAsStream(path);
      
      try 
      {         
         player = Manager.createPlayer(midi, "audio/midi");
         player.prefetch();
      }
      catch (Throwable t)
      {
      }
      finally
      {
         // The stream is closed whether or not creation worked; a missing resource gives null, and
         // that close failure is swallowed too.
         try { midi.close(); } catch (Throwable t) { }
      }
   }   
             
   //////////////////////////////////////////////////////////////
   
   public final void close()
   {       
      stop();
      
      if (player != null)
      {
         player.close(); 
         // Cleared so later start and stop calls return early.
         player = null;
      }
   }
   
   //////////////////////////////////////////////////////////////
   
   public final void start(boolean looping) 
   {
      // If already playing a tune, stop it.
      
      stop();
            
      if (player == null) 
         return;
            
      try 
      {
         // Set volume to a third
         
         try
         {
            VolumeControl control;
            
            // Integer division gives level 33.
            if ((control = (VolumeControl) player.getControl("VolumeControl")) != null)
               control.setLevel(100 / 3); 
         }    
         catch (Throwable t)
         {
         }
         
         if (looping)  
            player.setLoopCount(-1);
            
         player.start();
      } 
      catch (Throwable t) 
      {
      }
   }
   
   //////////////////////////////////////////////////////////////

   public final void stop() 
   {
      if (player == null) 
         return;
      
      try 
      {
         player.stop();
      } 
      catch (Throwable t) 
      {
      }
   }
}
