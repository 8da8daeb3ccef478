/*
 * Loads images from the application's resource root and manages an array of MIDI players indexed
 * by the BACKGROUND, SELECT_MIDI and MOVE_MIDI slot constants. initPlayers must run first to
 * allocate the array. playMidi then builds and realizes a player in a slot, and playOnce or
 * playLoop starts it. The other player methods inspect, stop or free slots, returning quietly when
 * the array was never allocated. The static key-code and sound flags are read by the canvases to
 * map soft keys and to decide whether playMidi does anything.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Image loading and MIDI playback helpers.
 */
public class MediaUtil
{
    /**
     * Slots are indexed by the id constants below, and a null entry means no player is loaded for
     * that id.
     */
    private static Player[] players;
    
    public static final int MOVE_MIDI = 2;
    
    public static final int SELECT_MIDI = 1;
    
    public static final int BACKGROUND = 0;
    
    public static final int[] removedCells = 
    {
        41,
        47,
        53
    };
    
    /**
     * Default soft key codes: MenuCanvas turns a press of either into its internal -10006 or
     * -10007, and with softKeyMapped set it also accepts the negated codes.
     */
    public static int leftSoftKey = -6;
    
    public static int rightSoftKey = -7;
    
    public static boolean softKeyMapped = false;
    
    public static boolean soundEnabled = true;
    
    static final String resourceNames[] =
    {
        "splash.png",
        "menu.png",
        "win.png",
        "menu1.png",
        "menu2.png",
        "menu_l.png",
        "gen.png",
        "board.png",
        "button.png",
        "1s.png",
        "2s.png",
        "3s.png",
        "4s.png",
        "5s.png",
        "6s.png",
        "7s.png",
        "8s.png",
        "9s.png",
        "1.png",
        "2.png",
        "3.png",
        "4.png",
        "5.png",
        "6.png",
        "7.png",
        "8.png",
        "9.png",
        "1b.png",
        "2b.png",
        "3b.png",
        "4b.png",
        "5b.png",
        "6b.png",
        "7b.png",
        "8b.png",
        "9b.png",
        "port.properties",
        "SudokuApp.properties",
    };
    
    /**
     * Prefixes a slash so the name resolves from the resource root; on any failure it returns a
     * blank 10x10 image, so callers never receive null.
     */
    public  static Image loadImage(String filename)
    {
        Image img;
        try
        {
            img = Image.createImage("/"+filename);
        }
        catch(Exception ex )
        {
            img = Image.createImage( 10,10 );
        }
        return img;
    }    
    
    /**
     * Replaces the slot array with i empty slots without deallocating players already held; i must
     * exceed the largest id used, so at least 3 for the constants here.
     */
    public  static boolean initPlayers(int i)
    {
        players = new Player[i];
        return true;
    }
    
    /**
     * With sound off this reports success without creating anything. Otherwise any player already
     * in the slot is deallocated first, then the new one is realized but not started, which is
     * left to playOnce or playLoop.
     */
    public static boolean playMidi(InputStream is, int id)
    {
        if (soundEnabled) 
        {
            try
            {
                if( players[id] != null)
                {
                    players[id].deallocate();
                    players[id] = null;
                    System.gc();
                }
                players[id] = Manager.createPlayer(is, "audio/midi" );
                players[id].realize();
                Thread.sleep(60);
                VolumeControl vc = ((VolumeControl) players[id].getControl("VolumeControl") );
                // Select and move effects play at level 50, and every other slot, BACKGROUND
                // included, plays at 90.
                if (id == SELECT_MIDI
                || id == MOVE_MIDI)
                    vc.setLevel(50);
                else
                    vc.setLevel(90);
                return true;
            }
            catch(Exception ex )
            {
                // A failed load leaves the slot empty, so later play and query calls skip it.
                players[id] = null;
                System.out.println("err "+ex.getMessage());
                return false;
            }
        }
        else return true;
    }
    
    public  static void playOnce(int id)
    {
        if( players == null ) return;
        if( players[id] == null )
            return;
        try
        {
            players[id].setLoopCount(1);
            players[id].start();
            Thread.sleep(60);
        }
        catch( Exception ex )
        {
            System.out.println("error "+ex.getMessage());
        }
    }
   
    public  static void playLoop(int id)
    {
        if( players == null ) return;
        if( players[id] == null )
            return;
        try
        {
            // Loop count -1 repeats the background track until it is stopped; other slots play
            // once.
            if (id == BACKGROUND)
                players[id].setLoopCount(-1);
            else
                players[id].setLoopCount(1);
            
            players[id].start();
            Thread.sleep(60);
        }
        catch( Exception ex )
        {
            System.out.println("error "+ex.getMessage());
        }
    }
   
    public static boolean isPlaying(int id)
    {
        if( players == null ) return false;
        if( players[id] == null )
            return false;
        try
        {
            // Only the STARTED state counts, so realized or stopped players report false.
            if(players[id].getState() == Player.STARTED)
                return true;
            return false;
        }
        catch(Exception ex )
        {
        }
        return false;
    }
    
    public static void stopAll()
    {
        if( players == null ) return;
        // Each player is stopped but kept, so playOnce or playLoop can start it again.
        for(int j=0; j<players.length; j++)
        {
            stopPlayer(j);
        }
    }
    
    public static void stopPlayer(int idx)
    {
        if( players == null ) return;
        if( players[idx] == null )
            return;
        try
        {
            players[idx].stop();
        }
        catch(Exception ex )
        {
        }
    }
    
    public static void releaseMusic()
    {
        if( players == null ) return;
        // Only the background slot is freed; effect players stay allocated.
        if(players[BACKGROUND] != null)
        {
            players[BACKGROUND].deallocate();
            players[BACKGROUND] = null;
            System.gc();
        }
    }
}
