import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6, the missions and static objects: path scripts and cutscenes, barriers, escorts, crates, checkpoints. */
public class MissionTest extends GameTestBase {

  private Object player() {
    return game.get("Unit.player");
  }

  private int px(String name) throws Exception {
    // Positions are fixed point with 8 fraction bits: posX 32256 is pixel 126.
    return num(player(), name) >> 8;
  }

  /** The slot of the n-th record of that kind and action in the level. */
  private int slot(int kind, int action, int n) {
    // Each record starts at its offset: byte 1 is the kind and byte 2 the action, read unsigned.
    byte[] data = (byte[]) game.get("levelData");
    int[] offsets = (int[]) game.get("actorOffsets");
    for (int i = 0; i < game.num("actorSlots"); i++) {
      // n-- runs only for records that match both, so n counts matches. Fewer than n + 1 matches
      // end in the AssertionError.
      if (data[offsets[i] + 1] == kind && (data[offsets[i] + 2] & 255) == action && n-- == 0) {
        return i;
      }
    }
    throw new AssertionError("no record of kind " + kind + " action " + action);
  }

  /** Puts the player at a pixel position with the camera on it, as a long walk would. */
  private void goTo(int x, int y) throws Exception {
    place(player(), x, y);
    // 104 and 80 are half of the 208-wide, 160-high view, clamped at 0, so the camera is centred
    // on the player.
    game.set("Unit.camLeft", Math.max(0, x - 104) << 8);
    game.set("Unit.camTop", Math.max(0, y - 80) << 8);
    // Set so the moved camera is drawn at once.
    game.set("forceRedraw", true);
    game.waitFrames(3);
  }

  /** Where the unit in that slot stands, or was stored when it left the screen (pixels). */
  private int[] where(int slot) throws Exception {
    Object unit = ((Object[]) game.get("actors"))[slot];
    // A unit on screen has a live position; otherwise its record holds where it was stored.
    if (unit != null) {
      return new int[] {num(unit, "posX") >> 8, num(unit, "posY") >> 8};
    }
    byte[] data = (byte[]) game.get("levelData");
    int at = ((int[]) game.get("actorOffsets"))[slot];
    // Record bytes 5-6 and 7-8 are x and y in pixels, big-endian and unsigned: 0x01, 0x20 is 288.
    return new int[] {(data[at + 5] & 255) << 8 | data[at + 6] & 255, (data[at + 7] & 255) << 8 | data[at + 8] & 255};
  }

  @Test
  public void aCutsceneRunsItsPathGroupByGroupAndFireSkipsToTheEnd() throws Exception {
    play(5);
    int officer = slot(24, 0, 0);
    int[] start = where(officer);
    // Walking into the first path mission starts its cutscene: the player stops, the letterbox comes.
    game.keyDown('6');
    // playerRef holds the cutscene while it runs.
    until("the cutscene", () -> game.get("playerRef") != null, 5000);
    game.keyUp('6');
    Object cutscene = game.get("playerRef");
    assertEquals(false, game.get("actorsActive"));
    // Group 1 pans the camera to tile 24,12 by its 40th tick; the officer's group starts only then, from tick 0.
    until("the second group", () -> num(cutscene, "ctrlX") == 8, 6000);
    // 24 << 12 is tile 24 of 16 px in fixed point: 384 px, 98304.
    assertEquals(24 << 12, game.num("Unit.camLeft"));
    assertTrue(num(cutscene, "ctrlY") < 10);
    // Under 5 px moved before its group began.
    assertTrue(where(officer)[0] - start[0] < 5);
    game.waitFrames(10);
    assertTrue(where(officer)[0] > start[0]);
    // Fire skips: the officer is put at his path's end, play resumes and the camera comes back to the player.
    game.press(GameHarness.FIRE);
    game.waitFrames(2);
    assertNull(game.get("playerRef"));
    assertEquals(true, game.get("actorsActive"));
    // Tiles 30 and 12 of 16 px: 480 and 192.
    assertEquals(30 * 16, where(officer)[0]);
    assertEquals(12 * 16, where(officer)[1]);
    assertTrue(game.num("Unit.camLeft") >> 8 < px("posX"));
  }

  @Test
  public void barriersLetThePlayerCrossOnceAndThenBoundTheCamera() throws Exception {
    play(8);
    // "#123" is the cheat PlayTest checks: health filled and cheat flag 0x100 set.
    for (char key : "#123".toCharArray()) {
      game.press(key);
    }
    // North side (line y 224): crossed northwards, then it stops the way back and the view ends at it.
    goTo(264, 260);
    // '2' walks north, '8' south, '4' west and '6' east.
    game.hold('2', 25);
    assertTrue(px("posY") < 224);
    game.hold('8', 25);
    assertEquals(224, px("posY"));
    // 160 is the view height, so the view's bottom stays at or above the line.
    assertTrue((game.num("Unit.camTop") >> 8) + 160 <= 224);
    // South side: crossed southwards, then the view starts at it.
    goTo(392, 190);
    game.hold('8', 25);
    assertTrue(px("posY") > 224);
    game.hold('2', 25);
    assertTrue(px("posY") >= 224);
    assertTrue(game.num("Unit.camTop") >> 8 >= 224);
    // West side (line x 352): crossed westwards, then the view ends at it.
    goTo(400, 336);
    game.hold('4', 25);
    assertTrue(px("posX") < 352);
    game.hold('6', 25);
    assertEquals(352, px("posX"));
    // 208 is the view width.
    assertTrue((game.num("Unit.camLeft") >> 8) + 208 <= 352);
  }

  @Test
  public void anEastBarrierHoldsWhileItsGuardLivesAndOnceCrossedTheArrowShowsTheExit() throws Exception {
    play(5);
    for (char key : "#123".toCharArray()) {
      game.press(key);
    }
    int barrier = slot(14, 7, 0);
    byte[] params = (byte[]) field(actor(barrier), "params").get(actor(barrier));
    goTo(340, 280);
    game.hold('6', 25);
    assertTrue(px("posX") <= 368);
    assertTrue((game.num("Unit.camLeft") >> 8) + 208 <= 368);
    // -1: no unit has the arrow yet.
    assertEquals(-1, game.num("Unit.lockedSlot"));
    // The guard ([5]) dies; the barrier then lets the player east once and locks the arrow on slot [0], the exit.
    Object guard = actor(params[5]);
    // hit is found by its parameter types, the unit's superclass and int. The test expects 1000 to
    // kill the guard.
    guard.getClass().getMethod("hit", guard.getClass().getSuperclass(), int.class).invoke(guard, player(), 1000);
    until("the guard's death", () -> ((Object[]) game.get("actors"))[params[5]] == null, 5000);
    // Standing on the line the view stays bounded, so the player steps back first.
    game.hold('4', 8);
    game.hold('6', 25);
    assertTrue(px("posX") > 368);
    assertEquals(params[0], game.num("Unit.lockedSlot"));
    // 11 is the exit's action, as in PlayTest's walkToExit.
    assertEquals(11, num(actor(params[0]), "action"));
    game.hold('4', 40);
    assertTrue(px("posX") >= 368);
    assertTrue(game.num("Unit.camLeft") >> 8 >= 368);
  }

  @Test
  public void theEscortWaitsForHostilesNearItAndForThePlayerToComeBack() throws Exception {
    play(5);
    for (char key : "#123".toCharArray()) {
      game.press(key);
    }
    Object escort = actor(slot(14, 1, 1));
    // The escort's threat field holds the ally it leads.
    Object ally = field(escort, "threat").get(escort);
    int marker = slot(13, 17, 0);
    // Phase 2: a trooper stands within the box around the ally, so the path waits.
    until("phase 2", () -> num(escort, "escortPhase") == 2, 3000);
    int x = num(ally, "posX");
    for (Object unit : (Object[]) game.get("actors")) {
      // Living troopers (kind 2) within 156 px of the ally on x are killed, so the path stops
      // waiting.
      if (unit != null && num(unit, "kind") == 2 && Math.abs(num(unit, "posX") - x) < (156 << 8) && num(unit, "health") > 0) {
        unit.getClass().getMethod("hit", unit.getClass().getSuperclass(), int.class).invoke(unit, player(), 1000);
      }
    }
    // Walking means moved over 16 px east.
    until("the ally walking", () -> num(ally, "posX") > x + (16 << 8), 5000);
    // Phase 1: the player falls behind (over 100 px); the ally stops and the marker over it shows.
    goTo(24, 56);
    until("phase 1", () -> num(escort, "escortPhase") == 1, 5000);
    game.waitFrames(3);
    int stopped = num(ally, "posX");
    game.waitFrames(10);
    assertEquals(stopped, num(ally, "posX"));
    assertEquals(0, num(actor(marker), "disabled"));
    // Back beside it: phase 1 ends and the marker goes.
    goTo((stopped >> 8) - 20, num(ally, "posY") >> 8);
    until("the end of phase 1", () -> num(escort, "escortPhase") != 1, 3000);
    game.waitFrames(2);
    assertEquals(1, num(actor(marker), "disabled"));
  }

  @Test
  public void aShotCrateBreaksAndGivesWhatItHolds() throws Exception {
    play(0);
    int slot = -1;
    // n grows until a crate holding content 12 turns up; slot throws if there is none.
    for (int n = 0; slot < 0; n++) {
      int s = slot(5, 18, n);
      if (((byte[]) field(actor(s), "params").get(actor(s)))[1] == 12) {
        slot = s;
      }
    }
    Object crate = actor(slot);
    place(crate, 126, 200);
    set(player(), "health", 10);
    // '5' fires while held.
    game.keyDown('5');
    until("the crate breaking", () -> num(crate, "action") == 19, 4000);
    game.keyUp('5');
    // It breaks (19), the content appears (12 - 9 = 3) and becomes the full-health pickup (12).
    until("the medikit", () -> num(crate, "action") == 12, 3000);
    game.keyDown('6');
    until("the pickup", () -> num(crate, "active") == 0, 3000);
    game.keyUp('6');
    assertEquals(num(player(), "maxHealth"), num(player(), "health"));
  }

  @Test
  public void retryAfterDeathReturnsToTheCheckpointWithItsScore() throws Exception {
    play(0);
    int checkpoint = slot(14, 2, 0);
    int[] at = where(checkpoint);
    game.set("Unit.score", 500);
    // 40 px west of the checkpoint, so '6' walks into it.
    goTo(at[0] - 40, at[1] + 4);
    byte[] data = (byte[]) game.get("levelData");
    // Byte 3 of the record holds flags. Bit 8 clears when the checkpoint is taken and must stay
    // clear after the retry.
    int flags = ((int[]) game.get("actorOffsets"))[checkpoint] + 3;
    game.keyDown('6');
    until("the checkpoint", () -> (data[flags] & 8) == 0, 3000);
    game.keyUp('6');
    int x = px("posX");
    // Raised after the checkpoint; the retry must bring back 500.
    game.set("Unit.score", 900);
    goTo(60, 200);
    set(player(), "health", 0);
    game.waitFor("the failure dialog", () -> game.state() == 10, 8000);
    game.waitFor("the hint", () -> game.num("stateCounter") == 40, 8000);
    // The first press passes the hint, the second picks Retry.
    game.press(GameHarness.SOFT_LEFT);
    game.press(GameHarness.SOFT_LEFT);
    game.waitFor("play from the checkpoint", () -> game.state() == 4, 2000);
    assertEquals(500, game.num("Unit.score"));
    // Within 4 px of where the checkpoint was taken.
    assertTrue(Math.abs(px("posX") - x) <= 4);
    assertEquals(0, ((byte[]) game.get("levelData"))[flags] & 8);
  }

  @Test
  public void aRestockingAmmoDispenserFillsAgainOnceTheSpareMagazinesAreGone() throws Exception {
    play(2);
    Object dispenser = actor(slot(5, 18, 0));
    byte[] params = (byte[]) field(dispenser, "params").get(dispenser);
    // Content 14 is the action the magazines take below; params[2] is how many arrows they give.
    assertEquals(14, params[1]);
    assertEquals(1, params[3]);
    place(dispenser, 88, 172);
    set(player(), "arrows", 0);
    game.keyDown('5');
    until("the dispenser breaking", () -> num(dispenser, "action") == 19, 4000);
    game.keyUp('5');
    until("the magazines", () -> num(dispenser, "action") == 14, 3000);
    game.keyDown('6');
    until("the pickup", () -> num(player(), "arrows") > 0, 3000);
    game.keyUp('6');
    assertEquals(params[2], num(player(), "arrows"));
    // It stays, empty and shut, while spare magazines remain.
    assertEquals(18, num(dispenser, "action"));
    assertEquals(1, num(dispenser, "disabled"));
    goTo(40, 168);
    game.waitFrames(5);
    assertEquals(1, num(dispenser, "disabled"));
    // The spares spent, it fills again and can be broken once more.
    set(player(), "arrows", 0);
    // Arrows at 0 count as the spares gone.
    until("the refill", () -> num(dispenser, "disabled") == 0 && num(dispenser, "action") == 18, 3000);
  }
}
