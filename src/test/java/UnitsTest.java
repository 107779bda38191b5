import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 6, the units: troopers' alert stages and their way around walls (level 1), the tank ride (level 4). Each level
 * is opened from the level list; a unit or the player is moved by reflection only where walking there would take long.
 */
public class UnitsTest extends GameTestBase {

  /**
   * Camera coordinates are pixels in fixed point, 256 units to a pixel, so camera(400, 192) sets
   * camLeft to 102400.
   */
  private void camera(int x, int y) throws Exception {
    game.set("Unit.camLeft", x << 8);
    game.set("Unit.camTop", y << 8);
    game.set("forceRedraw", true);
  }

  /**
   * Tiles are 16 px with two bytes each, the first holding the type. The & 31 drops the
   * 0x20/0x40/0x80 flags a type may carry. At 488,168 this reads byte (10 * mapWidth + 30) * 2.
   */
  private int tile(int x, int y) {
    byte[] map = (byte[]) game.get("mapData");
    return map[((y >> 4) * game.num("mapWidth") + (x >> 4)) * 2] & 31;
  }

  @Test
  public void troopersRaiseTheAlertMarkerBeforeTheyAttackUnlessAlreadyAlerted() throws Exception {
    play(1);
    Object player = game.get("Unit.player");
    // Slot 3 is placed alerted (flag 64): it starts past the marker stage.
    Object alerted = actor(3);
    assertEquals(2, num(alerted, "moveMode"));
    // Slot 7, a plain trooper at 36t,17t facing west: the player steps into its sight, 80 px west of it.
    Object trooper = actor(7);
    assertEquals(0, num(trooper, "moveMode"));
    // 504,280 is 31t,17t, 80 px west of the trooper at 36t (584).
    place(player, 504, 280);
    camera(400, 192);
    // Any mode but 0 means the trooper has seen the player.
    until("the trooper to see the player", () -> num(trooper, "moveMode") != 0, 3000);
    // Stage 1: it stops and shows the alert marker (kind 13, action 0) over itself.
    assertEquals(1, num(trooper, "moveMode"));
    Object marker = get(trooper, "threat");
    assertNotNull(marker);
    assertEquals(13, num(marker, "kind"));
    assertEquals(0, num(marker, "action"));
    assertSame(player, get(trooper, "quarry"));
    assertEquals(0, num(trooper, "velX"));
    // Stage 2 once the marker has played out; then the first attack (moveMode 3): the trooper shoots.
    until("the marker to finish", () -> num(trooper, "moveMode") >= 2, 3000);
    assertTrue((Boolean) get(marker, "finished"));
    assertNull(get(trooper, "threat"));
    // action / 5 == 2 is an action in the third group of five.
    until("the first shot",
        () -> num(trooper, "moveMode") == 3 && num(trooper, "action") / 5 == 2 && num(trooper, "step") == 1, 5000);
  }

  @Test
  public void aPatrolWalksAroundAWallToItsPoint() throws Exception {
    play(1);
    // Slot 6 patrols to the corner of tile 24,11. Started at 33t,10t, the wall at tiles 30-31, rows 9-11 lies between.
    Object trooper = actor(6);
    field(trooper, "engaged").setBoolean(trooper, true);
    // 536,168 is 33t,10t. The target 384,176 is the top-left corner of tile 24,11 (24 * 16, 11 *
    // 16), shifted into fixed point.
    place(trooper, 536, 168);
    field(trooper, "targetX").setInt(trooper, 384 << 8);
    field(trooper, "targetY").setInt(trooper, 176 << 8);
    // Tile 30,10 must be a wall (type 6), or the walk would prove nothing about going round it.
    assertEquals(6, tile(488, 168));
    boolean[] around = {false};
    until("the patrol to reach its point", () -> {
      int x = num(trooper, "posX") >> 8, y = num(trooper, "posY") >> 8;
      assertTrue("in a wall at " + x + "," + y, tile(x, y) < 3);
      // The trooper counts as going round if it crossed columns 30-31 (x 480-511) above row 9 (y <
      // 144) or below row 11 (y >= 192).
      around[0] |= x >= 480 && x < 512 && (y < 144 || y >= 192);
      // The walk is done once the action falls back under 5, into the first group.
      return num(trooper, "action") < 5;
    }, 10000);
    // It went round the wall and stopped at its point (moved a little where it slid along the wall).
    assertTrue(around[0]);
    // Within 24 px of the point on each axis.
    assertTrue(Math.abs((num(trooper, "posX") >> 8) - 384) <= 24 && Math.abs((num(trooper, "posY") >> 8) - 176) <= 24);
  }

  @Test
  public void troopersProbeTheWallAheadMeasureFarDistancesAndTheSentryKeepsOneShot() throws Exception {
    play(1);
    // Slot 7 stands 4 px east of the wall at tiles 30-31, rows 9-11; canTarget off keeps its own tick out.
    Object trooper = actor(7);
    field(trooper, "canTarget").setBoolean(trooper, false);
    // 516 is 4 px east of x 512, the east edge of column 31.
    place(trooper, 516, 168);
    Method pathClear = trooper.getClass().getDeclaredMethod("isPathClear");
    pathClear.setAccessible(true);
    set(trooper, "velY", 0);
    set(trooper, "velX", -682);
    // With velX -682 the probe points west into the wall; with +682 it points east into open
    // ground.
    assertEquals(false, pathClear.invoke(trooper));
    set(trooper, "velX", 682);
    assertEquals(true, pathClear.invoke(trooper));
    // 32 px across and down: 32 px plus 0.43 of 32 px, in fixed point.
    Method distance = trooper.getClass().getMethod("distance", int.class, int.class);
    int x = num(trooper, "posX"), y = num(trooper, "posY");
    // The true diagonal is 45.25 px, while the expected 11712 is 45.75 px.
    assertEquals(8192 + 3520, distance.invoke(trooper, x + 8192, y + 8192));
    // The sentry (slot 9) removes its last shot as it fires the next.
    Object sentry = actor(9);
    place(game.get("Unit.player"), 408, 200);
    camera(320, 120);
    until("a sentry shot", () -> get(sentry, "threat") != null, 5000);
    Object first = get(sentry, "threat");
    until("the next shot", () -> get(sentry, "threat") != null && get(sentry, "threat") != first, 3000);
    // The replaced shot must be inactive, not just unlinked from the sentry.
    assertEquals(false, get(first, "active"));
  }

  /** True while no corner of the tank's hull stands on a wall tile (type 6). */
  private boolean hullClear(Object tank) throws Exception {
    Object hull = get(tank, "owner");
    short[] box = (short[]) get(hull, "hitBox");
    // hitBox holds left, top, right and bottom offsets from the position, in pixels.
    int x = num(hull, "posX") >> 8, y = num(hull, "posY") >> 8;
    return tile(x + box[0], y + box[1]) != 6 && tile(x + box[2], y + box[1]) != 6 && tile(x + box[0], y + box[3] - 1) != 6
        && tile(x + box[2], y + box[3] - 1) != 6;
  }

  /** True once the tank has stood still for 6 frames. */
  private Callable<Boolean> stopped(Object tank) {
    // The array holds {last position key, frames unchanged, last frame}, so the count grows once
    // per frame however often until polls. The -1 start makes the first sample count zero.
    int[] last = {-1, 0, 0};
    return () -> {
      int at = num(tank, "posX") + num(tank, "posY") * 1000, frame = game.num("frameCount");
      if (frame != last[2]) {
        last[1] = at == last[0] ? last[1] + 1 : 0;
        last[0] = at;
        last[2] = frame;
      }
      return last[1] >= 6;
    };
  }

  /** Holds a key until the check passes; the tank's hull never stands on a wall meanwhile. */
  private void drive(Object tank, char key, String what, Callable<Boolean> check) throws Exception {
    game.keyDown(key);
    try {
      until(what, () -> {
        assertTrue("the hull in a wall", hullClear(tank));
        return check.call();
      }, 8000);
    } finally {
      // Released in finally, so a failed wait leaves no key held for the next drive.
      game.keyUp(key);
    }
  }

  @Test
  public void theTankRunsOverTroopersAndStopsAtWalls() throws Exception {
    play(4);
    Object player = game.get("Unit.player");
    game.waitFor("the tank", () -> game.get("Unit.partner") != null, 3000);
    Object tank = game.get("Unit.partner");
    assertSame(tank, actor(6));
    // A trooper right in front of the tank on the road is run over.
    Object trooper = actor(2);
    // 22 px east of the tank on its own row, the way key 6 drives it.
    place(trooper, (num(tank, "posX") >> 8) + 22, num(tank, "posY") >> 8);
    drive(tank, '6', "the trooper to be run over", () -> num(trooper, "health") == 0);
    assertSame(tank, get(trooper, "threat"));
    // Up to the wall at the top of the map, left to the wall there, then right into the houses at tiles 8-14.
    drive(tank, '2', "the tank to stop below the top wall", stopped(tank));
    // Above y 64, within the top four tile rows.
    assertTrue((num(tank, "posY") >> 8) < 64);
    drive(tank, '4', "the tank to stop at the left wall", stopped(tank));
    assertTrue((num(tank, "posX") >> 8) < 48);
    drive(tank, '6', "the tank to stop at the houses", stopped(tank));
    assertTrue((num(tank, "posX") >> 8) < 128);
    // The player rides along.
    assertEquals(num(tank, "posY") >> 12, num(player, "posY") >> 12);
  }

  @Test
  public void aDestroyedTankFailsTheLevelAndTheRetryDrivesAgain() throws Exception {
    play(4);
    game.waitFor("the tank", () -> game.get("Unit.partner") != null, 3000);
    Object tank = game.get("Unit.partner");
    // Shot to pieces, as a long fight would leave it.
    Class<?> unit = tank.getClass().getSuperclass();
    // hit is declared on the superclass, so it is looked up there. 200 is twice the 100 health the
    // retried tank starts with.
    unit.getMethod("hit", unit, int.class).invoke(tank, game.get("Unit.player"), 200);
    // Per the wait messages, state 10 is the failure dialog and state 4 is play; the two left
    // soft-key presses lead from the hint back to play.
    game.waitFor("the failure dialog", () -> game.state() == 10, 8000);
    game.waitFor("the hint", () -> game.num("stateCounter") == 40, 8000);
    game.press(GameHarness.SOFT_LEFT);
    game.press(GameHarness.SOFT_LEFT);
    game.waitFor("play from the checkpoint", () -> game.state() == 4, 3000);
    game.waitFor("the tank again", () -> game.get("Unit.partner") != null, 3000);
    Object again = game.get("Unit.partner");
    assertEquals(100, num(again, "health"));
    int x = num(again, "posX");
    // More than 16 px, which is 16 << 8 = 4096 in fixed point.
    drive(again, '6', "the tank to move", () -> num(again, "posX") > x + (16 << 8));
  }
}
