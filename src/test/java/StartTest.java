/*
 * Checks that starting the game leaves the scripts ready and a level with 16-pixel tiles and 30
 * map columns.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startGameRunsScriptZeroWhichEntersTheLevel()
    {
        // Game.start sets the device up only once, so it also works after other tests.
        Game.start();
        assertEquals(1, ScriptActor.cacheKeys[7]);
        assertTrue(GameState.scriptsReady);
        assertEquals(16, ResourceManager.tileWidth);
        assertEquals(30, ResourceManager.mapCols);
        assertEquals(-8, ScriptActor.level.frameOffsetX((short)0));
    }
}
