/*
 * Checks the menus by pressing keypad keys in the headless game and reading its statics by
 * reflection. Each test reaches the main menu through toMenu, which waits for the sound question
 * and answers it; open then steps the selection with '6' and confirms with '5'. After each key the
 * tests compare gameState, flags such as musicOn and sfxOn, the score record and the name buffer
 * with the expected values. The inherited tearDown stops any harness left in game, so a test that
 * ends the MIDlet itself sets game to null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** Jobs 1, 2, 10, 11, 12, 14, the name entry of job 3 and the level list of job 15, through the keypad. */
public class MenuTest extends GameTestBase {
  /** Starts BIA and answers the sound question, which leads to the main menu. */
  static GameHarness toMenu(GameHarness game, boolean sound) throws Exception {
    // The 30 s limit covers the intro and the loading of every data file before the question shows
    // (state 2, introStep 4).
    game.waitFor("the sound question", () -> game.state() == 2 && game.num("introStep") == 4, 30000);
    // Left soft key answers yes and right soft key no; the first test checks musicOn both ways.
    game.press(sound ? GameHarness.SOFT_LEFT : GameHarness.SOFT_RIGHT);
    game.waitFor("the main menu", () -> game.state() == 3, 2000);
    return game;
  }

  /** Moves the main-menu selection to the given item and opens it. */
  private void open(int item) throws Exception {
    // press holds the key for a frame and waits one more after release, so menuSelection is read
    // after the game has handled each step.
    while (game.num("menuSelection") != item) {
      game.press('6');
    }
    game.press('5');
  }

  @Test
  public void startLoadsEveryFileAndAsksForSound() throws Exception {
    game = GameHarness.start();
    game.waitFor("the intro screens", () -> game.state() == 1, 10000);
    // Every data file is in: texts, sheets, both fonts, the named pictures and all 14 sound players.
    for (String loaded : new String[] {"strings", "sprites", "players"}) {
      for (Object part : (Object[]) game.get(loaded)) {
        assertTrue(loaded, part != null);
      }
    }
    Object[] fonts = (Object[]) game.get("fonts");
    Object[] images = (Object[]) game.get("images");
    assertTrue(fonts[0] != null && fonts[1] != null && images[0] != null && images[31] != null && images[35] != null);
    // Each start gets a new class loader and so fresh statics, which lets the no answer be checked
    // from a clean start.
    assertTrue(toMenu(game, true).get("musicOn").equals(true));
    game.stop();
    game = toMenu(GameHarness.start(), false);
    assertEquals(false, game.get("musicOn"));
  }

  @Test
  public void everyItemOpensItsScreenAndReturnsAndContinueIsHiddenWithoutASave() throws Exception {
    game = toMenu(GameHarness.start(), false);
    // Continue (item 1) is hidden: the six items shown open new game, options, scores, help, about, exit.
    int[] screens = {16, 5, 8, 7, 6, 21};
    for (int item = 0; item < screens.length; item++) {
      open(item);
      assertEquals("item " + item, screens[item], game.state());
      game.press(GameHarness.SOFT_RIGHT);
      // Waiting for state 3 keeps the next open from pressing keys while the screen is still
      // changing.
      game.waitFor("the menu again", () -> game.state() == 3, 2000);
    }
  }

  /** The sound slots that are playing. */
  private String playing() {
    StringBuilder s = new StringBuilder();
    Player[] players = (Player[]) game.get("players");
    for (int i = 0; i < players.length; i++) {
      // A slot counts only if its Player exists and is STARTED, so only menu music playing in slot
      // 3 gives "3 ".
      s.append(players[i] != null && players[i].getState() == Player.STARTED ? i + " " : "");
    }
    return s.toString();
  }

  @Test
  public void optionsToggleMusicAndHints() throws Exception {
    game = toMenu(GameHarness.start(), true);
    game.waitFrames(2);
    assertEquals("3 ", playing());
    open(1);
    // '5' toggles the selected options line; '8' then moves down to the second line and '2' later
    // moves back up.
    game.press('5');
    assertEquals(false, game.get("musicOn"));
    game.press('8');
    game.press('5');
    assertEquals(false, game.get("sfxOn"));
    game.press(GameHarness.SOFT_RIGHT);
    // Three frames give the menu time to start its tune or leave it off.
    game.waitFrames(3);
    // With music off the menu no longer starts its tune.
    assertEquals("", playing());
    open(1);
    game.press('2');
    game.press('5');
    assertEquals(true, game.get("musicOn"));
    game.press(GameHarness.SOFT_RIGHT);
    game.waitFrames(3);
    assertEquals("3 ", playing());
  }

  @Test
  public void helpHasTwoPagesAndAboutScrollsWithTheVersion() throws Exception {
    game = toMenu(GameHarness.start(), false);
    open(3);
    assertEquals(7, game.state());
    // stateCounter is the help page: 0 at first and 1 after the left soft key.
    assertEquals(0, game.num("stateCounter"));
    game.press(GameHarness.SOFT_LEFT);
    assertEquals(1, game.num("stateCounter"));
    game.press(GameHarness.SOFT_RIGHT);
    open(4);
    assertEquals(6, game.state());
    String about = ((String[]) game.get("strings"))[28];
    assertTrue(about, about.contains("1.0.0") && about.indexOf('|') < 0);
    int top = game.num("menuScrollY");
    // The left soft key scrolls the about text up, which lowers menuScrollY.
    game.press(GameHarness.SOFT_LEFT);
    assertTrue(game.num("menuScrollY") < top);
  }

  private String names() {
    byte[] record = (byte[]) game.get("scoreRecord");
    StringBuilder s = new StringBuilder();
    // The record holds 7 entries of 10 bytes; bytes 0-3 of each are skipped and bytes 4-9 are the
    // name, so byte 14 is the first letter of entry 1.
    for (int i = 0; i < 70; i++) {
      s.append(i % 10 < 4 ? "" : String.valueOf((char) record[i]));
    }
    return s.toString();
  }

  @Test
  public void highScoresStartWithTheDefaultNamesAndSurviveARestart() throws Exception {
    game = toMenu(GameHarness.start(), false);
    open(2);
    assertEquals(8, game.state());
    String[] strings = (String[]) game.get("strings");
    StringBuilder expected = new StringBuilder();
    for (int i = 0; i < 7; i++) {
      // Each default name is padded with NULs and cut to 6 characters, so "ABC" is compared as
      // "ABC\0\0\0".
      expected.append((strings[120 + i] + "\0\0\0\0\0\0").substring(0, 6));
    }
    assertEquals(expected.toString(), names());
    // A clone keeps the old bytes, because after restart the new class loader reads the record
    // back into a different array.
    byte[] record = ((byte[]) game.get("scoreRecord")).clone();
    game.restart();
    toMenu(game, false);
    assertArrayEquals(record, (byte[]) game.get("scoreRecord"));
  }

  @Test
  public void exitAsksFirstAndEndsTheMidlet() throws Exception {
    game = toMenu(GameHarness.start(), false);
    open(5);
    assertEquals(21, game.state());
    game.press(GameHarness.SOFT_RIGHT);
    // Right soft key declines the exit question and returns to the menu.
    assertEquals(3, game.state());
    open(5);
    game.press(GameHarness.SOFT_LEFT);
    game.waitFor("the MIDlet to end", () -> game.get("MainMIDlet") == null, 3000);
    // Clearing game keeps tearDown from stopping a MIDlet that has already ended.
    game = null;
  }

  @Test
  public void nameEntryTypesByMultiTapDeletesAndCancels() throws Exception {
    game = toMenu(GameHarness.start(), false);
    open(0);
    assertEquals(16, game.state());
    game.press('2');
    game.press('2');
    game.press('3');
    assertEquals("AAABD", new String((char[]) game.get("nameChars")).trim());
    // '*' deletes the last character, so "AAABD" becomes "AAAB".
    game.press('*');
    assertEquals("AAAB", new String((char[]) game.get("nameChars")).trim());
    game.press(GameHarness.SOFT_RIGHT);
    game.waitFor("the menu", () -> game.state() == 3, 2000);
    // Cancelling the name entry clears the buffer, so its first char is 0.
    assertEquals(0, ((char[]) game.get("nameChars"))[0]);
  }

  @Test
  public void hashNineEightSevenOpensTheLevelList() throws Exception {
    game = toMenu(GameHarness.start(), false);
    for (char key : "#987".toCharArray()) {
      game.press(key);
    }
    // The main menu opens the level list as soon as #987 has been typed.
    assertEquals(15, game.state());
    game.press(GameHarness.DOWN);
    game.press(GameHarness.DOWN);
    game.press(GameHarness.FIRE);
    assertEquals(18, game.state());
    assertEquals(2, game.num("levelIndex"));
  }
}
