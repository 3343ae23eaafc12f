/**
 * A still copy of an actor's frame (ext 125), drawn each frame while it is in view.
 */
class GameObject {

    public short left, right, top, bottom;
    public short pixelX, pixelY;
    public short frame;
    public int spawnY;
    /** Skips the next update once. */
    public boolean deferred;

    GameObject(short left, short right, short top, short bottom, short pixelX, short pixelY, short frame, int spawnY)
    {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.frame = frame;
        this.spawnY = spawnY;
    }

    void update()
    {
        int x = ResourceManager.cameraX;
        int y = ResourceManager.cameraY;
        // Skipped only when the box lies wholly outside the view; a box touching the view's edge
        // still draws.
        if(left > x + ResourceManager.viewW || top > y + ResourceManager.viewH || right < x || bottom < y)
            return;
        // The position is made camera-relative. Passing fixed as false lets record add the
        // margins.
        ResourceManager.drawSelfSprite(false, frame, pixelX - x, pixelY - y);
    }
}
