import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 3, 4, 5, 7, 8, 9, 13 and the in-play cheats of job 15. */
public class PlayTest {
  private GameHarness game;

  @After
  public void tearDown() throws Exception {
    if (game != null) {
      game.stop();
    }
  }

  /** From the main menu: New game, a name, the stage card, loading, play. */
  static GameHarness newGame(GameHarness game) throws Exception {
    MenuTest.toMenu(game, false);
    game.press('5');
    game.press('2');
    game.press(GameHarness.SOFT_LEFT);
    game.waitFor("the stage card", () -> game.state() == 18, 2000);
    game.press('5');
    game.waitFor("play", () -> game.state() == 4, 20000);
    return game;
  }

  @Test
  public void aNewGameRunsFromNameEntryToPlay() throws Exception {
    game = newGame(GameHarness.start());
    assertEquals(0, game.num("levelIndex"));
    assertTrue(game.get("Unit.player") != null);
    game.waitFrames(5);
    assertEquals(4, game.state());
  }
}
