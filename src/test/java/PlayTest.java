/*
 * Drives the game through a harness to check whole play flows: a new game, finishing a level and
 * what it saves, continuing a saved game, the failure dialog, the pause menu, the ending, and the
 * in-play cheats and hints. Every test but the ending one begins with newGame; the ending test
 * opens level 8 through play. Tests steer the game with key presses, wait on the numeric game
 * state, and read or write game fields by name through the harness. Each helper expects a given
 * state and leaves the game in a known next one, so tests can chain them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3, 4, 5, 7, 8, 9, 13 and the in-play cheats of job 15. */
public class PlayTest extends GameTestBase {

  /** From the main menu: New game, a name, the stage card, loading, play. */
  static GameHarness newGame(GameHarness game) throws Exception {
    MenuTest.toMenu(game, false);
    game.press('5');
    game.press('2');
    game.press(GameHarness.SOFT_LEFT);
    // The wait allows frames for the screen to change, with a 2 s cap; state 18 is the one every
    // test calls the stage card.
    game.waitFor("the stage card", () -> game.state() == 18, 2000);
    game.press('5');
    // Loading a level can take far longer than a menu step, hence the 20 s limit; state 4 is what
    // the tests treat as play.
    game.waitFor("play", () -> game.state() == 4, 20000);
    return game;
  }

  @Test
  public void aNewGameRunsFromNameEntryToPlay() throws Exception {
    game = newGame(GameHarness.start());
    // A new game begins on level index 0 and has a player unit.
    assertEquals(0, game.num("levelIndex"));
    assertTrue(game.get("Unit.player") != null);
    // Five frames later the game must still be in play, so the start did not fall through to
    // another screen.
    game.waitFrames(5);
    assertEquals(4, game.state());
  }

  /**
   * The player object is looked up again on every call, so a reset or retry cannot leave a stale
   * reference here.
   */
  private int playerInt(String name) throws Exception {
    Object p = game.get("Unit.player");
    return field(p, name).getInt(p);
  }

  private void setPlayer(String name, int value) throws Exception {
    Object p = game.get("Unit.player");
    field(p, name).setInt(p, value);
  }

  /**
   * Presses each character in turn, as a cheat code such as #321 needs.
   */
  private void keys(String keys) throws Exception {
    for (char key : keys.toCharArray()) {
      game.press(key);
    }
  }

  /** Puts the player just before the level's exit (kind 13, action 11) and the camera there, as a long walk would. */
  private void walkToExit() throws Exception {
    byte[] data = (byte[]) game.get("levelData");
    int x = 0, y = 0;
    for (int offset : (int[]) game.get("actorOffsets")) {
      // If several records match, the last one wins; if none does, x and y stay 0.
      if (data[offset + 1] == 13 && data[offset + 2] == 11) {
        // Bytes 5-6 and 7-8 of a record are x and y in big-endian pixels, as DataGen.levels writes
        // them; shifting by 8 gives the game's fixed point, e.g. 600 px becomes 153600.
        x = ((data[offset + 5] & 255) << 8 | data[offset + 6] & 255) << 8;
        y = ((data[offset + 7] & 255) << 8 | data[offset + 8] & 255) << 8;
      }
    }
    // Position and target are both set, 12 px west of the exit, so the two agree.
    setPlayer("posX", x - (12 << 8));
    setPlayer("targetX", x - (12 << 8));
    setPlayer("posY", y);
    setPlayer("targetY", y);
    // The camera's top-left goes 104 px left of and 80 px above the exit, and forceRedraw makes
    // the next frame draw the moved view.
    game.set("Unit.camLeft", x - (104 << 8));
    game.set("Unit.camTop", y - (80 << 8));
    game.set("forceRedraw", true);
    // Holding east walks the last 12 px; the key is released only once state 13, the end
    // animation, is reached.
    game.keyDown('6');
    game.waitFor("the end animation", () -> game.state() == 13, 8000);
    game.keyUp('6');
  }

  /** Finishes the level with the #321 cheat and goes through the end animation and the results. */
  private void finishAndPassTheResults() throws Exception {
    keys("#321");
    game.waitFor("the end animation", () -> game.state() == 13, 3000);
    game.waitFor("the results", () -> game.state() == 14, 15000);
    // The pauses before each FIRE let the results screen take the key: the first press adds the
    // bonus to the score, and the second leaves the results.
    game.waitFrames(3);
    game.press(GameHarness.FIRE);
    game.waitFrames(10);
    game.press(GameHarness.FIRE);
  }

  @Test
  public void theExitRunsTheEndAndTheResultsSavesAndOpensTheNextStageCard() throws Exception {
    game = newGame(GameHarness.start());
    // A score worth the top of the table, as a long run would have made.
    game.set("Unit.score", 30000);
    // Lets the set score take effect before the walk.
    game.waitFrames(20);
    walkToExit();
    int gain = game.num("Unit.lastGain");
    assertTrue(gain > 0);
    // Saved: the next level, the rank, the score with the bonus and the name; the table holds the run on top.
    byte[] level = (byte[]) game.get("levelRecord");
    assertEquals(1, level[0]);
    int total = 30000 + gain;
    // The rank is saved as the bonus raises it (by one at most).
    int rank = game.num("PlayerUnit.level");
    // Ranks 1 to 4 start at 5, 10, 20 and 40 times 800; e.g. from rank 0 a total of at least 4000
    // saves rank 1, and never more than one step up.
    assertEquals(rank < 4 && total >= new int[] {5, 10, 20, 40}[rank] * 800 ? rank + 1 : rank, level[1]);
    // Bytes 2-5 hold the score big-endian; the top byte needs no mask because shifting it by 24
    // drops its sign-extended bits.
    assertEquals(total, (level[2] << 24 | (level[3] & 255) << 16 | (level[4] & 255) << 8 | level[5] & 255));
    // Bytes 6-11 hold the name entered by newGame, padded to six; trim drops padding at or below a
    // space.
    assertEquals("Aaaa", new String(level, 6, 6, "ISO-8859-1").trim());
    byte[] table = (byte[]) game.get("scoreRecord");
    // bestRank 0 means the run took the table's first entry, with its score in bytes 0-3 and its
    // name in bytes 4-9.
    assertEquals(0, game.num("bestRank"));
    assertEquals(total, (table[0] << 24 | (table[1] & 255) << 16 | (table[2] & 255) << 8 | table[3] & 255));
    assertEquals("Aaaa", new String(table, 4, 6, "ISO-8859-1").trim());
    game.waitFor("the results", () -> game.state() == 14, 15000);
    game.waitFrames(3);
    game.press(GameHarness.FIRE);
    // After the first FIRE the bonus is in the score: lastGain is back to 0 and the score equals
    // the saved total.
    assertEquals(0, game.num("Unit.lastGain"));
    assertEquals(total, game.num("Unit.score"));
    game.waitFrames(10);
    game.press(GameHarness.FIRE);
    game.waitFor("the next stage card", () -> game.state() == 18, 3000);
    assertEquals(1, game.num("levelIndex"));
  }

  @Test
  public void continueBringsBackTheSavedLevelNameScoreAndRank() throws Exception {
    game = newGame(GameHarness.start());
    // #789 lifts the score to the next rank, so the saved score and rank differ from those of a
    // fresh game.
    keys("#789");
    game.waitFrames(2);
    finishAndPassTheResults();
    game.waitFor("the next stage card", () -> game.state() == 18, 3000);
    // The copy keeps this moment's bytes for the comparison after the restart.
    byte[] saved = ((byte[]) game.get("levelRecord")).clone();
    int score = game.num("Unit.score");
    int rank = game.num("PlayerUnit.level");
    String name = (String) game.get("playerName");
    // Right and then left soft keys lead from the stage card to the main menu, state 3.
    game.press(GameHarness.SOFT_RIGHT);
    game.press(GameHarness.SOFT_LEFT);
    game.waitFor("the main menu", () -> game.state() == 3, 2000);
    // After the restart, only what the game saved can bring these values back.
    game.restart();
    MenuTest.toMenu(game, false);
    // The menu already shows level index 1, read from the save.
    assertEquals(1, game.num("levelIndex"));
    // '6' moves the selection to item 1, the one this test uses to continue.
    game.press('6');
    assertEquals(1, game.num("menuSelection"));
    game.press('5');
    // Continuing goes straight to the stage card, with no name entry.
    assertEquals(18, game.state());
    game.press('5');
    game.waitFor("play", () -> game.state() == 4, 20000);
    assertEquals(1, game.num("levelIndex"));
    assertEquals(score, game.num("Unit.score"));
    assertEquals(rank, game.num("PlayerUnit.level"));
    assertEquals(name, game.get("playerName"));
    assertEquals(saved[0], ((byte[]) game.get("levelRecord"))[0]);
  }

  /** Kills the player and waits for the failure dialog to offer its choice. */
  private void die() throws Exception {
    // Zero health kills the player; state 10 is the failure dialog.
    setPlayer("health", 0);
    game.waitFor("the failure dialog", () -> game.state() == 10, 8000);
    // The dialog offers its choice only once stateCounter reaches 40, so the press must wait for
    // it.
    game.waitFor("the hint", () -> game.num("stateCounter") == 40, 8000);
    game.press(GameHarness.SOFT_LEFT);
  }

  @Test
  public void dyingOffersRetryRestartAndMainMenuAndAsksAfterRepeatedDeaths() throws Exception {
    game = newGame(GameHarness.start());
    die();
    // After a first death the counter stands at 80, the choice of retry, restart or main menu.
    assertEquals(80, game.num("stateCounter"));
    game.press(GameHarness.SOFT_LEFT);
    // The first item retries from the checkpoint with health restored.
    game.waitFor("play from the checkpoint", () -> game.state() == 4, 2000);
    assertTrue(playerInt("health") > 0);
    game.waitFrames(5);
    die();
    // After the second death the dialog stands at 50 first; SOFT_RIGHT answers it and reaches the
    // same choice at 80.
    assertEquals(50, game.num("stateCounter"));
    game.press(GameHarness.SOFT_RIGHT);
    assertEquals(80, game.num("stateCounter"));
    // One step down picks the restart; state 21 comes before it, and SOFT_RIGHT backs out of that
    // to the dialog.
    game.press('8');
    game.press(GameHarness.SOFT_LEFT);
    assertEquals(21, game.state());
    game.press(GameHarness.SOFT_RIGHT);
    assertEquals(10, game.state());
    // Confirming the restart opens the stage card of the same level, index 0.
    game.press(GameHarness.SOFT_LEFT);
    game.press(GameHarness.SOFT_LEFT);
    assertEquals(18, game.state());
    assertEquals(0, game.num("levelIndex"));
    game.press('5');
    game.waitFor("play", () -> game.state() == 4, 20000);
    game.waitFrames(5);
    die();
    assertEquals(80, game.num("stateCounter"));
    // Two steps down pick the main menu, which also passes through state 21 before reaching state
    // 3.
    game.press('8');
    game.press('8');
    game.press(GameHarness.SOFT_LEFT);
    assertEquals(21, game.state());
    game.press(GameHarness.SOFT_LEFT);
    game.waitFor("the main menu", () -> game.state() == 3, 2000);
  }

  /** Opens the pause menu item at the given place. */
  private void pauseItem(int item) throws Exception {
    // Presses '8' until optionIndex equals the item; if it already does, nothing is pressed.
    while (game.num("optionIndex") != item) {
      game.press('8');
    }
    game.press(GameHarness.SOFT_LEFT);
  }

  @Test
  public void everyPauseItemWorksAndHidingTheGamePausesIt() throws Exception {
    game = newGame(GameHarness.start());
    // Hiding and showing the game's display leaves it in the pause menu, state 11.
    game.hideAndShow();
    game.waitFor("the pause menu", () -> game.state() == 11, 2000);
    // Item 0 resumes play; in play SOFT_LEFT opens the pause menu and SOFT_RIGHT closes it.
    pauseItem(0);
    assertEquals(4, game.state());
    game.press(GameHarness.SOFT_LEFT);
    assertEquals(11, game.state());
    game.press(GameHarness.SOFT_RIGHT);
    assertEquals(4, game.state());
    game.press(GameHarness.SOFT_LEFT);
    // The screens opened by items 1 to 5, in order; SOFT_RIGHT takes each one back to the pause
    // menu.
    int[] screens = {5, 7, 21, 21, 21};
    for (int item = 1; item <= 5; item++) {
      pauseItem(item);
      assertEquals("item " + item, screens[item - 1], game.state());
      game.press(GameHarness.SOFT_RIGHT);
      assertEquals("item " + item, 11, game.state());
    }
    // Item 3, confirmed, restarts the level from its stage card.
    pauseItem(3);
    game.press(GameHarness.SOFT_LEFT);
    assertEquals(18, game.state());
    game.press('5');
    game.waitFor("play", () -> game.state() == 4, 20000);
    game.press(GameHarness.SOFT_LEFT);
    // Item 4, confirmed, leaves for the main menu.
    pauseItem(4);
    game.press(GameHarness.SOFT_LEFT);
    game.waitFor("the main menu", () -> game.state() == 3, 2000);
  }

  @Test
  public void theEndingRunsFromTheLastLevelToTheHighScores() throws Exception {
    play(8);
    assertEquals(8, game.num("levelIndex"));
    // A high score here lets the run enter the high-score table at the end.
    game.set("Unit.score", 30000);
    finishAndPassTheResults();
    game.waitFor("the final picture", () -> game.state() == 20, 3000);
    game.waitFor("the final text", () -> game.num("stageTimer") >= 20, 5000);
    // The picture above leaves the text clear: every row of its first line shows the background between letters.
    for (int y = 39; y < 45; y++) {
      int[] row = game.screenRow(y);
      boolean gap = false;
      // The row's leftmost pixel is taken as the background; any match between x 80 and 127 counts
      // as a gap.
      for (int x = 80; x < 128; x++) {
        gap |= row[x] == row[0];
      }
      assertTrue("row " + y + " of the ending text is covered", gap);
    }
    game.press(GameHarness.FIRE);
    // The credits run as play with levelIndex 9.
    game.waitFor("the credits", () -> game.state() == 4 && game.num("levelIndex") == 9, 20000);
    game.waitFor("the high scores", () -> game.state() == 8, 120000);
    // showNewScore and a bestRank under 7 mean the run made the table.
    assertEquals(true, game.get("showNewScore"));
    assertTrue(game.num("bestRank") < 7);
  }

  @Test
  public void inPlayCheatsRefillRaiseTheScoreAndFinishTheLevel() throws Exception {
    game = newGame(GameHarness.start());
    // Health 1, so that the refill from #123 can be seen.
    setPlayer("health", 1);
    keys("#123");
    game.waitFrames(2);
    // #123 toggles bit 0x100 of cheatFlags: it is set the first time and cleared the second.
    assertEquals(0x100, game.num("cheatFlags") & 0x100);
    assertEquals(playerInt("maxHealth"), playerInt("health"));
    keys("#123");
    game.waitFrames(2);
    assertEquals(0, game.num("cheatFlags") & 0x100);
    keys("#789");
    game.waitFrames(2);
    // The score of the next rank, and the HUD raises the rank with it.
    assertEquals(5 * 800, game.num("Unit.score"));
    assertEquals(1, game.num("PlayerUnit.level"));
    // #321 ends the level at once.
    keys("#321");
    game.waitFor("the end animation", () -> game.state() == 13, 3000);
  }

  @Test
  public void hintsSwitchedOffInTheOptionsAreNotShown() throws Exception {
    game = newGame(GameHarness.start());
    // With hints on, the hint at the start of level 0 shows at once.
    game.waitFor("the first hint", () -> game.num("stringCount") > 0, 3000);
    // SOFT_LEFT opens the pause menu, and item 1 opens the options screen.
    game.press(GameHarness.SOFT_LEFT);
    pauseItem(1);
    // One step down and '5' toggle the second option, which clears sfxOn.
    game.press('8');
    game.press('5');
    assertEquals(false, game.get("sfxOn"));
    // Two SOFT_RIGHT presses leave the options and the pause menu, back to play.
    game.press(GameHarness.SOFT_RIGHT);
    game.press(GameHarness.SOFT_RIGHT);
    game.waitFor("the hint to go", () -> game.num("stringCount") == 0, 10000);
    // East of the start lies a first-aid kit, whose message is a hint too.
    game.keyDown('6');
    // Each check on the way east requires that no string is showing; reaching x 150 px ends the
    // wait.
    game.waitFor("the second hint's place", () -> {
      assertEquals(0, game.num("stringCount"));
      return playerIntOrZero("posX") >> 8 >= 150;
    }, 5000);
    game.keyUp('6');
  }

  /**
   * Returns 0 when the read fails, so a failure inside a waited condition counts as "not yet"
   * rather than throwing.
   */
  private int playerIntOrZero(String name) {
    try {
      return playerInt(name);
    } catch (Exception e) {
      return 0;
    }
  }
}
