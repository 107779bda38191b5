/*
 * MIDlet entry point that creates the one shared Game on first start and hands pause and exit back
 * to the platform.
 */
import javax.microedition.midlet.MIDlet;

public class BIA extends MIDlet {

  public static Game game;

  protected final void pauseApp() {
    notifyPaused();
  }

  protected final void startApp() {
    if (game == null) {
      game = new Game(this);
    }
  }

  protected final void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
