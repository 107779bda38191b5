import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
  private GameHarness game;

  @After
  public void tearDown() throws Exception {
    if (game != null) {
      game.stop();
    }
  }

  @Test
  public void midletStartsAndItsFrameLoopRuns() throws Exception {
    game = GameHarness.start();
    int first = game.num("frameCount");
    game.waitFrames(5);
    assertTrue(game.num("frameCount") >= first + 5);
  }
}
