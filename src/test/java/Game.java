import org.microemu.app.Headless;

/**
 * Test helper: sets up MicroEmulator's device once and runs script bytes as actor 0's script.
 */
class Game {

    private static boolean ready;

    /**
     * Runs once per JVM: the emulator, canvas and 176 by 176 screen are shared by every test
     * class.
     */
    private static void device()
    {
        if(ready)
            return;
        ready = true;
        Headless.main(new String[0]);
        CGame.canvas = new CGame.GameCanvas();
        ResourceManager.screenW = 176;
        ResourceManager.screenH = 176;
    }

    /** Starts the game on the shipped script bank, which enters level 1. */
    static void start()
    {
        device();
        // the camera mode a fresh launch has
        ResourceManager.mode = 0;
        CGame.running = true;
        ScriptActor.startGame(null);
    }

    /** Replaces the running script with code and runs it for the given frames from pc 0. */
    static void run(int frames, int[] code)
    {
        // Each int is cut to a signed byte, so 0xe8 and -7 both go in as written in the tests.
        byte[] bytes = new byte[code.length];
        for(int i = 0; i < code.length; i++)
            bytes[i] = (byte)code[i];
        ScriptActor.dataPage1 = bytes;
        // as enterLevel leaves it: actor 0 is never culled
        ScriptActor.resetState();
        ScriptActor.actors[0].margin = -1;
        frames(frames);
    }

    static void frames(int frames)
    {
        // A quit or a failing script leaves running false, so set it again or these frames would
        // not run.
        CGame.running = true;
        for(int i = 0; i < frames; i++)
            ScriptActor.updateActors();
    }

    static int var(int id)
    {
        return ScriptActor.variables[id];
    }
}
