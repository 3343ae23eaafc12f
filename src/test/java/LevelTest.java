import static org.junit.Assert.*;

import org.junit.Test;

/** The level that the shipped script 0 enters, and the camera over it. */
public class LevelTest {

    @Test
    public void mapSizeViewMarginsAndPlacingTheCamera()
    {
        Game.start();
        Game.run(1, new int[] {
            63, 87, 0, 1,       // 0: v0, v1 = map size
            63, 62, 29, 29,     // 4: camera on the far corner tile
            17,                 // 8
            63, 157, 64, 64, 0, 0,  // 9: a tile of margin left and top
            63, 62, 29, 29,     // 15
            17,                 // 19
            63, 62, 0, 0,       // 20
            17 });
        // 30 tiles of 16 pixels make the 480 pixel level.
        assertEquals(30, Game.var(0));
        assertEquals(30, Game.var(1));
        // the 480 pixel level ends at the view's right edge
        assertEquals(480 - 176, ResourceManager.cameraX);
        assertEquals(480 - 176, ResourceManager.cameraY);
        Game.frames(1);
        // 64 margin units are 16 pixels. The view narrows to 176 - 16 = 160, so the far corner
        // puts cameraX at 480 - 160 = 320.
        assertEquals(16, ResourceManager.marginLeft);
        assertEquals(160, ResourceManager.viewW);
        assertEquals(480 - 160, ResourceManager.cameraX);
        Game.frames(1);
        assertEquals(0, ResourceManager.cameraX);
        assertEquals(0, ResourceManager.cameraY);
    }

    @Test
    public void cameraFollowsTheActorOverFrames()
    {
        Game.start();
        Game.run(3, new int[] {
            63, 30, 1,          // 0: mode 1
            34, 3, 0, 3, 0,     // 3: tile (3, 3)
            63, 15,             // 8: follow: the first one places the camera
            17,                 // 10
            34, 9, 0, 3, 0,     // 11: tile (9, 3), 64 pixels right of the view's centre
            63, 15,             // 16
            17,                 // 18
            5, 16, 0 });        // 19
        // After the first placement the camera eases toward its target, so three frames leave it
        // only part of the way there.
        assertTrue(ResourceManager.cameraX > 0 && ResourceManager.cameraX < 64);
        Game.frames(30);
        // Tile 9's centre is 9 * 16 + 8 = 152, and less half the 176 view that gives 64. For row
        // 3, 56 - 88 is below 0, so y rests at 0.
        assertEquals(64, ResourceManager.cameraX);
        assertEquals(0, ResourceManager.cameraY);
    }

    @Test
    public void tileCollision()
    {
        Game.start();
        Game.run(1, new int[] {
            63, 147, 1, 2, 2, 0,    // 0: wall tile (0, 0)
            21, 0,
            63, 147, 1, 5, 5, 0,    // 8: floor tile (3, 3)
            21, 1,
            63, 147, 1, 3, 8, 4,    // 16: tiles 1..5 of row 6
            21, 2,
            63, 147, 1, 3, 8, 5,    // 24: tiles 1..6 of row 6, a pillar at 6
            21, 3,
            17 });
        // compareResult is 1 where the area meets a wall and 0 where it covers floor only.
        assertEquals(1, Game.var(0));
        assertEquals(0, Game.var(1));
        assertEquals(0, Game.var(2));
        assertEquals(1, Game.var(3));
    }
}
