import java.io.DataInputStream;

/**
 * The level named by ext 16: the box of each sprite frame, relative to the actor's position.
 * The file /NAME.lvl holds a big-endian short frame count, then per frame four big-endian
 * shorts: offset x, offset y, width and height.
 */
class TileMap {

    /** Four values a frame, as read from the level file last loaded. */
    private static short[] frames = new short[0];

    private String name;

    /**
     * sameScript tells that the level file is the one already read, so it is not read again.
     */
    TileMap(String name, boolean sameScript)
    {
        this.name = name;
        // Frames are static, so with sameScript every TileMap uses the frames of the file read
        // last.
        if(!sameScript)
            reload();
    }

    /**
     * Reads the level file again. A missing or short file leaves no frames.
     */
    void reload()
    {
        try
        {
            DataInputStream in = new DataInputStream(ResourceManager.openResource(new StringBuffer().append("/").append(name).append(".lvl").toString()));
            // Four shorts a frame: a count of 3 reads 12 values.
            short[] read = new short[in.readUnsignedShort() * 4];
            for(int i = 0; i < read.length; i++)
                read[i] = in.readShort();
            in.close();
            // Frames are replaced only once the whole file has been read; any failure leaves none.
            frames = read;
        }
        catch(Exception _ex)
        {
            frames = new short[0];
        }
    }

    short frameOffsetX(short frame)
    {
        // frame must be below the frame count, or the index runs past the array.
        return frames[frame * 4];
    }

    short frameOffsetY(short frame)
    {
        return frames[frame * 4 + 1];
    }

    short frameWidth(short frame)
    {
        return frames[frame * 4 + 2];
    }

    short frameHeight(short frame)
    {
        return frames[frame * 4 + 3];
    }
}
