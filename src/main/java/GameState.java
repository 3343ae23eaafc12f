import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game and input state shared by the canvas, the frame loop and the scripts. Input ids are the
 * signed script bytes 1..127: a key code in that range (digits, '*', '#') and the key's game
 * action (Canvas.UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A..D 9..12).
 */
class GameState {

    public static boolean scriptsReady;
    public static boolean lowMemory;
    public static int loadStage;
    public static int frameCounter;

    /** One-shot presses, consumed by the scripts. */
    public static int[] switches = new int[128];
    /** 1 while held, 0 once released. */
    public static int[] triggers = new int[128];
    /** The frame from which a held key counts, 0 when up. */
    public static int[] counters = new int[128];
    /** The id of the key held last, 0 when none. */
    public static int inputState;
    /** Bit n set while game action n is held. */
    public static int moveFlags;

    private static Player music;
    private static Player sound;

    public static void keyChanged(int id, boolean down)
    {
        if(down)
        {
            switches[id] = 1;
            triggers[id] = 1;
            // Stores frame + 1, so a press at frame 0 records 1 and 0 still means the key is up.
            counters[id] = frameCounter + 1;
            inputState = id;
            // Only the game action ids 1..12 have a bit; key code ids such as '0' (48) do not.
            if(id <= 12)
                moveFlags |= 1 << id;
            return;
        }
        triggers[id] = 0;
        counters[id] = 0;
        // Releasing a key other than the one held last leaves inputState as it is.
        if(inputState == id)
            inputState = 0;
        if(id <= 12)
            moveFlags &= ~(1 << id);
    }

    /**
     * Clears the presses. With keepHeld the keys still held stay held.
     */
    public static void clearState(boolean keepHeld)
    {
        // Counters and inputState are cleared even with keepHeld.
        for(int i = 0; i < 128; i++)
        {
            switches[i] = 0;
            counters[i] = 0;
            if(!keepHeld)
                triggers[i] = 0;
        }
        inputState = 0;
        if(!keepHeld)
            moveFlags = 0;
    }

    /**
     * Loops /trackN.mid; track 0 or a track that cannot play leaves the music off.
     */
    public static void setTrack(byte track)
    {
        // A loop count of -1 repeats without end.
        music = play(music, track == 0 ? null : new StringBuffer().append("/track").append(track).append(".mid").toString(), "audio/midi", -1);
    }

    /**
     * Plays /soundN.wav once.
     */
    public static void playSound(int id)
    {
        sound = play(sound, new StringBuffer().append("/sound").append(id).append(".wav").toString(), "audio/x-wav", 1);
    }

    private static Player play(Player old, String name, String type, int loops)
    {
        try
        {
            // The old player is closed first, so track 0 or a track that fails still stops what
            // was playing.
            if(old != null)
                old.close();
            InputStream in = name == null ? null : ResourceManager.openResource(name);
            if(in == null)
                return null;
            Player player = Manager.createPlayer(in, type);
            player.setLoopCount(loops);
            player.start();
            return player;
        }
        catch(Exception _ex)
        {
            // Any failure leaves no player, and the next call starts from null.
            return null;
        }
    }
}
