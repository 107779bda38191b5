// AMR playback stand-in: plays nothing, but goes through a Player's states as the game drives them; a
// started clip is at its end at once.
package javax.microedition.media;

import org.microemu.MIDletBridge;

class AmrPlayer implements Player {

  private int state = UNREALIZED;

  private void check() {
    if (state == CLOSED) {
      throw new IllegalStateException();
    }
  }

  public void realize() {
    check();
    if (state == UNREALIZED) {
      state = REALIZED;
    }
  }

  public void prefetch() {
    realize();
    if (state == REALIZED) {
      state = PREFETCHED;
    }
  }

  /** The clip is played as silence of no length: the player is at its end, PREFETCHED, at once. */
  public void start() {
    prefetch();
  }

  public void stop() {
    check();
    if (state == STARTED) {
      state = PREFETCHED;
    }
  }

  public void deallocate() {
    stop();
    if (state == PREFETCHED) {
      state = REALIZED;
    }
  }

  public void close() {
    state = CLOSED;
    MIDletBridge.removeMediaPlayer(this);
  }

  public int getState() {
    return state;
  }

  public void setLoopCount(int count) {
    if (state == STARTED) {
      throw new IllegalStateException();
    }
    check();
  }

  // The rest only because Player declares it.
  public long setMediaTime(long now) {
    return 0;
  }

  public long getMediaTime() {
    return 0;
  }

  public long getDuration() {
    return TIME_UNKNOWN;
  }

  public String getContentType() {
    return "audio/amr";
  }

  /**
   * The listener is dropped, so no events such as END_OF_MEDIA arrive, unlike a real Player.
   */
  public void addPlayerListener(PlayerListener listener) {
  }

  public void removePlayerListener(PlayerListener listener) {
  }

  public Control[] getControls() {
    return new Control[0];
  }

  public Control getControl(String type) {
    return null;
  }
}
