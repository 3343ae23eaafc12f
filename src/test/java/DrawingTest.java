import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** What scripts draw reaches the screen through the finished frame slot. */
public class DrawingTest {

    /**
     * The colour the asserts expect at pixels no draw call of the script covers.
     */
    private static final int FLOOR = 0x206020;

    private static Image paint()
    {
        Image screen = Image.createImage(176, 176);
        // false paints as right after a frame was built.
        ScriptActor.paintScene(screen.getGraphics(), false);
        return screen;
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so only the colour is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void spritesObjectsShapesClipImagesAndText()
    {
        Game.start();
        Game.run(1, new int[] {
            63, 62, 0, 0,               // 0: camera at (0, 0)
            34, 4, 0, 4, 0,             // 4: tile (4, 4): pixel (72, 72)
            63, 125, 1, 0,              // 9: a still copy with frame 1
            34, 8, 0, 4, 0,             // 13: pixel (136, 72)
            25, 0,                      // 18: sprite frame 0
            63, 1, 1,                   // 20: screen coordinates, 22 pixel cells
            18, 10, 100, 0,             // 23: at (10, 100)
            32, 255, 0, 0,              // 27
            33, 1, 0, 64, 0, 64, 0, 0, 0, 0, 0,     // 31: filled 22 x 22
            32, 0, 0, 255,              // 42
            18, 40, 100, 0,             // 46: at (40, 100)
            33, 0, 0, 64, 0, 64, 0, 0, 0, 0, 0,     // 50: outline 22 x 22
            63, 231, 64, 0, 32, 0, 0, 0, 0, 0,      // 61: clip to 22 x 11
            32, 0, 255, 0,              // 71
            33, 1, 0, 64, 0, 64, 0, 0, 0, 0, 0,     // 75: filled, clipped
            63, 231, 0, 0, 0, 0, 0, 0, 0, 0,        // 86: no clip
            63, 134, 1, 63, 139, 0,     // 96: one image, index 0
            63, 136, 'l', 'o', 'g', 'o', '.', 'p', 'n', 'g', 0, // 102
            18, 100, 10, 0,             // 113: at (100, 10)
            63, 138, 0, 0,              // 117: the image
            32, 255, 255, 255,          // 121
            18, 10, 10, 0,              // 125: at (10, 10)
            27, 2, 0, 0,                // 129: text slot 0
            17,                         // 133
            17,                         // 134: draws nothing
            5, 134, 0 });
        Image screen = paint();
        assertEquals(0xe02020, pixel(screen, 67, 67));      // the copy's frame 1
        assertEquals(FLOOR, pixel(screen, 64, 64));         // its transparent corner
        assertEquals(0xf0d020, pixel(screen, 136, 72));     // the sprite
        assertEquals(0xff0000, pixel(screen, 20, 110));     // filled box
        assertEquals(0x0000ff, pixel(screen, 40, 115));     // outline edge
        assertEquals(FLOOR, pixel(screen, 50, 115));        // outline inside
        // The clip spans y 100 to 110, so y 105 shows the green box.
        assertEquals(0x00ff00, pixel(screen, 50, 105));     // clipped box, inside the clip
        // x 61 is the outline's right edge: drawRect gets 22 - 1 = 21 and covers 40 to 61. y 115
        // lies below the clip, so the green box does not cover it.
        assertEquals(0x0000ff, pixel(screen, 61, 115));     // and outside it
        assertEquals(0xf08000, pixel(screen, 110, 15));     // the image
        boolean text = false;
        for(int x = 10; x < 40; x++)
            for(int y = 10; y < 24; y++)
                text |= pixel(screen, x, y) == 0xffffff;
        assertTrue(text);
        // paints without a new frame keep the same slot
        assertEquals(0xf0d020, pixel(paintKeeping(), 136, 72));
        // After another frame the sprite drawn once is gone, while the still copy is drawn again
        // every frame.
        Game.frames(1);
        screen = paint();
        assertEquals(FLOOR, pixel(screen, 136, 72));
        assertEquals(0xe02020, pixel(screen, 67, 67));
    }

    private static Image paintKeeping()
    {
        Image screen = Image.createImage(176, 176);
        ScriptActor.paintScene(screen.getGraphics(), true);
        return screen;
    }

    @Test
    public void leftAndTopAnchoredTextBox()
    {
        Game.start();
        Game.run(1, new int[] {
            34, 4, 0, 4, 0,             // 0: pixel (72, 72)
            63, 31, 2, 5, 0, 0,         // 5: slot 0 and 5, anchored left and top
            17 });
        ScriptActor actor = ScriptActor.actors[0];
        Font font = Font.getDefaultFont();
        // The box grows right and down from the actor's pixel, as the anchor is left and top.
        assertEquals(72, actor.left);
        assertEquals(72 + font.stringWidth("Steps: "), actor.right);
        assertEquals(72, actor.top);
        assertEquals(72 + font.getHeight(), actor.bottom);
    }
}
