import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 5, playing level 0 (player start 56,200 px, facing east): walking, firing, reloading, grenades, pickups, special
 * weapons, damage, the HUD, combos and the rank. Troopers, pickups and the barrel are placed by reflection where
 * walking to them would take too long; everything else is keys.
 */
public class CombatTest extends GameTestBase {
  private Object player;

  @Before
  public void setUp() throws Exception {
    game = PlayTest.newGame(GameHarness.start());
    player = game.get("Unit.player");
  }

  private int px(String name) throws Exception {
    // Fixed point to pixels.
    return num(player, name) >> 8;
  }

  private boolean anyActorOfKind(int kind) throws Exception {
    for (Object unit : (Object[]) game.get("actors")) {
      if (unit != null && num(unit, "kind") == kind) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void eightKeysWalkEightWays() throws Exception {
    // key, heading (0 north, clockwise), sign of the x and y movement (0: not checked)
    int[][] moves = {{'6', 2, 1, 0}, {'4', 6, -1, 0}, {'8', 4, 0, 1}, {'2', 0, 0, -1}, {'3', 1, 1, -1}, {'7', 5, -1, 1},
        {'9', 3, 1, 1}, {'1', 7, -1, -1}};
    for (int[] move : moves) {
      int x = px("posX");
      int y = px("posY");
      // Eight frames of a held key are enough to turn and move.
      game.hold(move[0], 8);
      String key = "key " + (char) move[0];
      assertEquals(key, move[1], num(player, "heading"));
      // Turning edges along the old heading first, so only the key's own axes are checked.
      assertTrue(key, move[2] == 0 || move[2] == Integer.signum(px("posX") - x));
      assertTrue(key, move[3] == 0 || move[3] == Integer.signum(px("posY") - y));
    }
  }

  @Test
  public void wallsStopWalking() throws Exception {
    // The outer wall fills tile column 0 (x < 16); the feet probe 6 px ahead.
    game.keyDown('4');
    until("the wall", () -> px("posX") == 24, 3000);
    // Holding on for 10 more frames shows the wall keeps the player at 24.
    game.waitFrames(10);
    game.keyUp('4');
    assertEquals(24, px("posX"));
  }

  @Test
  public void firingKillsTroopersAndChainedKillsBuildACombo() throws Exception {
    Object near = actor(2);
    Object far = actor(4);
    // Both troopers stand east of the start, in the direction the player faces.
    place(near, 126, 200);
    place(far, 146, 210);
    game.keyDown('5');
    until("both kills", () -> num(near, "health") == 0 && num(far, "health") == 0, 4000);
    game.keyUp('5');
    // 30 points for a trooper, the second kill within 40 frames doubled.
    assertEquals(90, game.num("Unit.score"));
    assertEquals(2, game.num("Unit.comboCount"));
    // Firing spent rounds from the 30-round clip.
    assertTrue(num(player, "linkedSlot") < 30);
    game.waitFrames(1);
    // The HUD shows the new score and plays the combo effect for the doubled kill.
    assertEquals(90, game.num("lastScore"));
    assertEquals(2, game.num("Unit.comboTimer"));
  }

  @Test
  public void theClipRunsOutAndIsReloadedFromASpareMagazine() throws Exception {
    // Level 0 starts with 3 spare magazines, from levelTable.
    assertEquals(3, num(player, "arrows"));
    game.keyDown('5');
    // Fire stays held until the clip is empty.
    until("an empty clip", () -> num(player, "linkedSlot") == 0, 15000);
    game.waitFrames(8);
    // No shot and no reload while fire is held on an empty clip.
    assertEquals(0, num(player, "linkedSlot"));
    game.keyUp('5');
    until("the reload", () -> num(player, "linkedSlot") == 30, 2000);
    assertEquals(2, num(player, "arrows"));
    game.waitFrames(1);
    // The HUD ammo box holds the clip and the spare magazines ("30/2").
    assertEquals(30 + (3 << 9), game.num("lastHudValue"));
  }

  @Test
  public void aGrenadeFliesAndExplodesKillingTheTrooperWhereItLands() throws Exception {
    Object trooper = actor(2);
    place(trooper, 146, 200);
    // The throw spawns a kind 9 actor and spends one grenade, 3 to 2.
    game.press('0');
    until("the grenade", () -> anyActorOfKind(9), 1000);
    assertEquals(2, num(player, "coins"));
    until("the explosion", () -> anyActorOfKind(12), 2000);
    game.waitFor("the kill", () -> game.num("Unit.score") == 30, 2000);
    assertEquals(0, num(trooper, "health"));
    assertEquals(2, game.num("lastPower"));
  }

  @Test
  public void walkingOverAPickupCollectsIt() throws Exception {
    game.press('0');
    // Throwing first leaves room under the cap of 3 for the pickup.
    until("the throw", () -> num(player, "coins") == 2, 2000);
    game.waitFrames(10);
    Object grenades = actor(10);
    place(grenades, 80, 200);
    game.hold('6', 8);
    // The grenade pickup gives 2, up to the cap of 3.
    assertEquals(3, num(player, "coins"));
    assertFalse((Boolean) field(grenades, "active").get(grenades));
    String[] queue = (String[]) game.get("messageQueue");
    assertTrue(String.join("|", queue), String.join("|", queue).contains("GOT GRENADES"));
    assertEquals(3, game.num("lastPower"));
  }

  @Test
  public void specialAmmoReplacesTheGunUntilItRunsOut() throws Exception {
    // Level 0 holds no special-ammo pickup yet (requested of datagen): the grenade pickup is made one.
    Object special = actor(10);
    // Action 16 turns the pickup into special ammo.
    field(special, "action").set(special, 16);
    place(special, 80, 200);
    game.hold('6', 8);
    assertEquals(1, game.num("Unit.boostKind"));
    assertEquals(2, game.num("Unit.speedBoost"));
    // The ammo box blinks for 25 frames, then shows the rockets left.
    game.waitFrames(27);
    assertEquals(2, game.num("lastHudValue"));
    // Each press fires one rocket; the 20-frame wait clears the 15-frame spacing between special
    // shots.
    for (int left = 1; left >= 0; left--) {
      int shotsLeft = left;
      game.press('5');
      game.waitFor("a rocket", () -> game.num("Unit.speedBoost") == shotsLeft, 2000);
      game.waitFrames(20);
    }
    assertEquals(0, game.num("Unit.speedBoost"));
    // Reaching 0 ends the boost through resetLevel.
    assertEquals(0, game.num("Unit.boostKind"));
    assertNull(field(player, "owner").get(player));
    // The gun is back: fire spends the clip again.
    game.hold('5', 6);
    assertTrue(num(player, "linkedSlot") < 30);
  }

  @Test
  public void aBlastHurtsAndCoverHalvesIt() throws Exception {
    // The player on tile (3,5), a cover tile (type 1), a barrel 20 px east; one shot sets it off.
    place(player, 56, 88);
    // The player moved by reflection, so the camera is brought up to date before the blast.
    player.getClass().getClassLoader().loadClass("Unit").getMethod("updateCamera", boolean.class).invoke(null, true);
    Object barrel = actor(8);
    place(barrel, 76, 88);
    game.waitFrames(2);
    game.hold('5', 6);
    until("the blast", () -> num(player, "health") < 24, 3000);
    // A barrel blast takes 8 from the player; in cover 4.
    assertEquals(20, num(player, "health"));
    assertTrue(num(player, "invulnerable") > 0);
    assertEquals(0, game.num("Unit.comboCount"));
    game.waitFrames(1);
    assertTrue(game.num("flashTimer") > 0);
    assertEquals(20, game.num("lastHealth"));
  }

  @Test
  public void enoughScoreRaisesTheRankWithTheLevelUpSequence() throws Exception {
    // 30 points short of the first rank (4000): the next kill reaches it.
    game.set("Unit.score", 3970);
    place(actor(2), 126, 200);
    game.keyDown('5');
    until("the level-up", () -> num(player, "action") == 61, 3000);
    game.keyUp('5');
    // Level 1 is the first rank.
    assertEquals(1, game.num("PlayerUnit.level"));
    // Actors stay frozen while the level-up sequence counts down.
    assertEquals(false, game.get("actorsActive"));
    game.waitFor("play again", () -> game.get("actorsActive").equals(true), 6000);
    // Rank 1 (Cpl): health 28, 5 magazines, 5 grenades, all full.
    assertEquals(28, num(player, "maxHealth"));
    assertEquals(28, num(player, "health"));
    assertEquals(5, num(player, "arrows"));
    assertEquals(5, num(player, "coins"));
    // The rank name sits at characters 3 to 5 of string 57.
    assertEquals("Cpl", ((String[]) game.get("strings"))[57].substring(3, 6));
  }
}
