import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Text slots; a script byte minus 2 names the slot. */
public class TextTest {

    @Test
    public void loadJoinInsertReadCutCopyAndMeasure()
    {
        Game.start();
        Game.run(1, new int[] {
            63, 124, 's', 'l', 'o', 't', 's', '.', 't', 'x', 't', 0,  // 0: load /slots.txt
            63, 80, 5, 2,       // 12: slot 3 = slot 0
            63, 13, 5, 3,       // 16: slot 3 += slot 1
            63, 119, 5, 5, 34, 1,   // 20: insert 34 at 5 in slot 3
            63, 177, 0, 5,      // 26: v0 = the number in slot 3
            63, 177, 1, 4,      // 30: v1 = the number in slot 2
            63, 79, 4,          // 34: cut slot 2
            63, 177, 2, 4,      // 37: v2 = the number in slot 2
            63, 17, 2, 10, 11,  // 41: v10, v11 = size of slot 0 in grid units
            63, 80, 3, 5,       // 46: slot 1 = slot 3, as far as slot 1 has room
            17 });
        assertEquals("Hello34World", ResourceManager.getString(3));
        // The copy is cut to slot 1's room, which leaves the first seven characters.
        assertEquals("Hello34", ResourceManager.getString(1));
        assertEquals(34, Game.var(0));
        assertEquals(12, Game.var(1));
        // Cutting leaves the slot empty, and an empty slot reads as the number 0.
        assertEquals("", ResourceManager.getString(2));
        assertEquals(0, Game.var(2));
        Font font = Font.getDefaultFont();
        // Sizes come in units of 64 per 16 pixels, four per pixel, so a 40-pixel string reads 160.
        assertEquals(font.stringWidth("Hello") * 64 / 16, Game.var(10));
        assertEquals(font.getHeight() * 64 / 16, Game.var(11));
    }
}
