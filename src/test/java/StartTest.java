/*
 * Starts the game and checks that the frame counter advances at least five while five frames are
 * waited for.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestBase {
  @Test
  public void midletStartsAndItsFrameLoopRuns() throws Exception {
    game = GameHarness.start();
    int first = game.num("frameCount");
    game.waitFrames(5);
    assertTrue(game.num("frameCount") >= first + 5);
  }
}
