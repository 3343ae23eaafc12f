import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Keys from the canvas, save and load, quitting and the exit code. */
public class InputTest {

    @Test
    public void keyPressAndReleaseReachTheScripts()
    {
        Game.start();
        // The key is pressed before run, so the press must outlast resetState for the check at 4
        // to see it.
        CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.RIGHT));
        Game.run(1, new int[] {
            3, 0, 0, 0,         // 0: v0 = 0
            19, 5, 13, 0,       // 4: RIGHT pressed: to 13, consumed
            3, 0, 9, 0,         // 8: skipped
            17,                 // 12
            19, 5, 21, 0,       // 13: consumed already: no jump
            3, 1, 1, 0,         // 17: v1 = 1
            47, 5, 26, 0,       // 21: RIGHT held: to 26
            17,                 // 25
            3, 2, 1, 0,         // 26: v2 = 1
            46, 5, 35, 0,       // 30: RIGHT's counter set: to 35, cleared
            17,                 // 34
            3, 3, 1, 0,         // 35: v3 = 1
            63, 84, 4,          // 39: v4 = input state
            63, 165,            // 42: compareResult = move flags
            21, 5,              // 44: v5
            17,                 // 46
            47, -5, 52, 0,      // 47: RIGHT released: to 52
            17,                 // 51
            63, 84, 6,          // 52: v6 = input state
            63, 165,            // 55
            21, 7,              // 57: v7 = move flags
            17 });
        assertEquals(0, Game.var(0));
        assertEquals(1, Game.var(1));
        assertEquals(1, Game.var(2));
        assertEquals(1, Game.var(3));
        // The input state holds the action itself, and the move flags hold it as a bit: 1 << 5 =
        // 32 for RIGHT.
        assertEquals(Canvas.RIGHT, Game.var(4));
        assertEquals(1 << Canvas.RIGHT, Game.var(5));
        CGame.canvas.keyReleased(CGame.canvas.getKeyCode(Canvas.RIGHT));
        // Opcode 17 ended the last frame at 46, so this frame resumes at 47, where the release is
        // seen.
        Game.frames(1);
        assertEquals(0, Game.var(6));
        assertEquals(0, Game.var(7));
    }

    @Test
    public void savedValuesComeBackAfterARestart() throws Exception
    {
        Game.start();
        Game.run(1, new int[] {
            3, 0, 0x39, 0x30,   // 0: v0 = 12345
            0xbf, 1, 2, 0, 3,   // 4: save slot 3 = v0
            63, 38,             // 9: write the save
            21, 1,              // 11: v1 = compareResult
            17 });
        assertEquals(1, Game.var(1));
        // A fresh zeroed buffer, so slot 3 can only come back through the read from the record
        // store.
        ScriptActor.saveBuffer = new byte[1600];
        Game.start();
        Game.run(1, new int[] {
            63, 39,             // 0: read the save
            21, 0,              // 2: v0 = compareResult
            63, 3, 1, 3,        // 4: v1 = save slot 3
            17 });
        assertEquals(1, Game.var(0));
        assertEquals(12345, Game.var(1));
        // With the record store gone, the read reports 0 in compareResult.
        RecordStore.deleteRecordStore("Elocom");
        Game.run(1, new int[] { 63, 39, 21, 0, 17 });
        assertEquals(0, Game.var(0));
    }

    @Test
    public void quitAndAFailingScriptStopTheFrameLoopAndTheExitCodeIsActedOn()
    {
        Game.start();
        Game.run(1, new int[] { 63, 24 });
        assertFalse(CGame.running);
        Game.run(1, new int[] { 5, 0, 1 });     // a jump past the script's end
        assertFalse(CGame.running);
        // Setting an exit code keeps the frame loop running, and only frameDone acts on it.
        Game.run(1, new int[] { 63, 161, 3, 17 });
        assertTrue(CGame.running);
        CGame.frameDone();
        assertFalse(CGame.running);
        // exitCode is static, so zero it and no later test inherits a pending exit.
        ResourceManager.exitCode = 0;
    }
}
