import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resources, text slots, the level layout and camera, and the frame slots that ScriptActor draws
 * into. All state is static.
 */
class ResourceManager {

    private static final int TL = Graphics.TOP | Graphics.LEFT;

    /* ---- Call stack: caller index, pc high byte, pc low byte per call ---- */
    public static byte[] stack = new byte[96];
    public static int stackPointer;
    public static int runIndex;

    /* ---- Left for the frame loop ---- */
    public static int soundId;
    public static byte exitCode;

    /* ---- Text slots: slot i spans stringOffsets[i] to stringOffsets[i+1] of textBytes ---- */
    public static byte[] textBytes;
    public static short[] stringOffsets;
    /** The number read from each slot, -1 when it must be read again. */
    public static int[] slotCache;

    /* ---- Layout and camera; positions ending in X/Y without "camera" are in 1/128 pixel ---- */
    public static int screenW, screenH;
    public static int tileWidth = 16, tileHeight = 16;
    public static int viewW, viewH, viewPxW, viewPxH, viewSpanX, viewSpanY, maxScrollX, maxScrollY;
    public static int levelW, levelH, tileCols, tileRows, visibleCols, visibleRows, visibleW, visibleH;
    public static int halfViewW, halfViewH, offsetX, offsetY;
    public static short marginLeft, marginTop, marginRight, marginBottom;
    public static int cameraX, cameraY, curX, curY, lastX, lastY, scrollSpeedX, scrollSpeedY;
    /** Camera mode (ext 30): 1 and 5 follow the actor that runs ext 15. */
    public static int mode;
    public static boolean sceneFlag, visibleChanged;
    /** Map size in tiles. */
    public static int mapCols, mapRows;
    /** The part of the map the level spans, in tiles. */
    public static int destX, destY, destW, destH;
    /** -1 none, 0 a horizontal wipe, 1 a vertical wipe. */
    public static int pendingTransition = -1;
    private static int transitionStep;
    public static boolean noBackground;
    public static Image backgroundImage;
    public static int backgroundCols;
    /** The sprite set; its frames are cells of the tile size. */
    public static Image spriteSetImage;
    public static int spriteSetCols, spriteSetRows;
    /** The background tiles around the camera, drawn from map cell (bufferCol, bufferRow). */
    public static Image backgroundBuffer;
    private static int bufferCol, bufferRow;
    /** The tile drawn in each cell of backgroundBuffer. */
    public static short[] bufferTiles;
    /** The map: a byte a cell, tile index in bits 0-5, collision bits in 6-7. */
    public static byte[] mapCells;
    /** Where no tile is drawn. */
    public static int keyColor;
    public static boolean loading, repaintEnabled;
    public static byte progress;

    /* ---- Drawing ---- */
    public static short colorR, colorG, colorB;
    public static boolean repaintFlag;
    /** In screen coordinates; clipW 0 is no clip. */
    public static int clipX, clipY, clipW, clipH;
    /** The draw calls of each frame slot. */
    private static Vector[] slots = { new Vector(), new Vector(), new Vector() };
    /**
     * Three slots let one be built while another is shown. Both must be set again whenever the
     * slots are emptied.
     */
    private static int buildSlot = 1, shownSlot = 2;

    public static InputStream openResource(String name)
    {
        return ResourceManager.class.getResourceAsStream(name);
    }

    public static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException
    {
        while(length > 0)
        {
            int n = in.read(buffer, offset, length);
            // read returns -1 at the end of data, so this throws instead of looping forever.
            if(n < 0)
                throw new IOException("end of data");
            offset += n;
            length -= n;
        }
    }

    /**
     * A script's length: three bytes, little-endian.
     */
    public static int readScriptLength(InputStream in) throws IOException
    {
        // Bytes 0x10 0x27 0x00 give 0x2710 = 10000.
        return in.read() & 0xff | (in.read() & 0xff) << 8 | (in.read() & 0xff) << 16;
    }

    /**
     * A missing image comes back 1 pixel wide. With a mask, the pixels of the colour at the
     * mask image's top left corner turn transparent.
     */
    public static Image loadImage(String path, String maskPath)
    {
        Image image;
        try
        {
            image = Image.createImage(path);
        }
        catch(Exception _ex)
        {
            // A failed mask load also lands here, and that 1x1 image's pixel becomes the key.
            return Image.createImage(1, 1);
        }
        if(maskPath == null)
            return image;
        int[] key = new int[1];
        // The key is the colour at the mask's top left corner. The comparison below ignores alpha.
        loadImage(maskPath, null).getRGB(key, 0, 1, 0, 0, 1, 1);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for(int i = 0; i < rgb.length; i++)
            if(((rgb[i] ^ key[0]) & 0xffffff) == 0)
                rgb[i] = 0;
        // Pixels set to 0 have alpha 0, so with processAlpha they draw as transparent.
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Forgets the loaded images and frames and reads the text file again.
     */
    public static void resetCache()
    {
        backgroundImage = null;
        spriteSetImage = null;
        backgroundBuffer = null;
        for(int i = 0; i < 3; i++)
            slots[i].removeAllElements();
        // ScriptActor.startGame builds the first frame in slot 1.
        buildSlot = 1;
        shownSlot = 2;
        // Reading the text again also drops any text that setString wrote into the slots.
        loadTextFile(ScriptActor.textFileName);
    }

    /* ---- Text slots ---- */

    /**
     * Each line of the file is a slot; its text ends at '|', a 0 byte or the line's end, and
     * what follows is room for longer text.
     */
    public static void loadTextFile(String name)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // A missing file leaves textBytes empty and no slots at all.
            InputStream in = openResource(new StringBuffer().append("/").append(name).toString());
            for(int b = in.read(); b >= 0; b = in.read())
                out.write(b);
            in.close();
        }
        catch(Exception _ex) { }
        textBytes = out.toByteArray();
        int count = 0;
        for(int i = 0; i < textBytes.length; i++)
            if(textBytes[i] == '\n' || i == textBytes.length - 1)
                count++;
        stringOffsets = new short[count + 1];
        slotCache = new int[count];
        count = 0;
        for(int i = 0; i < textBytes.length; i++)
            if(textBytes[i] == '\n' || i == textBytes.length - 1)
            {
                stringOffsets[++count] = (short)(i + 1);
                slotCache[count - 1] = -1;
            }
    }

    public static byte getByte(int offset)
    {
        return textBytes[offset];
    }

    public static void setByte(int offset, byte value)
    {
        textBytes[offset] = value;
    }

    public static String getString(int slot)
    {
        StringBuffer text = new StringBuffer();
        for(int i = stringOffsets[slot]; i < stringOffsets[slot + 1]; i++)
        {
            byte b = textBytes[i];
            if(b == '|' || b == 0 || b == '\n' || b == '\r')
                break;
            // Each byte becomes a char from 0 to 255.
            text.append((char)(b & 0xff));
        }
        return text.toString();
    }

    /**
     * Writes s into the slot as far as it has room, then a 0 byte where room is left.
     */
    public static void setString(int slot, String s)
    {
        int at = stringOffsets[slot];
        int end = stringOffsets[slot + 1];
        for(int i = 0; i < s.length() && at < end; i++)
            textBytes[at++] = (byte)s.charAt(i);
        // When the text fills the slot no 0 is written; getString stops at the slot's end anyway.
        if(at < end)
            textBytes[at] = 0;
        // The cached number no longer matches the text, so the slot must be read again.
        slotCache[slot] = -1;
    }

    /**
     * The first whole number in the slot's text, 0 when there is none.
     */
    public static int readStat(int slot)
    {
        // A slot whose number really is -1 is parsed again on every call.
        if(slotCache[slot] != -1)
            return slotCache[slot];
        String s = getString(slot);
        int i = 0;
        while(i < s.length() && (s.charAt(i) < '0' || s.charAt(i) > '9'))
            i++;
        // A '-' counts only directly before the first digit: "HP -5" gives -5, "- 5" gives 5. With
        // no digits i reaches the end, so the result is 0.
        boolean negative = i > 0 && i < s.length() && s.charAt(i - 1) == '-';
        int value = 0;
        for(; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++)
            value = value * 10 + s.charAt(i) - '0';
        slotCache[slot] = negative ? -value : value;
        return slotCache[slot];
    }

    public static int getTextWidth(int slot)
    {
        return Font.getDefaultFont().stringWidth(getString(slot));
    }

    public static int getTextHeight(int slot)
    {
        return Font.getDefaultFont().getHeight();
    }

    /* ---- Layout and camera ---- */

    /**
     * Reads /NAME.map: tile width and height (a byte each), the map's columns and rows
     * (big-endian shorts), then a byte a cell, row by row. The level spans the map from cell
     * (x, y).
     */
    public static boolean loadBackground(String name, int x, int y)
    {
        try
        {
            DataInputStream in = new DataInputStream(openResource(new StringBuffer().append("/").append(name).append(".map").toString()));
            tileWidth = in.readUnsignedByte();
            tileHeight = in.readUnsignedByte();
            mapCols = in.readUnsignedShort();
            mapRows = in.readUnsignedShort();
            mapCells = new byte[mapCols * mapRows];
            in.readFully(mapCells);
            in.close();
        }
        catch(Exception _ex)
        {
            return false;
        }
        destX = x;
        destY = y;
        // The level runs from the start cell to the map's far edge.
        destW = mapCols - x;
        destH = mapRows - y;
        return true;
    }

    /**
     * Sets the level size from destW/destH, then the view values from the screen and margins.
     */
    public static void updateLayout()
    {
        levelW = destW * tileWidth;
        levelH = destH * tileHeight;
        viewW = (screenW - marginLeft) - marginRight;
        viewH = (screenH - marginTop) - marginBottom;
        // The width is rounded up by a whole tile when it is not a multiple, so a
        // partly visible tile column still gets drawn.
        if(viewW % tileWidth == 0)
            viewPxW = viewW;
        else
            viewPxW = viewW + tileWidth;
        if(viewH % tileHeight == 0)
            viewPxH = viewH;
        else
            viewPxH = viewH + tileHeight;
        // This is half the view in 1/128 pixel. A view 176 wide gives 11264 = 88 * 128.
        viewSpanX = viewW << 6;
        // A level 320 wide gives 40960 - 11264 = 29696. The centre then stays between 88 and 232
        // pixels.
        maxScrollX = (levelW << 7) - viewSpanX;
        viewSpanY = viewH << 6;
        maxScrollY = (levelH << 7) - viewSpanY;
        tileCols = viewPxW / tileWidth;
        tileRows = viewPxH / tileHeight;
        // One extra column and row, since a camera between tile edges shows part of one more tile.
        visibleCols = tileCols + 1;
        visibleRows = tileRows + 1;
        visibleW = visibleCols * tileWidth;
        visibleH = visibleRows * tileHeight;
        halfViewW = viewW >> 1;
        halfViewH = viewH >> 1;
        offsetX = halfViewW << 7;
        offsetY = halfViewH << 7;
    }

    /**
     * Keeps the camera's centre curX/curY far enough inside the level that the view stays on it.
     */
    public static void clampCamera()
    {
        // The lower bound is checked last, so a level smaller than the view puts the centre at
        // viewSpanX/viewSpanY.
        if(curX > maxScrollX)
            curX = maxScrollX;
        if(curX < viewSpanX)
            curX = viewSpanX;
        if(curY > maxScrollY)
            curY = maxScrollY;
        if(curY < viewSpanY)
            curY = viewSpanY;
    }

    /**
     * In modes 1 and 5 the camera moves a quarter of the way to lastX/lastY each frame, or at
     * once when sceneFlag asks.
     */
    private static void scrollCamera()
    {
        if(mode != 1 && mode != 5)
            return;
        // The subtraction comes before the shift. It turns the target centre in 1/128 pixel into
        // the camera's top left in pixels.
        int dx = (lastX - offsetX >> 7) - cameraX;
        int dy = (lastY - offsetY >> 7) - cameraY;
        // dx 10 moves 2, dx -10 moves -2. dx 3 moves the whole 3, because a quarter rounds to 0.
        scrollSpeedX = sceneFlag || dx / 4 == 0 ? dx : dx / 4;
        scrollSpeedY = sceneFlag || dy / 4 == 0 ? dy : dy / 4;
        sceneFlag = false;
        if(scrollSpeedX == 0 && scrollSpeedY == 0)
            return;
        cameraX += scrollSpeedX;
        cameraY += scrollSpeedY;
        if(backgroundBuffer != null)
            rebuildView();
    }

    /**
     * The map cell at (col, row) of the level, -1 outside it.
     */
    private static int cell(int col, int row)
    {
        if(col < 0 || row < 0 || col >= destW || row >= destH || destX + col >= mapCols || destY + row >= mapRows)
            return -1;
        // The mask keeps a cell's collision bits from turning the value negative.
        return mapCells[(destY + row) * mapCols + destX + col] & 0xff;
    }

    /**
     * 1 when a cell of row, from col to span pixels further right, has one of the collision bits
     * in kind; outside the level every cell collides.
     */
    public static int checkCollision(int kind, int col, int row, int span)
    {
        // Covers span / tileWidth further cells: span 20 with tiles 16 checks 2 cells. Outside the
        // level, -1 >> 6 keeps every bit set, so any non-zero kind collides.
        for(int c = col; c <= col + span / tileWidth; c++)
            if((cell(c, row) >> 6 & kind) != 0)
                return 1;
        return 0;
    }

    /**
     * Makes the background buffer for the current view size and draws it.
     */
    public static void rebuildTiles()
    {
        backgroundBuffer = Image.createImage(visibleW, visibleH);
        bufferTiles = new short[visibleCols * visibleRows];
        for(int i = 0; i < bufferTiles.length; i++)
            bufferTiles[i] = -2;
        rebuildView();
    }

    /**
     * Draws into the buffer the tiles around the camera that differ from those it holds.
     */
    public static void rebuildView()
    {
        bufferCol = cameraX / tileWidth;
        bufferRow = cameraY / tileHeight;
        Graphics g = backgroundBuffer.getGraphics();
        for(int row = 0; row < visibleRows; row++)
            for(int col = 0; col < visibleCols; col++)
            {
                int value = cell(bufferCol + col, bufferRow + row);
                int tile = value < 0 ? -1 : value & 0x3f;
                int i = row * visibleCols + col;
                if(bufferTiles[i] == tile)
                    continue;
                bufferTiles[i] = (short)tile;
                int x = col * tileWidth;
                int y = row * tileHeight;
                // The clip lets drawing the whole tile image show only this one tile.
                g.setClip(x, y, tileWidth, tileHeight);
                g.setColor(keyColor);
                // keyColor goes first, so cells outside the level and the gaps in a tile show it.
                g.fillRect(x, y, tileWidth, tileHeight);
                if(tile >= 0 && backgroundImage != null)
                    g.drawImage(backgroundImage, x - tile % backgroundCols * tileWidth, y - tile / backgroundCols * tileHeight, TL);
            }
    }

    /* ---- Frame slots ---- */

    /**
     * Starts a frame: the camera takes its step and the slot being built is emptied.
     */
    public static void resetFrame()
    {
        scrollCamera();
        // Only the slot being built is emptied; the shown slot keeps its calls.
        slots[buildSlot].removeAllElements();
    }

    /**
     * Marks text slots from..to to be read again, so numbers read by scripts follow the text.
     */
    public static void clearRange(int from, int to)
    {
        // Stops at the slot count, so a too large `to` is harmless.
        for(int i = from; i <= to && i < slotCache.length; i++)
            slotCache[i] = -1;
    }

    /**
     * Draw calls from now on go to slot.
     */
    public static void activateSlot(int slot)
    {
        buildSlot = slot;
    }

    /**
     * paintLevel shows slot.
     */
    public static void useSlot(int slot)
    {
        shownSlot = slot;
    }

    private static void record(int kind, boolean fixed, int x, int y, int w, int h, int a, int b, Object what)
    {
        // Fixed calls are in screen coordinates; the others are shifted into the view by the
        // margins.
        int dx = fixed ? 0 : marginLeft;
        int dy = fixed ? 0 : marginTop;
        // Colour and clip are captured now, so later changes leave recorded calls alone. Layout: 0
        // kind, 1-2 x y, 3-4 w h, 5-6 a b, 7 colour, 8 fixed, 9-12 clip.
        slots[buildSlot].addElement(new Object[] { new int[] { kind, x + dx, y + dy, w, h, a, b,
            colorR << 16 | colorG << 8 | colorB, fixed ? 1 : 0, clipX, clipY, clipW, clipH }, what });
    }

    /**
     * Sprite frame `frame` at (x, y), placed by the level's frame box.
     */
    public static void drawSelfSprite(boolean fixed, short frame, int x, int y)
    {
        record(1, fixed, x, y, 0, 0, frame, 0, null);
    }

    /**
     * Kinds 3 and 4: text slot id, followed by param unless it is -32768. Kind 5: param alone,
     * padded to (id & 15) digits with '0', or with spaces when id >> 4 is not 0. alignH and
     * alignV: 0 left/top, 1 centre, 2 right/bottom.
     */
    public static void drawText(boolean fixed, int kind, int x, int y, int alignH, int alignV, int id, int param)
    {
        StringBuffer text = new StringBuffer();
        if(param != -32768)
            text.append(param);
        if(kind == 5)
            while(text.length() < (id & 15))
                text.insert(0, id >> 4 == 0 ? '0' : ' ');
        else
            text.insert(0, getString(id));
        record(kind, fixed, x, y, 0, 0, alignH, alignV, text.toString());
    }

    /**
     * Shape 6 a filled box, 7 an outline, 9 a filled ellipse; 8 sets the clip.
     */
    public static void drawBox(boolean fixed, short shape, int x, int y, int w, int h)
    {
        if(shape != 8)
        {
            record(shape, fixed, x, y, w, h, 0, 0, null);
            return;
        }
        // Stored in screen coordinates. It applies to every call recorded afterwards until it is
        // set again.
        clipX = fixed ? x : x + marginLeft;
        clipY = fixed ? y : y + marginTop;
        clipW = w;
        clipH = h;
    }

    public static void drawSprite(boolean fixed, int imgIndex, int x, int y)
    {
        record(2, fixed, x, y, 0, 0, 0, 0, ScriptActor.images[imgIndex]);
    }

    /**
     * The background at the camera, the shown slot's draw calls over it, then any transition.
     */
    public static void paintLevel(Graphics g, TileMap level)
    {
        g.setClip(0, 0, screenW, screenH);
        g.setColor(keyColor);
        g.fillRect(0, 0, screenW, screenH);
        if(!noBackground && backgroundBuffer != null)
        {
            g.setClip(marginLeft, marginTop, viewW, viewH);
            // The buffer starts at map cell (bufferCol, bufferRow). The camera's offset into that
            // cell shifts the buffer left and up.
            g.drawImage(backgroundBuffer, marginLeft + bufferCol * tileWidth - cameraX, marginTop + bufferRow * tileHeight - cameraY, TL);
        }
        Vector calls = slots[shownSlot];
        for(int i = 0; i < calls.size(); i++)
        {
            Object[] call = (Object[])calls.elementAt(i);
            paintCall(g, level, (int[])call[0], call[1]);
        }
        if(pendingTransition < 0)
            return;
        g.setClip(0, 0, screenW, screenH);
        g.setColor(keyColor);
        // Each paint takes a step: the cover shrinks from 7/8 of the screen to nothing over 8
        // paints, then resets.
        int left = 8 - ++transitionStep;
        if(pendingTransition == 0)
            g.fillRect(0, 0, screenW * left / 8, screenH);
        else
            g.fillRect(0, 0, screenW, screenH * left / 8);
        if(left == 0)
        {
            pendingTransition = -1;
            transitionStep = 0;
        }
    }

    private static void paintCall(Graphics g, TileMap level, int[] c, Object what)
    {
        g.setClip(0, 0, screenW, screenH);
        if(c[8] == 0)
            g.clipRect(marginLeft, marginTop, viewW, viewH);
        // Only a width above 0 clips, as clipW 0 means no clip.
        if(c[11] > 0)
            g.clipRect(c[9], c[10], c[11], c[12]);
        g.setColor(c[7]);
        int x = c[1];
        int y = c[2];
        switch(c[0])
        {
        case 1:
            short frame = (short)c[5];
            if(spriteSetCols == 0)
                break;
            x += level.frameOffsetX(frame);
            y += level.frameOffsetY(frame);
            // The clip to the frame box keeps the rest of the sprite set hidden.
            g.clipRect(x, y, level.frameWidth(frame), level.frameHeight(frame));
            g.drawImage(spriteSetImage, x - frame % spriteSetCols * tileWidth, y - frame / spriteSetCols * tileHeight, TL);
            break;

        case 2:
            g.drawImage((Image)what, x, y, TL);
            break;

        case 3:
        case 4:
        case 5:
            int anchor = c[5] == 0 ? Graphics.LEFT : c[5] == 1 ? Graphics.HCENTER : Graphics.RIGHT;
            if(c[6] == 1)
                y -= g.getFont().getHeight() >> 1;
            g.drawString((String)what, x, y, anchor | (c[6] == 2 ? Graphics.BOTTOM : Graphics.TOP));
            break;

        case 6:
            g.fillRect(x, y, c[3], c[4]);
            break;

        case 7:
            // drawRect covers width + 1 pixels, so w - 1 gives an outline exactly w wide.
            g.drawRect(x, y, c[3] - 1, c[4] - 1);
            break;

        case 9:
            g.fillArc(x, y, c[3], c[4], 0, 360);
            break;
        }
    }
}
