/*
 * Entry point: startApp creates the game canvas, shows it and runs it on its own thread;
 * destroyApp clears the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
  public static Midlet instance;
  private GameView canvas;

  public Midlet()
  {
    instance = this;
  }

  public void destroyApp(boolean unconditional)
  {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }

  public void pauseApp()
  {
    notifyPaused();
  }

  public void startApp()
  {
    // A repeated startApp after a pause reuses the existing canvas.
    if (this.canvas == null)
    {
      this.canvas = GameView.getInstance();
      Display.getDisplay(this).setCurrent(this.canvas);
      new Thread(this.canvas).start();
    }
  }
}
