import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet BIA in MicroEmulator's headless host inside the test JVM, as the README starts it
 * (208x208 screen, target/classes, the JAD's properties), and reaches the game's statics. Each start
 * gets a new MIDlet class loader, so fresh statics; the record stores are kept only by restart().
 */
public final class GameHarness {
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  private Common emulator;
  private ClassLoader loader;

  /** Starts the MIDlet with empty record stores. */
  public static GameHarness start() throws Exception {
    GameHarness h = new GameHarness();
    h.launch(null);
    return h;
  }

  private void launch(RecordStoreManager rms) throws Exception {
    // The Common sits in a private field of Headless, so it is taken by reflection.
    Field f = Headless.class.getDeclaredField("emulator");
    f.setAccessible(true);
    emulator = (Common) f.get(new Headless());
    // "memory" keeps the record stores only in this Common's manager, so restart hands that
    // manager to the next launch. The screen must stay 208 wide for screenRow.
    emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "208", "208",
        "--appclasspath", "target/classes", "BIA", "--propertiesjad", "target/BIA.jad")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    // Null keeps the empty manager that initParams made. A kept manager is set before initMIDlet,
    // which starts the game.
    if (rms != null) {
      emulator.setRecordStoreManager(rms);
    }
    emulator.initMIDlet(true);
    // Game classes must be loaded through the MIDlet's own loader. A class loaded by the test's
    // loader would have other statics.
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    // launch returns only after a frame has run, so the statics read next are set up.
    waitFor("the game's first frame", () -> num("frameCount") > 0, 5000);
  }

  /** Ends the frame loop the way the game's Exit does; the loop then destroys the MIDlet. */
  public void stop() throws Exception {
    // A second stop, as from tearDown after a test already stopped the game, does nothing.
    if (loader != null) {
      set("running", false);
      // MainMIDlet turning null is the sign that the MIDlet has been destroyed.
      waitFor("the MIDlet to end", () -> get("MainMIDlet") == null, 5000);
      loader = null;
    }
  }

  /** Stops the MIDlet and starts it again with the same record stores. */
  public void restart() throws Exception {
    // Taken before stop and launch, since launch replaces emulator.
    RecordStoreManager rms = emulator.getRecordStoreManager();
    stop();
    launch(rms);
  }

  private Field field(String name) throws Exception {
    int dot = name.lastIndexOf('.');
    // "gameState" has no dot and means Game. "Unit.player" splits at the last dot into class Unit
    // and field player.
    Class<?> c = loader.loadClass(dot < 0 ? "Game" : name.substring(0, dot));
    Field f = c.getDeclaredField(name.substring(dot + 1));
    f.setAccessible(true);
    return f;
  }

  /** A static field of Game ("gameState") or of another game class ("Unit.player"). */
  public Object get(String name) {
    try {
      return field(name).get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void set(String name, Object value) throws Exception {
    field(name).set(null, value);
  }

  /** A numeric static field (byte, short or int) as an int. */
  public int num(String name) {
    return ((Number) get(name)).intValue();
  }

  public int state() {
    return num("gameState");
  }

  public void waitFor(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (gameState " + state() + ")");
      }
      Thread.sleep(10);
    }
  }

  /** Waits until the frame counter has moved the given number of times (some screens set it back). */
  public void waitFrames(int frames) throws InterruptedException {
    // Changes are counted rather than a difference taken, since frameCount can go back. The array
    // lets the lambda keep both values. The timeout is 1000 ms plus 200 per frame, so 1600 ms for
    // 3.
    int[] seen = {num("frameCount"), 0};
    waitFor(frames + " frames", () -> {
      int now = num("frameCount");
      if (now != seen[0]) {
        seen[0] = now;
        seen[1]++;
      }
      return seen[1] >= frames;
    }, 1000L + frames * 200L);
  }

  private DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
  }

  /** Puts another screen in the game's place for a few frames and then the game again, as an incoming call does. */
  public void hideAndShow() throws InterruptedException {
    // Kept so the same game screen can be put back.
    Displayable game = display().getCurrent();
    display().setCurrent(new Form("call"));
    waitFrames(3);
    display().setCurrent(game);
  }

  /** One row of the screen as the game last drew it (ARGB), read from the canvas's off-screen buffer. */
  public int[] screenRow(int y) throws Exception {
    // offscreenBuffer is private to GameCanvas; its image holds the last frame drawn.
    Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
    f.setAccessible(true);
    // 208 is the screen width given in launch.
    int[] row = new int[208];
    ((Image) f.get(display().getCurrent())).getRGB(row, 0, 208, 0, y, 208, 1);
    return row;
  }

  public void keyDown(int keyCode) {
    display().keyPressed(keyCode);
  }

  public void keyUp(int keyCode) {
    display().keyReleased(keyCode);
  }

  /** Presses and releases a key, a frame each; keyCode is a digit char, '*', '#' or one of the constants. */
  public void press(int keyCode) throws InterruptedException {
    hold(keyCode, 1);
  }

  /** Holds a key for some frames, then releases it for a frame. */
  public void hold(int keyCode, int frames) throws InterruptedException {
    // The key stays down over whole frames so the game's loop sees it. The released frame lets the
    // next press count as a new one.
    keyDown(keyCode);
    waitFrames(frames);
    keyUp(keyCode);
    waitFrames(1);
  }
}
