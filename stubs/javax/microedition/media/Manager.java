// AMR playback stand-in: takes the place of MicroEmulator's Manager (it must come before the emulator jar on the
// class path), answers "audio/amr", which MicroEmulator cannot play, with an AmrPlayer and hands MIDI on to
// MicroEmulator's own player. Only the member this game calls.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import org.microemu.MIDletBridge;

public final class Manager {

  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
    Player player;
    if ("audio/amr".equals(type)) {
      player = new AmrPlayer();
    } else if ("audio/midi".equals(type)) {
      MidiAudioPlayer midi = new MidiAudioPlayer();
      midi.open(stream, type);
      player = midi;
    } else {
      // Other types give null here, whereas the real Manager throws MediaException.
      return null;
    }
    MIDletBridge.addMediaPlayer(player);
    return player;
  }
}
