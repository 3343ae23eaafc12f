/*
 * Runs a bytecode interpreter that drives the game's scripted actors. loadScript reads one script
 * from a resource into up to three 16000-byte pages, which readScriptByte and writeScriptByte
 * treat as one address space. enterLevel then reloads only the map, tile, sprite and text
 * resources whose name hashes in cacheKeys changed. Each frame, updateActors walks actorQueue: it
 * culls off-screen actors, runs each actor's runScript until it yields, and updates queued
 * GameObjects. It then bubble-sorts the queue by depth and rotates the three buffer slot indices
 * that paintScene draws from. Script operands are literals or variable ids resolved into globals,
 * the actor's own locals or the target actor's locals.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One instance per running script; all instances share the static script pages, variables, queue
 * and call stack, and each keeps its own pc, position, bounds and locals.
 */
class ScriptActor extends ResourceManager {

    /**
     * Static, so it holds only the instruction currently executing; extended instructions
     * overwrite it with their second byte, which the camera case then compares against 179.
     */
    private static short opcode;
    /**
     * Number of actor slots ever handed out in the current level; spawnActor reuses null slots
     * below it before growing it, up to 49.
     */
    public static int actorCount;
    public static int queueLength;
    /**
     * Position of the entry updateActors is processing; enqueueActor lowers it when it removes
     * earlier entries, so the loop neither skips nor repeats an entry.
     */
    public static int queueIndex;

    /**
     * Set by the remove-target instruction; updateActors then nulls the slot instead of running
     * it, and the overlap scan ignores the actor meanwhile.
     */
    public boolean removed;
    /**
     * Offset into the paged script space; pushed as two bytes by callSub, so stack frames keep
     * only its low 16 bits.
     */
    public int pc;
    /**
     * -1 turns off culling for this actor; a positive value widens the visible box by that many
     * tiles on every side; 0 culls against the exact view.
     */
    public byte margin;
    /**
     * Whole-pixel position, always recomputed as the sub-pixel value shifted right by 7; pixelX -1
     * marks a freshly spawned actor, which updateActors does not cull.
     */
    public short pixelX, pixelY;
    /**
     * Depth bias added to pixelY when the queue is sorted; spawn instructions store their depth
     * byte shifted left by 16 here, so it outweighs any on-screen y difference.
     */
    public int spawnY;
    /**
     * Bounding box in pixels, set by updateBounds or the drawing helpers and shifted by moveBy;
     * used for culling and overlap tests.
     */
    public short left, right, top, bottom;
    /**
     * Fixed-point position with 7 fractional bits, so 128 units make one pixel; moveBy accumulates
     * fractions here.
     */
    public int subPixelX, subPixelY;

    /**
     * This actor's index in actors; callSub pushes it as a byte so returnFromCall can hand control
     * back.
     */
    public short selfIndex;

    public static TileMap level;

    /**
     * Set when the camera moved this frame; at the end of updateActors it makes the view be
     * rebuilt when a background exists.
     */
    public static boolean scrollChanged;

    private byte visibleFlag;

    /**
     * Set to -1 by the constructor.
     */
    private int pageCount;
    /**
     * Index of the actor whose spawn instruction created this one.
     */
    private short parentIndex;

    /**
     * Where the overlap scan last stopped; the next scan resumes after it, so repeated tests cycle
     * through all overlapping actors.
     */
    private short scanIndex;
    /**
     * activeSlot, updateSlot and drawSlot always hold a permutation of 0, 1 and 2; updateActors
     * swaps active with update, and paintScene swaps draw with active.
     */
    public static int activeSlot;
    public static int updateSlot;
    public static int drawSlot;

    /**
     * Operand mode of the current instruction: each typed read consumes the lowest bit, and a set
     * bit means the operand is a variable id. -1 stays -1 under an arithmetic shift, so every
     * operand resolves; a mask of 5 resolves the first and third typed reads.
     */
    private static int opFlags;

    private short spriteX;
    private short spriteY;

    /**
     * Objects are referenced from actorQueue as the bitwise complement of their index, so they
     * appear as negative entries.
     */
    public static GameObject[] objects;
    public static int objectCount;

    /**
     * When set, the next camera-follow instruction snaps the camera to the followed actor instead
     * of keeping the old position.
     */
    private static boolean needsRedraw;
    /**
     * Its hash is compared with cacheKeys[9] to decide whether enterLevel must rebuild the
     * TileMap.
     */
    public  static String textFileName = "text.txt";
    public  static String tileSetName;
    public  static ScriptActor[] actors;
    /**
     * Hashes of the last loaded resources: 0 tile set, 1 sprite set, 2 script name, 7 script
     * index, 8 background, 9 text file; startGame fills all ten with -1.
     */
    public  static int[] cacheKeys;
    public  static int blackout;
    public  static int spareInt;
    public  static int pendingTicks;
    public  static int spareInt2;
    public  static String spriteSetName;
    public  static String scriptName;
    public  static String backgroundName;
    /**
     * Image slot selected by extended instruction 139 and used by the load and draw-image
     * instructions.
     */
    public  static int imageIndex;
    public  static Image[] images = null;
    public  static short spareShort;

    /**
     * Both header bytes are read from the start of the script resource on every loadScript.
     */
    public static byte scriptVersion;
    public static byte scriptFlags;
    /**
     * Global variables: ids 0-59 map to the same indices and ids 120-127 map to indices 59-66, so
     * ids 59 and 120 share one slot.
     */
    public static int[] variables = new int[67];
    /**
     * Holds 800 little-endian 16-bit values addressed by index*2 through extended instructions 2
     * and 3; written whole as one record.
     */
    public static byte[] saveBuffer = new byte[1600];
    /**
     * Actor whose locals answer variable ids 128 and up; -1 for none, and a negative complement
     * such as -3 names object 2 for the remove instruction.
     */
    private short targetActor;
    public static Random random = new Random();
    /**
     * Despite its use as a counter, it caps the number of sort passes at the end of updateActors;
     * reset to 0 every frame, so the queue is only sorted when a script raises it.
     */
    public static short sleepTimer;
    /**
     * Update and draw order: non-negative entries are actor indices, negative entries are
     * complemented object indices, and -9999 is a placeholder that is skipped.
     */
    public static short[] actorQueue;
    /**
     * Grid cell of the actor; set by the grid-placement instructions and by setViewPosition.
     */
    private short gridX;
    private short gridY;

    /**
     * Per-actor locals addressed by ids from 60 upward, or from 128 upward by whichever actor
     * targets this one.
     */
    private int localVars[] = new int[30];
    /**
     * Cell size used by the unit conversions; drawMode changes it, so the same script units mean
     * different pixel distances in each mode.
     */
    public short gridWidth;
    public short gridHeight;

    /**
     * Set by instruction 22 to the offset just after it, and instruction 13 jumps back there.
     */
    private int loopPc;
    /**
     * Result of the last comparison, arithmetic or query; the conditional jump instructions test
     * it.
     */
    private int compareResult;
    /**
     * 0 places the actor in world coordinates relative to the camera with culling; other values
     * place it relative to the screen, shifted by the draw offset.
     */
    private byte drawMode;
    /**
     * Destination that callSub gives to the called actor; jumps also record where they landed
     * here.
     */
    private int jumpTarget;
    /**
     * Sprite frame of the current bounds; -1 means the bounds are stale, and updateActors then
     * skips culling this actor.
     */
    private short frame;
    /**
     * Screen offset used in non-zero draw modes so the grid is centred; setViewPosition subtracts
     * it and isOnScreen adds it back.
     */
    private short drawOffsetX;
    private short drawOffsetY;

    public static byte dataPage2[];
    public static byte dataPage3[];

    public static byte dataPage1[];

    /**
     * Maps one flat offset onto the three pages; for example offset 20000 reads dataPage2[4000].
     * Returns a signed byte, so callers mask with 0xFF when they need 0-255.
     */
    public static byte readScriptByte(int offset)
    {
        if(offset < 16000)
            return dataPage1[offset];
        if(offset < 32000)
            return dataPage2[offset - 16000];
        else
            return dataPage3[offset - 32000];
    }

    /**
     * Uses the same mapping as readScriptByte and keeps only the low 8 bits, so scripts can patch
     * their own tables or code.
     */
    public static void writeScriptByte(int offset, int value)
    {
        if(offset < 16000)
        {
            dataPage1[offset] = (byte)value;
            return;
        }
        if(offset < 32000)
        {
            dataPage2[offset - 16000] = (byte)value;
            return;
        } else
        {
            dataPage3[offset - 32000] = (byte)value;
            return;
        }
    }

    /**
     * Starts the interpreter with script 0 and one actor at offset 0, then runs one frame so that
     * actor executes immediately; returns false if the script cannot be read.
     */
    public static boolean startGame(String s)
    {
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor(0, (short)0);
        if(!loadScript(0, 0))
            return false;
        cameraX = 0;
        cameraY = 0;
        // resetState replaces the single actor created above with a fresh 50-slot table whose
        // actor 0 starts at offset 0.
        resetState();
        cacheKeys = new int[10];
        // -1 marks every resource as not loaded yet, so the first enterLevel compares new hashes
        // against it.
        for(int i = 0; i < 10; i++)
            cacheKeys[i] = -1;

        resetCache();
        activeSlot = 0;
        updateSlot = 1;
        drawSlot = 2;
        updateActors();
        GameState.scriptsReady = true;
        return true;
    }

    /**
     * Reads the script header, then an offset table of 3-byte little-endian entries counted from
     * the byte after the header. For index 2 with table offset 100, it skips 6 bytes, reads 3, and
     * skips 100-3-6 = 91, landing at byte 102. The position argument is reused as scratch space.
     */
    public static boolean loadScript(int index, int position)
    {
        if(!GameState.lowMemory)
        {
            System.gc();
            System.gc();
            System.gc();
        }
        InputStream inputstream = openResource(new StringBuffer().append("/allscripts").append(1).append(".bin").toString());
        try
        {
            scriptVersion = (byte)inputstream.read();
            scriptFlags = (byte)inputstream.read();
            // The stream is now just past the two header bytes, at the start of the offset table.
            inputstream.skip(index * 3);
            // Subtracting the 3 entry bytes just read and the index*3 already skipped turns the
            // table offset into a skip from the current stream position.
            position = (inputstream.read() & 0xFF |
            (inputstream.read() & 0xFF) << 8 | 
            (inputstream.read() & 0xFF) << 16) - 3 - index * 3;
            inputstream.skip(position);
            // Length of the script body; the following skipped byte is not stored.
            position = readScriptLength(inputstream);
            inputstream.skip(1L);
            // Splits the body across pages; a 40000-byte script gets pages of 16000, 16000 and
            // 8000 bytes, and page 3 is left as it was for shorter scripts.
            if(position > 32000)
            {
                dataPage1 = new byte[16000];
                dataPage2 = new byte[16000];
                dataPage3 = new byte[position - 32000];
            } else
            if(position > 16000)
            {
                dataPage1 = new byte[16000];
                dataPage2 = new byte[position - 16000];
            } else
            {
                dataPage1 = new byte[position];
            }
            if(position > 32000)
            {
                readFully(inputstream, dataPage1, 0, 16000);
                readFully(inputstream, dataPage2, 0, 16000);
                readFully(inputstream, dataPage3, 0, position - 32000);
            } else
            if(position > 16000)
            {
                readFully(inputstream, dataPage1, 0, 16000);
                readFully(inputstream, dataPage2, 0, position - 16000);
            } else
            {
                readFully(inputstream, dataPage1, 0, position);
            }
            inputstream.close();
            inputstream = null;
        }
        catch(IOException _ex)
        {
            try
            {
                inputstream.close();
            }
            catch(IOException _ex2) { }
            return false;
        }
        if(!GameState.lowMemory)
        {
            System.gc();
            System.gc();
            System.gc();
        }
        return true;
    }

    /**
     * Capacities are 70 objects, 50 actors and 120 queue entries, so the queue can hold every
     * actor and object slot at once.
     */
    public static void resetState()
    {
        objectCount = 0;
        objects = new GameObject[70];
        actorQueue = new short[120];
        // Actor 0 at offset 0 is the only live entry after a reset.
        queueLength = 1;
        actorCount = 1;
        actors = new ScriptActor[50];
        actors[0] = new ScriptActor(0, (short)0);
        actorQueue[0] = 0;
    }

    /**
     * Only runs while repaintEnabled is set. It stores a 0-100 progress value, forces a
     * synchronous repaint and sleeps 10 ms, so the loading display updates between the slow steps
     * of level and save loading.
     */
    public static void repaintAndWait(int progress)
    {
        if(!repaintEnabled)
            return;
        ScriptActor.progress = (byte)progress;
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();
        try
        {
            Thread.sleep(10L);
        }
        catch(InterruptedException _ex) { }
    }

	/**
	 * Loads script number script and rebuilds the level around it. The map is reused when the
	 * script and text names are unchanged, and tile and sprite images are reloaded only when their
	 * name hashes differ from cacheKeys. The actor table is then reset so the new script starts at
	 * actor 0. Names set by script instructions before this call choose the resources.
	 */
	public void enterLevel(int script, int levelParam)
    {
        marginBottom = 0;
        marginLeft = 0;
        marginRight = 0;
        marginTop = 0;
        noBackground = false;
        loading = true;
        repaintAndWait(0);
        destX = 0;
        pendingTransition = -1;
        repaintAndWait(5);
        if(!loadScript(script, 0))
        {
            return;
        } else
        {
            // Records the script index last loaded.
            cacheKeys[7] = script;
            repaintAndWait(20);
            GameState.loadStage = 2;
            // Drops the actors, queue and map buffers before the large allocations below, so the
            // collection that follows can reclaim them.
            actorCount = 0;
            actors = new ScriptActor[1];
            actors[0] = new ScriptActor(0, (short)0);
            actorQueue = null;
            backgroundBuffer = null;
            mapCells = null;
            if(!GameState.lowMemory)
            {
                System.gc();
                System.gc();
            }
            if(scriptName != null)
            {
                int scriptHash = scriptName.hashCode();
                int textHash = textFileName.hashCode();
                // Same script and text names: the existing TileMap is reloaded in place; otherwise
                // a new one is built, told whether only the text changed.
                if(scriptHash == cacheKeys[2] && textHash == cacheKeys[9])
                {
                    level.reload();
                } else
                {
                    level = null;
                    level = new TileMap(scriptName, scriptHash == cacheKeys[2]);
                    repaintAndWait(40);
                    // The text file is reloaded only when text bytes were already loaded.
                    if(textBytes != null && textBytes.length > 0)
                        ResourceManager.loadTextFile(textFileName);
                    cacheKeys[2] = scriptHash;
                    cacheKeys[9] = textHash;
                }
            }
            repaintAndWait(80);
            needsRedraw = true;
            repaintAndWait(85);
            int tileSetHash = -1;
            int spriteSetHash = -1;
            int backgroundHash = -1;
            boolean tileSetReloaded = false;
            String backgroundFile = null;
            // A name of "*" means none; the background then falls back to the tile set name.
            if(backgroundName != null && !backgroundName.equals("*"))
                backgroundFile = backgroundName;
            else
                backgroundFile = tileSetName;
            if(tileSetName == null || tileSetName.equals("*"))
            {
                noBackground = true;
            } else
            {
                tileSetHash = tileSetName.hashCode();
                noBackground = false;
            }
            if(spriteSetName != null)
                spriteSetHash = spriteSetName.hashCode();
            if(backgroundFile != null)
                backgroundFile.hashCode();
            // The tile image is reloaded only when the tile set hash differs from the cached one;
            // a missing or "*" tile set has hash -1.
            if(tileSetHash != cacheKeys[0] || backgroundHash != cacheKeys[8])
            {
                backgroundImage = null;
                if(!noBackground)
                    backgroundImage = loadImage(new StringBuffer().append("/").append(tileSetName).append(".png").toString(), null);
                cacheKeys[0] = tileSetHash;
                cacheKeys[8] = backgroundHash;
                tileSetReloaded = true;
            }
            repaintAndWait(90);
            if(!noBackground)
            { 
                // loadBackground sets the map and tile sizes that updateLayout and the column
                // count below depend on.
                if(loadBackground(backgroundFile, 0, 0))
                {
                    updateLayout();
                    backgroundCols = backgroundImage.getWidth() / tileWidth;
                }
            } else
            {
                // Without a tile set, a 100x100 map of 16-pixel tiles gives the layout fixed
                // sizes.
                tileWidth = 16;
                tileHeight = 16;
                destH = 100;
                destW = 100;
                mapCols = 100;
                mapRows = 100;
                updateLayout();
            }
            if(spriteSetName == null || spriteSetName.equals("*"))
            {
                spriteSetCols = 0;
                spriteSetRows = 0;
            } else
            {
                String maskFile;
                // A sprite sheet is reloaded when its name changed or the tile image was just
                // reloaded, and the tile set image is passed as its mask.
                if(spriteSetHash != cacheKeys[1] || tileSetReloaded)
                {
                    maskFile = null;
                    if(tileSetName != null && !tileSetName.equals("*"))
                        maskFile = new StringBuffer().append("/").append(tileSetName).append(".png").toString();
                    spriteSetImage = loadImage(new StringBuffer().append("/").append(spriteSetName).append(".png").toString(), maskFile);
                    // For a 128x64 sheet with 16-pixel tiles this gives 8 columns and 8*64/16 = 32
                    // for spriteSetRows.
                    spriteSetCols = spriteSetImage.getWidth() / tileWidth;
                    spriteSetRows = (spriteSetCols * spriteSetImage.getHeight()) / tileHeight;
                }
            }
            // Stored even for "*", where the hash stays -1.
            cacheKeys[1] = spriteSetHash;
            // A 1-pixel-wide background image is treated as no background image.
            if(backgroundImage != null && backgroundImage.getWidth() == 1)
                backgroundImage = null;
            repaintAndWait(95);
            if(!noBackground)
            {
                ResourceManager.rebuildTiles();
            } else
            {
                bufferTiles = null;
                backgroundBuffer = null;
            }
            repaintAndWait(97);
            resetState();
            // The new level's first actor is never culled, so its script runs whatever the camera
            // position.
            actors[0].margin = -1;
            visibleChanged = false;
            repaintFlag = false;
            keyColor = 65535;
            repaintAndWait(100);
            // Cleared so the next level only gets a tile set if its script names one again.
            tileSetName = null;
            loading = false;
            // Progress repaints stay off until a script enables them with extended instruction
            // 225.
            repaintEnabled = false;
            return;
        }
    }

    /**
     * Takes the current tile size as the grid size, which matches draw mode 0.
     */
    ScriptActor(int startPc, short index)
    {
        pc = startPc;
        gridWidth = (short)tileWidth;
        gridHeight = (short)tileHeight;
        targetActor = -1;
        pageCount = -1;
        selfIndex = index;
    }

    /**
     * Runs one frame for the whole queue: scripts and object updates in queue order, then depth
     * sorting, then the view rebuild and buffer slot rotation. A false CGame.running aborts the
     * frame at the next queue entry or after the script that cleared it.
     */
    public static void updateActors()
    {
        short i = 0;
        short j = 0;
        ResourceManager.resetFrame();
        sleepTimer = 0;
        scrollChanged = false;
        GameState.frameCounter++;
        for(queueIndex = 0; queueIndex < queueLength; queueIndex++)
        {
            short k = actorQueue[queueIndex];
            if(k == -9999)
                continue;
            if(!CGame.running)
                return;
            if(k >= 0)
            {
                if(actors[k] == null)
                    continue;
                // The removed flag is turned into a null slot here, which lets spawnActor reuse
                // the slot.
                if(actors[k].removed)
                {
                    actors[k] = null;
                    continue;
                }
                byte actorMargin = actors[k].margin;
                // Culling only applies to actors with a margin, a placed position and current
                // bounds.
                if(actorMargin != -1 && actors[k].pixelX != -1 && actors[k].frame != -1)
                {
                    int marginY = 0;
                    int marginX = 0;
                    // With margin 2 and 16-pixel tiles, the view box grows by 32 pixels on each
                    // side.
                    if(actors[k].margin > 0)
                    {
                        marginX = actorMargin * tileWidth;
                        marginY = actorMargin * tileHeight;
                    }
                    // skip actors that lie outside the view plus their margin
                    if(actors[k].right < cameraX - marginX || actors[k].left > cameraX + viewW + marginX || actors[k].top > cameraY + viewH + marginY || actors[k].bottom < cameraY - marginY)
                        continue; 
                }
                runIndex = k;
                // runScript sets runIndex to -1 unless a call or return passes control to another
                // actor; the loop then runs that actor in the same frame. A finished result nulls
                // the queue entry's actor k, not the actor that just ran.
                do
                {
                    boolean finished = actors[runIndex].runScript(runIndex);
                    if(!CGame.running)
						return;
                    if(finished)
                        actors[k] = null;
                } while(runIndex != -1);
				// The shared call stack is emptied after each queue entry's chain of calls.
				stackPointer = 0;
                continue;
            }
            // Negative entries are complemented object indices; -3 means object 2.
            int objectIndex = ~k;
            if(objects[objectIndex] != null)
            {
                repaintFlag = true;
                // An object that enqueueActor marked as deferred skips exactly one update.
                if(objects[objectIndex].deferred)
                    objects[objectIndex].deferred = false;
                else
                    objects[objectIndex].update();
            }
        }
        // Any limit above 99 becomes 9999, which lets the sort run until a pass makes no swap.
        if(sleepTimer > 99)
            sleepTimer = 9999;
        // bubble sort the queue by depth, skipping empty slots
        int sorted = 0;
        // With the default limit of 0 no pass runs, so the queue is sorted only on frames where a
        // script raised the limit.
        for(int pass = 0; pass < sleepTimer && sorted == 0; pass++)
        {
            sorted = 1;
            int last = queueLength - 1;
            for(int pos = 0; pos < last; pos++)
            {
                // Skips null actors and null objects, moving pos along with first so the outer
                // loop does not revisit them.
                int first = pos;
                int skip;
                do
                {
                    skip = 0;
                    if(first > last)
                        break;
                    i = actorQueue[first];
                    if(i >= 0)
                    {
                        if(actors[i] == null)
                        {
                            skip = 1;
                            first++;
                            pos++;
                        }
                    } else
                    if(objects[~i] == null)
                    {
                        skip = 1;
                        first++;
                        pos++;
                    }
                } while(skip != 0);
                if(first > last)
                    break;
                // The second live entry after first is found the same way; the pair compared may
                // be separated by dead entries.
                int second = first + 1;
                do
                {
                    skip = 0;
                    if(second > last)
                        break;
                    j = actorQueue[second];
                    if(j >= 0)
                    {
                        if(actors[j] == null)
                        {
                            skip = 1;
                            second++;
                            pos++;
                        }
                    } else
                    if(objects[~j] == null)
                    {
                        skip = 1;
                        second++;
                        pos++;
                    }
                } while(skip != 0);
                if(second > last)
                    break;
                int firstDepth;
                int secondDepth;
                // Depth is spawnY plus pixelY; actors and objects compare on the same scale.
                if(i >= 0)
                    firstDepth = actors[i].spawnY + actors[i].pixelY;
                else
                    firstDepth = objects[~i].pixelY + objects[~i].spawnY;
                if(j >= 0)
                    secondDepth = actors[j].spawnY + actors[j].pixelY;
                else
                    secondDepth = objects[~j].pixelY + objects[~j].spawnY;
                // Swapping when the first is deeper keeps shallower entries earlier, so they
                // update and draw before deeper ones.
                if(firstDepth > secondDepth)
                {
                    actorQueue[first] = j;
                    actorQueue[second] = i;
                    sorted = 0;
                }
            }
        }

        if(!noBackground && scrollChanged)
        {
            needsRedraw = false;
            ResourceManager.rebuildView();
        }
        // The slot just filled becomes active, where paintScene picks it up, and drawing for the
        // next frame goes into the old active slot.
        int previousSlot = activeSlot;
        activeSlot = updateSlot;
        updateSlot = previousSlot;
        ResourceManager.clearRange(0, 31);
        ResourceManager.clearRange(0, 31);
        ResourceManager.activateSlot(updateSlot);
    }

    /**
     * Reads a zero-terminated string at pc, one char per byte, and leaves pc just after the
     * terminator.
     */
    public String readString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        while(readScriptByte(pc) != 0)
            stringbuffer.append((char)readScriptByte(pc++));
        pc++;
        return stringbuffer.toString();
    }

	/**
	 * Reads a signed byte operand, resolving it as a variable id when the current mode bit is set,
	 * then moves to the next mode bit.
	 */
	private int readByte() {
		int v = readScriptByte(pc++);
		if ((opFlags & 1) != 0) {
			v = resolveOperand(v);
		}
		opFlags >>= 1;
		return v;
	}

	/**
	 * Little-endian 16-bit read; bytes 0x34 0x12 give 0x1234, and the high byte keeps its sign.
	 */
	private int readShort() {
		int v = readScriptByte(pc + 1) << 8 | (readScriptByte(pc) & 0xFF);
		pc += 2;
		if ((opFlags & 1) != 0) {
			v = resolveOperand(v);
		}
		opFlags >>= 1;
		return v;
	}

	/**
	 * Little-endian 32-bit read; when resolved, only the low byte selects the variable.
	 */
	private int readInt() {
		int v = ((readScriptByte(pc + 3) << 8 | (readScriptByte(pc + 2) & 0xFF))
				<< 8 | (readScriptByte(pc + 1) & 0xFF)) << 8 | (readScriptByte(pc) & 0xFF);
		pc += 4;
		if ((opFlags & 1) != 0) {
			v = resolveOperand(v);
		}
		opFlags >>= 1;
		return v;
	}

	/**
	 * Used for absolute script addresses, which need 0-65535 rather than a signed range.
	 */
	private int readUnsignedShort() {
		return readShort() & 0xFFFF;
	}

	/**
	 * Only the low 8 bits count, so a signed byte -123 becomes id 133, which reads the target
	 * actor's localVars[5]. An invalid target or index yields 0.
	 */
	private int resolveOperand(int operandId) {
		int varId = operandId & 0xFF;
		if (varId < 60) {
			return variables[varId];
		} else if (varId < 120) {
			return localVars[varId - 60];
		} else if (varId < 128) {
			return variables[varId - 120 + 59];
		} else
			try {
				return actors[targetActor].localVars[varId - 128];
			} catch (Exception ex) {
				return 0;
			}
	}

	/**
	 * Uses the same id ranges as resolveOperand; a write through an invalid target is dropped.
	 */
	private void writeOperand(int varId, int value) {
		varId &= 0xFF;
		if (varId < 60) {
			variables[varId] = value;
		} else if (varId < 120) {
			localVars[varId - 60] = value;
		} else if (varId < 128) {
			variables[(varId - 120) + 59] = value;
		} else {
			try {
				actors[targetActor].localVars[varId - 128] = value;
			} catch (Exception _ex) {
			}
		}
	}

	/**
	 * Script units are 1/64 of a cell, returned in sub-pixels: with 16-pixel cells, 64 units give
	 * 64*16*2 = 2048 sub-pixels, which is 16 pixels.
	 */
	public int colToPixel(int col) {
		return (col * gridWidth) << 1;
	}

	public int rowToPixel(int row) {
		return (row * gridHeight) << 1;
	}

	/**
	 * Inverse of rowToPixel for sub-pixel input: 32 pixels (4096 sub-pixels) with 16-pixel cells
	 * give 2048/16 = 128 units, two cells.
	 */
	public int pixelToRow(int px) {
		return (px >> 1) / gridHeight;
	}

	public int pixelToCol(int px) {
		return (px >> 1) / gridWidth;
	}

    /**
     * Takes the box from the frame's offset and size in the level and records the frame, which
     * makes culling apply again.
     */
    private void updateBounds(short frame)
    {
    	this.frame = frame;
        left = (short)(pixelX + level.frameOffsetX(this.frame));
        top = (short)(pixelY + level.frameOffsetY(this.frame));
        right = (short)(left + level.frameWidth(this.frame));
        bottom = (short)(top + level.frameHeight(this.frame));
    }

    /**
     * Reports nothing as visible until a camera instruction has set visibleChanged. In mode 0 it
     * converts the position to screen space and rejects boxes fully right of, below, left of or
     * above the view; other modes are always visible, placed by the draw offset.
     */
    private boolean isOnScreen()
    {
        visibleFlag = 0;
        if(!visibleChanged)
            return false;
        if(drawMode == 0)
        {
            spriteX = (short)(pixelX - cameraX);
            spriteY = (short)(pixelY - cameraY);
            if(left > cameraX + viewW)
                return false;
            if(top > cameraY + viewH)
                return false;
            if(left < cameraX && right < cameraX)
                return false;
            if(top < cameraY && bottom < cameraY)
                return false;
        } else
        {
            spriteX = (short)(pixelX + drawOffsetX);
            spriteY = (short)(pixelY + drawOffsetY);
        }
        visibleFlag = 1;
        return true;
    }

    private void drawSelf()
    {
        if(!isOnScreen())
            return;
        ResourceManager.drawSelfSprite(drawMode != 0, frame, spriteX, spriteY);
        repaintFlag = true;
    }

    /**
     * For kind 4 the box is extended by the text size according to the alignment. Other kinds
     * keep a zero-size box at the actor's position.
     */
    private void drawTextAt(int kind, int alignH, int alignV, int textId, int param)
    {
        int width = 0;
        int height = 0;
        // The box collapses to the actor's position first, so only kind 4 has an extent.
        left = right = pixelX;
        top = bottom = pixelY;
        if(kind == 4)
        {
            width = ResourceManager.getTextWidth(textId);
            switch(alignH)
            {
            case 0:
                right += width;
                break;

            case 1:
                // Centred text 40 pixels wide at x 100 spans 80 to 120.
                left -= width >> 1;
                right += width >> 1;
                break;

            case 2:
                left -= width;
                break;
            }
            height = ResourceManager.getTextHeight(textId);
            switch(alignV)
            {
            case 0:
                bottom += height;
                break;

            case 1:
                top -= height >> 1;
                bottom += height >> 1;
                break;

            case 2:
                top -= height;
                break;
            }
        }
        if(!isOnScreen())
        {
            return;
        } else
        {
            ResourceManager.drawText(drawMode != 0, kind, spriteX, spriteY, alignH, alignV, textId, param);
            repaintFlag = true;
            return;
        }
    }

    /**
     * A shape 8 of zero size clears the clip rectangle and draws nothing. Otherwise it builds the
     * box from the alignment, moves the position to its top-left corner for isOnScreen, and
     * restores the position on both paths.
     */
    private void drawShape(short shape, short width, short height, short alignH, short alignV)
    {
        if(shape == 8 && width == 0 && height == 0)
        {
            ResourceManager.clipX = ResourceManager.clipY = ResourceManager.clipW = ResourceManager.clipH = 0;
            return;
        }
        short savedX = pixelX;
        short savedY = pixelY;
        left = right = pixelX;
        top = bottom = pixelY;
        // Width 20 centred at x 50 starts at 40 and ends at 60.
        if(alignH == 1)
            left -= width >> 1;
        else
        if(alignH == 2)
            left -= width;
        right = (short)(left + width);
        if(alignV == 1)
            top -= height >> 1;
        else
        if(alignV == 2)
            top -= height;
        bottom = (short)(top + height);
        pixelX = left;
        pixelY = top;
        if(!isOnScreen())
        {
            pixelX = savedX;
            pixelY = savedY;
            return;
        } else
        {
            pixelX = savedX;
            pixelY = savedY;
            ResourceManager.drawBox(drawMode != 0, shape, spriteX, spriteY, width, height);
            repaintFlag = true;
            return;
        }
    }

	/**
	 * Builds the box from the image size and anchor the same way drawShape does, checks visibility
	 * at the anchored corner, then restores the actor's position before drawing.
	 */
	private void drawImage(int imgIndex, int anchorX, int anchorY) {
		short savedX = pixelX;
		short savedY = pixelY;
		int outWidth = images[imgIndex].getWidth();
		int outHeight = images[imgIndex].getHeight();
		if (anchorX == 1) {
			pixelX -= outWidth >> 1;
		} else if (anchorX == 2) {
			pixelX -= outWidth;
		}
		if (anchorY == 1) {
			pixelY -= outHeight >> 1;
		} else if (anchorY == 2) {
			pixelY -= outHeight;
		}
		left = pixelX;
		top = pixelY;
		right = (short) (left + outWidth);
		bottom = (short) (top + outHeight);
		boolean onScreen = isOnScreen();
		pixelX = savedX;
		pixelY = savedY;
		if (!onScreen) {
			return;
		} else {
			ResourceManager.drawSprite(drawMode != 0, imgIndex,
					spriteX, spriteY);
			repaintFlag = true;
			return;
		}
	}

    /**
     * Normally takes the slot updateActors finished most recently; keepSlot repaints the slot that
     * was drawn last time.
     */
    public static void paintScene(Graphics graphics, boolean keepSlot)
    {
        if(!keepSlot)
        {
            int i = drawSlot;
            drawSlot = activeSlot;
            activeSlot = i;
        }
        ResourceManager.useSlot(drawSlot);
        ResourceManager.paintLevel(graphics, level);
    }

    /**
     * Deltas are script units; only whole-pixel changes move the bounds, so fractions accumulate.
     * With 16-pixel cells, dx 3 adds 96 sub-pixels: 1280 becomes 1376, still pixel 10.
     */
    void moveBy(int dx, int dy)
    {
        if(dx != 0)
            subPixelX += colToPixel(dx);
        if(dy != 0)
            subPixelY += rowToPixel(dy);
        short oldPos = pixelX;
        pixelX = (short)(subPixelX >> 7);
        // The bounds shift by the same whole-pixel change, so the box stays valid without
        // recomputing the frame.
        short delta = (short)(oldPos - pixelX);
        left -= delta;
        right -= delta;
        oldPos = pixelY;
        pixelY = (short)(subPixelY >> 7);
        delta = (short)(oldPos - pixelY);
        top -= delta;
        bottom -= delta;
    }

    /**
     * Fills saveBuffer from record 1 of an existing store; the store is never created here, and an
     * open, empty or read failure gives false.
     */
    public static boolean readSaveData()
    {
        loading = true;
        repaintAndWait(0);
        repaintAndWait(5);
        repaintAndWait(10);
        repaintAndWait(15);
        RecordStore recordstore;
        int numRecords;
        try
        {
            recordstore = RecordStore.openRecordStore("Elocom", false);
            numRecords = recordstore.getNumRecords();
        }
        catch(Exception _ex)
        {
            loading = false;
            return false;
        }
        if(numRecords == 0)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception _ex) { }
            loading = false;
            return false;
        }
        try
        {
            recordstore.getRecord(1, saveBuffer, 0);
            repaintAndWait(80);
        }
        catch(Exception _ex)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception _ex2) { }
            loading = false;
            return false;
        }
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception _ex)
        {
            loading = false;
            return false;
        }
        repaintAndWait(85);
        repaintAndWait(90);
        repaintAndWait(95);
        loading = false;
        repaintEnabled = false;
        return true;
    }

    /**
     * The store is deleted before it is reopened, so normally it is empty and the buffer is added
     * as record 1; setRecord runs only when the delete left records behind.
     */
    public static boolean writeSaveData()
    {
        RecordStore recordstore = null;
        loading = true;
        repaintAndWait(0);
        repaintAndWait(5);
        repaintAndWait(10);
        repaintAndWait(15);
        boolean flag;
        try
        {
            try
            {
                RecordStore.deleteRecordStore("Elocom");
            }
            catch(Exception _ex) { }
            recordstore = RecordStore.openRecordStore("Elocom", true);
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            else
                recordstore.addRecord(saveBuffer, 0, saveBuffer.length);
            // Logs the saved size to the error stream.
            System.err.println(new StringBuffer().append("rmssize: ").append(saveBuffer.length).toString());
            flag = true;
            repaintAndWait(80);
        }
        catch(Exception _ex)
        {
            flag = false;
        }
        if(recordstore != null)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception _ex) { }
        }
        repaintAndWait(85);
        repaintAndWait(90);
        repaintAndWait(95);
        loading = false;
        repaintEnabled = false;
        return flag;
    }

    /**
     * Centres the actor in grid cell gridX. frame -1 marks the bounds as stale, so culling is off
     * until a frame is set.
     */
    private void snapToGridX()
    {
        frame = -1;
        pixelX = (short)(gridX * gridWidth + (gridWidth >> 1));
        subPixelX = pixelX << 7;
    }

    /**
     * Row counterpart of snapToGridX: gridY 3 with 16-pixel cells gives pixelY 56.
     */
    private void snapToGridY()
    {
        frame = -1;
        pixelY = (short)(gridY * gridHeight + (gridHeight >> 1));
        subPixelY = pixelY << 7;
        subPixelY = pixelY << 7;
    }

    /**
     * Pops a 3-byte frame pushed by callSub: caller index, then the pc high and low bytes. The
     * popped pc goes back to this actor. Returns true when the caller is another actor, after
     * pointing runIndex at it.
     */
    boolean returnFromCall()
    {
        stackPointer--;
        int k = stack[stackPointer--] & 0xFF | 
        (stack[stackPointer--] & 0xFF) << 8;
        byte caller = stack[stackPointer];
        actors[selfIndex].pc = k & 0xffff;
        if(caller == selfIndex)
            return false;
        runIndex = caller;
        return true;
    }

    /**
     * Pushes this actor's index and the target's current pc, then sends the target to jumpTarget.
     * Every shown caller passes selfIndex, so execution continues in the same actor and false is
     * returned.
     */
    boolean callSub(int targetIdx)
    {
        stack[stackPointer++] = (byte)selfIndex;
        int i = actors[targetIdx].pc;
        stack[stackPointer++] = (byte)(i >> 8);
        stack[stackPointer++] = (byte)i;
        actors[targetIdx].pc = jumpTarget;
        if(targetIdx == selfIndex)
            return false;
        runIndex = targetIdx;
        return true;
    }

    /**
     * Takes the highest null slot below actorCount, or appends a slot while fewer than 49 exist.
     * When none is left it returns with targetActor at -1. On success the child becomes
     * targetActor, so ids 128 and up address its locals.
     */
    public void spawnActor(int scriptPc, int param)
    {
        targetActor = -1;
        for(int k = 0; k < actorCount; k++)
            if(actors[k] == null)
                targetActor = (short)k;

        if(targetActor == -1)
        {
            if(actorCount >= 49)
                return;
            targetActor = (short)actorCount;
            actorQueue[actorCount + objectCount] = targetActor;
            actorCount++;
        }
        actors[targetActor] = new ScriptActor(scriptPc, targetActor);
        // pixelX -1 exempts the child from culling until a placement instruction sets its
        // position.
        actors[targetActor].pixelX = -1;
        actors[targetActor].parentIndex = selfIndex;
        actors[targetActor].spawnY = param;
        enqueueActor(targetActor);
    }

    void enqueueActor(int index)
    {
        // Compacts the queue by removing entries equal to index and entries whose actor or object
        // is null, before appending index at the end.
        for(int i = 0; i < queueLength; i++)
        {
            short j = actorQueue[i];
            if(j != index && (j < 0 || actors[j] != null) && (j >= 0 || objects[~j] != null))
                continue;
            int k = queueLength - i - 1;
            System.arraycopy(actorQueue, i + 1, actorQueue, i, k);
            actorQueue[--queueLength] = 0;
            // Removing entry 2 while the frame loop is at entry 5 moves the loop back to 4, so no
            // entry is skipped.
            if(queueIndex > i)
                queueIndex--;
            i--;
        }

        actorQueue[queueLength++] = (short)index;
        // An object that sorts shallower than the actor creating it is marked to skip its next
        // update.
        if(index < 0)
        {
            int depth = spawnY + pixelY;
            if(objects[~index].pixelY + objects[~index].spawnY < depth)
                objects[~index].deferred = true;
        }
    }

    /**
     * The low two bits of anchor place x (0 left, 1 centre, 2 or 3 right), and bits 2-3 place y in
     * the same way. Mode 0 uses the view size plus the camera, other modes use the screen size.
     * The draw offset is then removed.
     */
    private void setViewPosition(int x, int y, int anchor)
    {
        switch(anchor & 3)
        {
        case 1:
            if(drawMode == 0)
                x += viewW >> 1;
            else
                x += screenW >> 1;
            break;

        case 2:
        case 3:
            if(drawMode == 0)
                x += viewW;
            else
                x += screenW;
            break;
        }
        switch(anchor & 0xc)
        {
        case 4:
            if(drawMode == 0)
                y += viewH >> 1;
            else
                y += screenH >> 1;
            break;

        case 8:
        case 12:
            if(drawMode == 0)
                y += viewH;
            else
                y += screenH;
            break;
        }
        if(drawMode == 0)
        {
            x += cameraX;
            y += cameraY;
        }
        // The draw offset is subtracted because isOnScreen adds it back when drawing in screen
        // modes.
        pixelX = (short)(x - drawOffsetX);
        pixelY = (short)(y - drawOffsetY);
        subPixelX = pixelX << 7;
        subPixelY = pixelY << 7;
        // Zero grid sizes would make the division throw, so the cell is then left as it was.
        if(gridWidth > 0 && gridHeight > 0)
        {
            gridX = (short)(pixelX / gridWidth);
            gridY = (short)(pixelY / gridHeight);
        }
    }

    /**
     * Executes instructions from pc until the script yields. Returns true when the actor is
     * finished: instruction 50, quit or an exception. Returns false when it yields:
     * draw-and-yield, yield, return to another actor, level change or exit. Any exception stops
     * the game.
     */
    public boolean runScript(int actorIndex)
    {
        try
        {
            // Cached cell size used by the place-in-units instruction; the draw-mode instruction
            // refreshes it.
            short gridW = gridWidth;
            short gridH = gridHeight;
            // Unless a call or return names another actor, updateActors stops after this one.
            runIndex = -1;
            while(true)
            {
                opcode = readScriptByte(pc++);
                // top two bits select how operands are resolved
                opFlags = (opcode & 0xc0) >> 6;
                opcode &= 0x3f;
                if(opFlags == 1)
                    opFlags = -1;
                else if(opFlags == 2)
                    opFlags = readScriptByte(pc++) & 0xff;
				int tmp, tmp2, tmp3, tmp4;
				switch (opcode) {
				case 0:
					// The destination is always a raw variable id; any non-zero mode resolves the
					// source. Direct byte reads like these do not consume mode bits.
					writeOperand(readScriptByte(pc++),
							((opFlags != 0) ? resolveOperand(readScriptByte(pc++)) : readScriptByte(pc++)));
					break;
				case 1: {
					tmp = readScriptByte(pc++);
					if (opFlags != 0)
						tmp = resolveOperand(tmp);
					// The signed offset counts from the offset byte itself: at 200 with -10, pc
					// becomes 190. If the jump is not taken, the offset byte is stepped over.
					byte jumpOffset = readScriptByte(pc);
					if (compareResult == tmp) {
						pc += jumpOffset;
						jumpTarget = pc;
					} else
						pc++;
					break;
				}
				case 2: {
					tmp = readScriptByte(pc++);
					if (opFlags != 0)
						tmp = resolveOperand(tmp);
					byte jumpOffset = readScriptByte(pc);
					if (compareResult != tmp) {
						pc += jumpOffset;
						jumpTarget = pc;
					} else
						pc++;
					break;
				}
				case 3:
					writeOperand(readScriptByte(pc++), readShort());
					break;
				case 4:
					// Unsigned forward offset from the offset byte, or backward when any mode bit
					// is set: a byte 0x80 at 300 gives 428, or 172.
					tmp = readScriptByte(pc) & 0xff;
					if (opFlags != 0)
						tmp = -tmp;
					pc += tmp;
					jumpTarget = pc;
					break;
				case 5:
					jumpTarget = readUnsignedShort();
					pc = jumpTarget;
					break;
				case 6:
					// The first operand is always a variable; compareResult becomes 1 or 0.
					if (resolveOperand(readScriptByte(pc++)) == ((opFlags != 0) ? resolveOperand(readScriptByte(pc++))
							: readScriptByte(pc++)))
						compareResult = 1;
					else
						compareResult = 0;
					break;
				case 7:
					jumpTarget = readUnsignedShort();
					callSub(selfIndex);
					break;
				case 8:
					compareResult = readScriptByte(pc++);
					if (opFlags != 0)
						compareResult = resolveOperand(compareResult);
					break;
				case 9:
					moveBy(readByte(), readByte());
					break;
				case 10:
					tmp = readScriptByte(pc++);
					compareResult = resolveOperand(tmp)
							+ ((opFlags != 0) ? resolveOperand(readScriptByte(pc++)) : readScriptByte(pc++));
					writeOperand(tmp, compareResult);
					break;
				case 11:
					tmp = readScriptByte(pc++);
					compareResult = resolveOperand(tmp) + 1;
					writeOperand(tmp, compareResult);
					break;
				case 12:
					tmp = readScriptByte(pc++);
					compareResult = resolveOperand(tmp)
							- ((opFlags != 0) ? resolveOperand(readScriptByte(pc++)) : readScriptByte(pc++));
					writeOperand(tmp, compareResult);
					break;
				case 13:
					pc = loopPc;
					break;
				case 14:
					if (resolveOperand(readScriptByte(pc++)) < ((opFlags != 0) ? resolveOperand(readScriptByte(pc++))
							: readScriptByte(pc++)))
						compareResult = 1;
					else
						compareResult = 0;
					break;
				case 15:
					// A return that hands control to another actor ends this run without finishing
					// the actor.
					if (returnFromCall())
						return false;
					break;
				case 16:
					if (resolveOperand(readScriptByte(pc++)) > ((opFlags != 0) ? resolveOperand(readScriptByte(pc++))
							: readScriptByte(pc++)))
						compareResult = 1;
					else
						compareResult = 0;
					break;
				case 17:
					return false;
				case 18:
					// The anchor byte is masked to 0-255 so its bit fields read correctly.
					setViewPosition(readByte(), readByte(), readByte() & 0xff);
					break;
				case 19:
					// A negative index jumps while that switch is clear; a positive one jumps when
					// it is set and clears it, so each set is consumed once. -3 tests switches[3].
					tmp = readByte();
					jumpTarget = readUnsignedShort();
					if (tmp < 0) {
						if (GameState.switches[-tmp] == 0)
							pc = jumpTarget;
					} else if (GameState.switches[tmp] != 0) {
						pc = jumpTarget;
						GameState.switches[tmp] = 0;
					}
					break;
				case 20:
					tmp = readScriptByte(pc++);
					compareResult = resolveOperand(tmp) - 1;
					writeOperand(tmp, compareResult);
					break;
				case 21:
					writeOperand(readScriptByte(pc++), compareResult);
					break;
				case 22:
					loopPc = pc;
					break;
				case 23:
					tmp = readScriptByte(pc++);
					writeOperand(tmp, resolveOperand(tmp)
							* ((opFlags != 0) ? resolveOperand(readScriptByte(pc++)) : readScriptByte(pc++)));
					break;
				case 24:
					tmp = readScriptByte(pc++);
					tmp2 = readScriptByte(pc++);
					if (opFlags != 0)
						tmp2 = resolveOperand(tmp2);
					// Division by a zero divisor leaves the variable unchanged.
					if (tmp2 == 0)
						break;
					writeOperand(tmp, resolveOperand(tmp) / tmp2);
					break;
				case 25:
					updateBounds((short) ((opFlags != 0) ? resolveOperand(readScriptByte(pc++))
							: readScriptByte(pc++)));
					drawSelf();
					break;
				case 26:
					updateBounds((short) ((opFlags != 0) ? resolveOperand(readScriptByte(pc++))
							: readScriptByte(pc++)));
					drawSelf();
					return false;
				case 27:
					// Text ids in the bytecode are stored plus 2, so each text instruction
					// subtracts 2.
					tmp = readByte() - 2;
					drawTextAt(3, readByte(), readByte(), tmp, -32768);
					break;
				case 28:
					tmp = readScriptByte(pc++);
					tmp2 = readUnsignedShort();
					tmp3 = readByte() << 1;
					// Reads entry index of a table of 16-bit little-endian values; base 1000 and
					// index 3 read bytes 1006 and 1007, with the high byte signed.
					writeOperand(tmp, (readScriptByte(tmp2 + tmp3) & 0xff)
							+ (readScriptByte(tmp2 + tmp3 + 1) << 8));
					break;
				case 29:
					writeOperand(readScriptByte(pc++), readScriptByte(readUnsignedShort() + readByte()));
					break;
				case 30:
					tmp = readScriptByte(pc++);
					writeOperand(tmp, resolveOperand(tmp)
							<< ((opFlags != 0) ? resolveOperand(readScriptByte(pc++)) : readScriptByte(pc++)));
					break;
				case 31:
					tmp = readScriptByte(pc++);
					writeOperand(tmp, resolveOperand(tmp)
							>> ((opFlags != 0) ? resolveOperand(readScriptByte(pc++)) : readScriptByte(pc++)));
					break;
				case 32:
					colorR = (short) (readByte() & 0xff);
					colorG = (short) (readByte() & 0xff);
					colorB = (short) (readByte() & 0xff);
					break;
				case 33: {
					tmp = readShort();
					tmp2 = readShort();
					// Sizes come in script units; a positive size that rounds to 0 pixels is drawn
					// 1 pixel wide. With 16-pixel cells, 3 units give 96 sub-pixels, shifted to 0,
					// so 1 pixel.
					tmp3 = colToPixel(tmp2) >> 7;
					int width = tmp3 == 0 && tmp2 > 0 ? 1 : tmp3;
					tmp2 = readShort();
					tmp3 = rowToPixel(tmp2) >> 7;
					int height = tmp3 == 0 && tmp2 > 0 ? 1 : tmp3;
					int alignH = readShort();
					int alignV = readShort();
					int shape;
					// A first operand of 0 selects shape 7 and any other value shape 6.
					if (tmp == 0)
						shape = 7;
					else
						shape = 6;
					if (height != 0 && width != 0)
						drawShape((short) shape, (short) width, (short) height, (short) alignH, (short) alignV);
					break;
				}
				case 34:
					gridX = (short) readShort();
					gridY = (short) readShort();
					snapToGridX();
					snapToGridY();
					break;
				case 35:
					// Positions come in script units; frame -1 leaves the bounds stale until a
					// frame is set.
					frame = -1;
					subPixelX = colToPixel(readShort());
					subPixelY = rowToPixel(readShort());
					pixelX = (short) (subPixelX >> 7);
					pixelY = (short) (subPixelY >> 7);
					gridX = (short) (pixelX / gridW);
					gridY = (short) (pixelY / gridH);
					break;
				case 37:
					tmp = readByte();
					tmp2 = readShort();
					tmp3 = readShort();
					// The table starts after the high bound. Its first 16-bit offset is the
					// default, and in-range values use entry value-low+1. For low 5, high 7 and
					// value 6, the offset at table start+4 is used. Offsets count from the table
					// start.
					tmp4 = pc;
					if (tmp >= tmp2 && tmp <= tmp3) {
						pc += (tmp - tmp2) * 2 + 2;
						pc = tmp4 + readShort();
						jumpTarget = pc;
					} else {
						pc = tmp4 + readShort();
					}
					break;
				case 38:
					tmp = readByte();
					writeScriptByte(readUnsignedShort() + readByte(), tmp);
					// Writes the low 8 bits at base plus index.
					break;
				case 39:
					tmp = readByte();
					tmp2 = readUnsignedShort();
					tmp3 = readByte() << 1;
					// Writes a 16-bit little-endian value at base plus index*2, matching the table
					// read above.
					writeScriptByte(tmp2 + tmp3, tmp & 0xff);
					writeScriptByte(tmp2 + tmp3 + 1, tmp >> 8);
					break;
				case 40:
					// Converts pixels to script units, px*64/cell: 32 pixels with 16-pixel cells
					// give 128.
					writeOperand(readScriptByte(pc++), (readByte() << 6) / gridHeight);
					break;
				case 41:
					writeOperand(readScriptByte(pc++), (readByte() << 6) / gridWidth);
					break;
				case 42:
					// The 32-bit offset is relative to its own last byte; Java evaluates pc-1
					// after the four reads, so the stored value is an absolute address.
					writeOperand(readScriptByte(pc++),
							(readScriptByte(pc++) & 0xff | (readScriptByte(pc++) & 0xff) << 8
							| (readScriptByte(pc++) & 0xff) << 16 | (readScriptByte(pc++) & 0xff) << 24) + (pc - 1));
					break;
				case 45:
					targetActor = (short) resolveOperand(readScriptByte(pc++));
					break;
				case 46:
					tmp = readByte();
					jumpTarget = readUnsignedShort();
					// A negative index jumps unless that counter is set and frameCounter has
					// reached it; a positive index jumps when the counter is set and clears it.
					if (tmp < 0) {
						if (GameState.counters[-tmp] != 0
								&& GameState.counters[-tmp] <= GameState.frameCounter)
							break;
						pc = jumpTarget;
					} else if (GameState.counters[tmp] != 0) {
						pc = jumpTarget;
						GameState.counters[tmp] = 0;
					}
					break;
				case 47:
					tmp = readByte();
					jumpTarget = readUnsignedShort();
					// A positive index jumps when the trigger is 1, a negative index when it is 0.
					tmp2 = 1;
					if (tmp < 0) {
						tmp2 = 0;
						tmp = -tmp;
					}
					if (GameState.triggers[tmp] == tmp2)
						pc = jumpTarget;
					break;
				case 48:
					backgroundName = readString();
					break;
				case 49:
					tmp = readByte();
					// The depth byte shifted left by 16 becomes the child's spawnY, and a sort
					// limit of 1000 makes this frame sort fully.
					spawnActor(readUnsignedShort(), tmp << 16);
					sleepTimer = 1000;
					break;
				case 50:
					if (!GameState.lowMemory) {
						System.gc();
						System.gc();
					}
					return true;
				case 51:
					tileSetName = readString();
					sceneFlag = true;
					break;
				case 52:
					GameState.clearState(false);
					break;
				case 53:
					spawnActor(readUnsignedShort(), 0);
					break;
				case 63:
					// extended opcodes
					opcode = (short) (readScriptByte(pc++) & 0xff);
					switch (opcode) {
					case 0:
						spriteSetName = readString();
						sceneFlag = true;
						break;
					case 1:
						drawMode = (byte) readByte();
						// Screen-relative modes turn off culling.
						if (drawMode != 0)
							margin = -1;
						switch(drawMode) {
						case 0:
							gridWidth = (short)tileWidth;
							gridHeight = (short)tileHeight;
							drawOffsetX = 0;
							drawOffsetY = 0;
							break;
						case 1:
							// Modes 1-3 divide the screen into 8, 16 or 15 cells per side and
							// centre the remainder. A 176-pixel width in mode 3 gives cells of 11
							// and an offset of (176-165)>>1 = 5. Unlisted modes keep the previous
							// grid.
							gridWidth = (short)(screenW >> 3);
							gridHeight = (short)(screenH >> 3);
							drawOffsetX = (short)(screenW - (gridWidth << 3) >> 1);
							drawOffsetY = (short)(screenH - (gridHeight << 3) >> 1);
							break;
						case 2:
							gridWidth = (short)(screenW >> 4);
							gridHeight = (short)(screenH >> 4);
							drawOffsetX = (short)(screenW - (gridWidth << 4) >> 1);
							drawOffsetY = (short)(screenH - (gridHeight << 4) >> 1);
							break;
						case 3:
							gridWidth = (short)(screenW / 15);
							gridHeight = (short)(screenH / 15);
							drawOffsetX = (short)(screenW - (gridWidth * 15) >> 1);
							drawOffsetY = (short)(screenH - (gridHeight * 15) >> 1);
							break;
						case 4:
							gridWidth = (short)tileWidth;
							gridHeight = (short)tileHeight;
							drawOffsetX = (short)(screenW - tileWidth >> 1);
							// Mode 4 centres a tile horizontally and raises it half a tile; mode 5
							// centres it; mode 6 centres it horizontally half a tile above the
							// bottom.
							drawOffsetY = (short)(-tileHeight >> 1);
							break;
						case 5:
							gridWidth = (short)tileWidth;
							gridHeight = (short)tileHeight;
							drawOffsetX = (short)(screenW - tileWidth >> 1);
							drawOffsetY = (short)(screenH - tileHeight >> 1);
							break;
						case 6:
							gridWidth = (short)tileWidth;
							gridHeight = (short)tileHeight;
							drawOffsetX = (short)(screenW - tileWidth >> 1);
							drawOffsetY = (short)(screenH - (tileHeight >> 1));
							break;
						}
						gridW = gridWidth;
						gridH = gridHeight;
						break;
					case 2:
						tmp = readByte();
						// Slot index*2 in saveBuffer takes the value little-endian; the read below
						// rebuilds it with a signed high byte.
						tmp3 = readByte() * 2;
						saveBuffer[tmp3++] = (byte)tmp;
						saveBuffer[tmp3] = (byte)(tmp >> 8);
						break;
					case 3:
						tmp = readScriptByte(pc++);
						tmp2 = readByte() * 2;
						writeOperand(tmp, (saveBuffer[tmp2] & 0xff)
								+ (saveBuffer[tmp2 + 1] << 8));
						break;
					case 4:
						margin = (byte) readByte();
						break;
					case 6:
						tmp = readScriptByte(pc++);
						// Logical OR into 0 or 1: the second operand is read first, then the
						// variable is tested.
						compareResult = ((opFlags != 0) ? resolveOperand(readScriptByte(pc++)) : readScriptByte(pc++)) == 0
								&& resolveOperand(tmp) == 0 ? 0 : 1;
						writeOperand(tmp, compareResult);
						break;
					case 7:
						tmp = readScriptByte(pc++);
						compareResult = resolveOperand(tmp) == 0 ? 1 : 0;
						writeOperand(tmp, compareResult);
						break;
					case 8:
						tmp = readScriptByte(pc++);
						compareResult = ((opFlags != 0) ? resolveOperand(readScriptByte(pc++)) : readScriptByte(pc++)) != 0
								&& resolveOperand(tmp) != 0 ? 1 : 0;
						writeOperand(tmp, compareResult);
						break;
					case 9:
						// Masking off the sign bit gives a non-negative number, so the result lies
						// from 0 to n-1.
						writeOperand(readScriptByte(pc++), (random.nextInt() & 0x7fffffff) % readByte());
						break;
					case 11:
						enterLevel(readByte(), selfIndex);
						return false;
					case 12:
						tmp = readByte();
						// -1 keeps the current bounds; any other value recomputes them for that
						// frame first.
						if (tmp != -1)
							updateBounds((short) tmp);
						compareResult = 0;
						targetActor = -1;
						// look for another actor whose bounds overlap ours
						for (int count = 0; count < actorCount; count++) {
							scanIndex++;
							if (scanIndex >= actorCount)
								scanIndex = 0;
							if (actors[scanIndex] != null
									&& actors[scanIndex] != this
									&& !actors[scanIndex].removed
									&& actors[scanIndex].left <= right
									&& actors[scanIndex].right >= left
									&& actors[scanIndex].top <= bottom
									&& actors[scanIndex].bottom >= top) {
								compareResult = 1;
								targetActor = scanIndex;
								break;
							}
						}
						break;
					case 13: {
						tmp = readByte() - 2;
						tmp2 = readByte() - 2;
						StringBuffer strbuf1 = new StringBuffer(getString(tmp));
						String str2 = getString(tmp2);
						// Appends the second string plus a "|" separator, unless the second string
						// is exactly "|".
						if (!str2.equals("|"))
							str2 = new StringBuffer().append(str2).append("|").toString();
						strbuf1.append(str2);
						setString(tmp, strbuf1.toString());
						break;
					}
					case 15:
					case 179:
						// Follows this actor. In modes 1 and 5, a jump farther than the view size
						// or a pending scene change sets sceneFlag, and instruction 179 also
						// forces the camera to snap. The camera is moved only when needsRedraw is
						// set; either way, drawing is enabled afterwards.
						curX = pixelX << 7;
						curY = pixelY << 7;
						ResourceManager.clampCamera();
						if (mode == 1 || mode == 5) {
							if (Math.abs(lastX - curX) > viewPxW << 7
									|| Math.abs(lastY - curY) > viewPxH << 7
									|| sceneFlag) {
								if (opcode == 179)
									needsRedraw = true;
								sceneFlag = true;
							}
							if (needsRedraw) {
								cameraX = curX - offsetX >> 7;
								cameraY = curY - offsetY >> 7;
								scrollChanged = true;
								needsRedraw = false;
							}
							lastX = curX;
							lastY = curY;
						}
						visibleChanged = true;
						break;
					case 16:
						scriptName = readString();
						break;
					case 17:
						tmp = readByte() - 2;
						tmp2 = readScriptByte(pc++);
						tmp3 = readScriptByte(pc++);
						// Gives the text size in script units; a 32-pixel width with 16-pixel
						// cells gives 128.
						writeOperand(tmp2, pixelToCol(getTextWidth(tmp) << 7));
						writeOperand(tmp3, pixelToRow(getTextHeight(tmp) << 7));
						break;
					case 18:
						tmp = readByte();
						// Absolute conditional jumps on compareResult.
						tmp2 = readUnsignedShort();
						if (compareResult == tmp) {
							pc = tmp2;
							jumpTarget = pc;
						}
						break;
					case 19:
						tmp = readByte();
						tmp2 = readUnsignedShort();
						if (compareResult != tmp) {
							pc = tmp2;
							jumpTarget = pc;
						}
						break;
					case 20:
						// Linear table of count pairs: a 16-bit key and a 16-bit offset from the
						// table start. A match jumps; otherwise pc ends after the table.
						tmp = readByte();
						tmp2 = readShort();
						tmp3 = pc;
						for (tmp4 = 0; tmp4 < tmp2; tmp4++) {
							if (tmp == readShort()) {
								pc = tmp3 + readShort();
								jumpTarget = pc;
								break;
							}
							pc += 2;
						}
						break;
					case 22:
						// Signed 16-bit offset counted from its second byte; pc is left on that
						// byte when the offset is added.
						tmp2 = readScriptByte(pc++) & 0xff | readScriptByte(pc) << 8;
						pc += tmp2;
						jumpTarget = pc;
						break;
					case 24:
						CGame.running = false;
						return true;
					case 27:
						// An object slot is nulled at once, while an actor is only flagged and is
						// freed by updateActors.
						if (targetActor < 0) {
							objects[~targetActor] = null;
						} else if (targetActor < actorCount + objectCount
								&& actors[targetActor] != null) {
							actors[targetActor].removed = true;
						}
						break;
					case 30:
						mode = readScriptByte(pc++);
						break;
					case 31:
						tmp = readByte() - 2;
						tmp2 = readByte();
						drawTextAt(4, readByte(), readByte(), tmp, tmp2);
						break;
					case 32:
						tmp = readByte();
						// Packs two operands into one value: the first in the low bits, the second
						// from bit 4 upward.
						tmp3 = readByte() | readByte() << 4;
						drawTextAt(5, readByte(), readByte(), tmp3, tmp);
						break;
					case 35:
						GameState.setTrack((byte) readByte());
						break;
					case 36:
						writeOperand(readScriptByte(pc++), targetActor);
						break;
					case 38:
						compareResult = writeSaveData() ? 1 : 0;
						break;
					case 39:
						compareResult = readSaveData() ? 1 : 0;
						break;
					case 41:
						if (readByte() == 0)
							CGame.showLoading = false;
						else
							CGame.showLoading = true;
						break;
					case 49:
						soundId = readByte();
						break;
					case 54:
						// Conditional call with the same switch rules as instruction 19, consuming
						// a positive switch.
						tmp = readByte();
						jumpTarget = readUnsignedShort();
						if (tmp < 0) {
							if (GameState.switches[-tmp] == 0)
								callSub(selfIndex);
						} else if (GameState.switches[tmp] != 0) {
							callSub(selfIndex);
							GameState.switches[tmp] = 0;
						}
						break;
					case 62:
						tmp = readByte();
						tmp2 = readByte();
						// Centres the camera on a tile, clears any scroll speed and marks the view
						// as moved.
						curX = tmp * tileWidth << 7;
						curY = tmp2 * tileHeight << 7;
						ResourceManager.clampCamera();
						lastX = curX;
						lastY = curY;
						scrollSpeedX = 0;
						scrollSpeedY = 0;
						cameraX = lastX - offsetX >> 7;
						cameraY = lastY - offsetY >> 7;
						visibleChanged = true;
						scrollChanged = true;
						break;
					case 66:
						tmp = readScriptByte(pc++);
						tmp2 = readUnsignedShort();
						// Reads a 32-bit little-endian entry at base plus index*4.
						tmp3 = readByte() << 2;
						writeOperand(tmp, (readScriptByte(tmp2 + tmp3) & 0xff)
								+ ((readScriptByte(tmp2 + tmp3 + 1) & 0xff) << 8)
								+ ((readScriptByte(tmp2 + tmp3 + 2) & 0xff) << 16)
								+ (readScriptByte(tmp2 + tmp3 + 3) << 24));
						break;
					case 68:
						tmp = readScriptByte(pc++);
						compareResult = resolveOperand(tmp) & ((opFlags != 0) ? resolveOperand(readScriptByte(pc++)) : readScriptByte(pc++));
						writeOperand(tmp, compareResult);
						break;
					case 73:
						// Adds to the sort limit for this frame; totals above 99 sort completely.
						sleepTimer += readScriptByte(pc++) & 0xff;
						break;
					case 76:
						tmp = readScriptByte(pc++);
						writeOperand(tmp, Math.abs(resolveOperand(tmp)));
						break;
					case 79: {
						tmp = readByte() - 2;
						// Resets a text slot to "|" followed by a terminator when the slot has
						// room for one.
						int offset = stringOffsets[tmp];
						setByte(offset, (byte) 124);
						offset++;
						if (offset < stringOffsets[tmp + 1])
							setByte(offset, (byte) 0);
						slotCache[tmp] = -1;
						break;
					}
					case 80: {
						tmp = readByte() - 2;
						tmp2 = readByte() - 2;
						// The copy stops at the source slot's end, its terminator, or the
						// destination slot's end, whichever comes first.
						short end = stringOffsets[tmp2 + 1];
						int dst = stringOffsets[tmp];
						// Copies slot tmp2 into slot tmp up to its terminator, as far as slot tmp
						// has room.
						for (int src = stringOffsets[tmp2]; src < end && dst < stringOffsets[tmp + 1] && getByte(src) != 0; src++) {
							setByte(dst, getByte(src));
							dst++;
						}
						if (dst < stringOffsets[tmp + 1])
							setByte(dst, (byte) 0);
						slotCache[tmp] = -1;
						break;
					}
					case 82:
						tmp = readByte();
						jumpTarget = readUnsignedShort();
						tmp2 = 1;
						if (tmp < 0) {
							tmp2 = 0;
							tmp = -tmp;
						}
						if (GameState.triggers[tmp] == tmp2)
							callSub(selfIndex);
						break;
					case 84:
						compareResult = GameState.inputState;
						writeOperand(readScriptByte(pc++), compareResult);
						break;
					case 87:
						tmp = readScriptByte(pc++);
						tmp2 = readScriptByte(pc++);
						writeOperand(tmp, mapCols);
						writeOperand(tmp2, mapRows);
						break;
					case 97:
						tmp = readScriptByte(pc++);
						tmp3 = readByte();
						if (tmp3 == 0)
							break;
						writeOperand(tmp, resolveOperand(tmp) % tmp3);
						break;
					case 119: {
						tmp = readByte() - 2;
						tmp3 = readByte();
						tmp4 = readByte();
						tmp2 = readByte();
						StringBuffer strbuf2 = new StringBuffer(getString(tmp));
						// An out-of-range insertion position appends the number at the end.
						if (tmp3 < 0 || tmp3 > strbuf2.length())
							tmp3 = strbuf2.length();
						if (tmp2 != 0)
							strbuf2.insert(tmp3, String.valueOf(tmp4));
						else
							strbuf2.insert(tmp3, String.valueOf(tmp4 & ~0L));
						setString(tmp, strbuf2.toString());
						break;
					}
					case 120:
						compareResult = (int)(System.currentTimeMillis() & 0x7fffffffL);
						break;
					case 124:
						textFileName = readString();
						ResourceManager.loadTextFile(textFileName);
						break;
					case 125: {
						// Creates an object from this actor's current box, position and frame. The
						// first null object slot is reused, or one is appended while fewer than 70
						// exist. The new object becomes targetActor as a complemented index, so
						// instruction 27 can remove it.
						tmp2 = readByte();
						tmp = readByte();
						int slot = -1;
						updateBounds((short) tmp2);
						for (tmp3 = 0; tmp3 < objectCount; tmp3++)
							if (objects[tmp3] == null) {
								slot = tmp3;
								break;
							}

						if (slot == -1) {
							if (objectCount >= 70)
								break;
							slot = objectCount;
							// The slot's queue position first receives the placeholder, which
							// updateActors skips, and enqueueActor then appends the real entry.
							actorQueue[objectCount + actorCount] = -9999;
							objectCount++;
						}
						objects[slot] = new GameObject(left, right, top, bottom,
								pixelX, pixelY, frame, tmp << 16);
						enqueueActor(~slot);
						targetActor = (short)~slot;
						break;
					}
					case 134:
						// Allocates the image table with the given number of slots, all empty.
						images = new Image[readByte()];
						break;
					case 135:
						images = null;
						break;
					case 136: {
						String path = new StringBuffer().append("/").append(readString()).toString();
						images[imageIndex] = null;
						images[imageIndex] = loadImage(path, null);
						break;
					}
					case 138:
						drawImage(imageIndex, readByte(), readByte());
						break;
					case 139:
						imageIndex = readByte();
						break;
					case 146:
						slotCache[readShort() - 2] = -1;
						break;
					case 147:
						compareResult = ResourceManager.checkCollision(readByte(), readByte() - 2, readByte() - 2,
								readByte() * gridWidth);
						break;
					case 157:
						// Margins come in script units and become pixels; the camera is recomputed
						// and clamped at 0 before the tiles and view are rebuilt.
						marginLeft = (short)(colToPixel(readByte()) >> 7);
						marginTop = (short)(rowToPixel(readByte()) >> 7);
						marginRight = (short)(colToPixel(readByte()) >> 7);
						marginBottom = (short)(rowToPixel(readByte()) >> 7);
						ResourceManager.updateLayout();
						cameraX = lastX - offsetX >> 7;
						cameraY = lastY - offsetY >> 7;
						if(cameraX < 0)
							cameraX = 0;
						if(cameraY < 0)
							cameraY = 0;
						ResourceManager.rebuildTiles();
						ResourceManager.rebuildView();
						break;
					case 161:
						GameState.clearState(false);
						// Stores the exit code after clearing state and yields.
						exitCode = (byte)readByte();
						return false;
					case 165:
						compareResult = GameState.moveFlags;
						break;
					case 170:
						// Converts script units back to pixels: 128 units with 16-pixel cells give
						// 32.
						writeOperand(readScriptByte(pc++), readByte() * gridWidth >> 6);
						break;
					case 171:
						writeOperand(readScriptByte(pc++), readByte() * gridHeight >> 6);
						break;
					case 176:
						drawShape((short) 9, (short) (colToPixel(readShort()) >> 7), (short) (rowToPixel(readShort()) >> 7),
								(short) readShort(), (short) readShort());
						break;
					case 177:
						writeOperand(readScriptByte(pc++), readStat(readByte() - 2));
						break;
					case 225:
						repaintEnabled = true;
						break;
					case 226:
						// 226 sets -2 and falls into 227, which turns it into 0; 227 alone sets 1.
						pendingTransition = -2;
						// falls through
					case 227: {
						if (pendingTransition == -2)
							pendingTransition = 0;
						else
							pendingTransition = 1;
						int target = readByte();
						int targetY = readUnsignedShort();
						destX = target;
						destY = targetY;
						destW = target;
						destH = mapCols;
						ResourceManager.updateLayout();
						scrollChanged = true;
						sceneFlag = true;
						break;
					}
					case 229:
						keyColor = readInt();
						break;
					case 231:
						drawShape((short) 8, (short) (colToPixel(readShort()) >> 7), (short) (rowToPixel(readShort()) >> 7),
								(short) readShort(), (short) readShort());
						break;
					case 240:
						switch (readScriptByte(pc++) & 0xff) {
						default:
							break;
						}
						break;
					case 255:
						// Reads and discards one byte.
						switch (readScriptByte(pc++) & 0xff) {
						default:
							break;
						}
						break;
					default:
						// Any other extended code does nothing and reads no operands.
						break;
					}
					break;
				default:
					// Unknown opcodes do nothing and read no operands, so the next byte is decoded
					// as an instruction.
					break;
				}
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            CGame.running = false;
            return true;
        }
	}
}
