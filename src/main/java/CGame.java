/*
 * Hosts the game on a full-screen canvas and drives it from one background thread. The canvas
 * forwards key presses and releases to GameState and paints either a loading bar or the scene that
 * ScriptActor builds. The thread sizes the layout from the canvas, starts the game, then runs
 * ScriptActor.updateActors about every 66 ms. After each update it acts on the repaint, sound and
 * exit requests the scripts left in ResourceManager. frameBuilt, set by the loop and cleared by
 * paint, tells paint whether a new frame arrived since the last paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and runs the frame loop until a script ends the game.
 */
public class CGame extends MIDlet implements Runnable {

    /** Milliseconds per frame. */
    private static final int FRAME_TIME = 66;

    public static GameCanvas canvas;
    public static boolean running;
    public static boolean showLoading = true;

    private Thread loop;

    static class GameCanvas extends Canvas {

        /** A frame was built since the last paint. */
        boolean frameBuilt;

        GameCanvas()
        {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g)
        {
            if(ResourceManager.loading)
            {
                if(showLoading)
                    paintProgress(g);
                return;
            }
            // A repaint with no new frame since the last one asks paintScene to keep the slot it
            // already shows.
            boolean keepSlot = !frameBuilt;
            frameBuilt = false;
            ScriptActor.paintScene(g, keepSlot);
        }

        private void paintProgress(Graphics g)
        {
            int w = getWidth();
            int h = getHeight();
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffffff);
            g.drawRect(w / 8, h / 2 - 4, w * 3 / 4, 8);
            // The bar spans three quarters of the width. For example, a width of 176 and a
            // progress of 50 gives a 132-pixel outline filled 66 pixels.
            g.fillRect(w / 8, h / 2 - 4, w * 3 / 4 * ResourceManager.progress / 100, 8);
        }

        protected void keyPressed(int keyCode)
        {
            keyChanged(keyCode, true);
        }

        protected void keyReleased(int keyCode)
        {
            keyChanged(keyCode, false);
        }

        private void keyChanged(int keyCode, boolean down)
        {
            if(keyCode > 0 && keyCode < 128)
                GameState.keyChanged(keyCode, down);
            int action = 0;
            try
            {
                // getGameAction throws for a key code that has no game action, so such keys count
                // as action 0.
                action = getGameAction(keyCode);
            }
            catch(Exception _ex) { }
            // When the action equals the key code, the same id was already passed above, so it is
            // not sent twice.
            if(action != 0 && action != keyCode)
                GameState.keyChanged(action, down);
        }
    }

    public CGame()
    {
        canvas = new GameCanvas();
    }

    protected void startApp()
    {
        Display.getDisplay(this).setCurrent(canvas);
        // startApp can run again after a pause, so a second loop thread is never started.
        if(loop == null)
        {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
    }

    public void run()
    {
        // The layout reads the screen size, so it must be set before startGame.
        ResourceManager.screenW = canvas.getWidth();
        ResourceManager.screenH = canvas.getHeight();
        running = true;
        if(!ScriptActor.startGame(null))
            running = false;
        canvas.frameBuilt = true;
        while(running)
        {
            long start = System.currentTimeMillis();
            ScriptActor.updateActors();
            canvas.frameBuilt = true;
            frameDone();
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try
            {
                // A frame that overran its 66 ms still sleeps 1 ms. For example, 80 ms of work
                // gives a wait of -14, which becomes 1.
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch(InterruptedException _ex) { }
        }
        notifyDestroyed();
    }

    /**
     * Acts on what the scripts left for the frame loop.
     */
    static void frameDone()
    {
        if(ResourceManager.repaintFlag)
        {
            ResourceManager.repaintFlag = false;
            canvas.repaint();
            // serviceRepaints blocks until paint finishes, so the frame is shown before the next
            // update starts.
            canvas.serviceRepaints();
        }
        if(ResourceManager.soundId != 0)
        {
            GameState.playSound(ResourceManager.soundId);
            ResourceManager.soundId = 0;
        }
        if(ResourceManager.exitCode != 0)
            running = false;
    }
}
