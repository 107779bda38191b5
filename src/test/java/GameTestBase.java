import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.After;

/** What the game tests share: the running game, ended after each test, and reflection on its units. */
public abstract class GameTestBase {
  protected GameHarness game;

  @After
  public void tearDown() throws Exception {
    // Null when the test started nothing or cleared it after the MIDlet ended.
    if (game != null) {
      game.stop();
    }
  }

  /** Opens a level from the level list (#987 in the main menu) and plays it. */
  protected void play(int level) throws Exception {
    game = MenuTest.toMenu(GameHarness.start(), false);
    // The main menu's "#987" opens the level list at its first entry, so `level` DOWN presses
    // reach that level.
    for (char key : "#987".toCharArray()) {
      game.press(key);
    }
    for (int i = 0; i < level; i++) {
      game.press(GameHarness.DOWN);
    }
    game.press(GameHarness.FIRE);
    // '5' on the stage card starts loading; state 4 is play.
    game.press('5');
    game.waitFor("play", () -> game.state() == 4, 20000);
  }

  /** Waits for a condition that may throw, such as one reading units by reflection. */
  protected void until(String what, Callable<Boolean> condition, long ms) throws Exception {
    game.waitFor(what, () -> {
      try {
        return condition.call();
      } catch (Exception e) {
        // BooleanSupplier cannot throw checked exceptions, so they come out of waitFor wrapped.
        throw new RuntimeException(e);
      }
    }, ms);
  }

  /** A field of a unit, declared in its class or a superclass. */
  static Field field(Object unit, String name) throws Exception {
    // Climbs as far as Object. The NoSuchFieldException from the topmost class is the one thrown.
    for (Class<?> c = unit.getClass(); ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) {
          throw e;
        }
      }
    }
  }

  static Object get(Object unit, String name) throws Exception {
    return field(unit, name).get(unit);
  }

  /** A numeric or boolean field of a unit as an int. */
  static int num(Object unit, String name) throws Exception {
    Object v = get(unit, name);
    return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
  }

  static void set(Object unit, String name, Object value) throws Exception {
    field(unit, name).set(unit, value);
  }

  /** Puts a unit at a pixel position and makes it stay there. */
  static void place(Object unit, int x, int y) throws Exception {
    set(unit, "posX", x << 8);
    set(unit, "posY", y << 8);
    set(unit, "targetX", x << 8);
    set(unit, "targetY", y << 8);
  }

  /** The level's unit in that slot, created as the game does when it comes on screen. */
  Object actor(int slot) throws Exception {
    // Game is loaded through the player's class loader, the running MIDlet's, so the call reaches
    // this start's statics.
    return game.get("Unit.player").getClass().getClassLoader().loadClass("Game").getMethod("createActor", int.class)
        .invoke(null, slot);
  }
}
