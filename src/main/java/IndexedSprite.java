/*
 * Loads palette-indexed, run-length-encoded frames from a game chunk and draws them as 16-bit ARGB
 * pixels through Nokia DirectGraphics. load reads the header first: bit depth, palettes and the
 * packed pixel bytes. It then reads four bytes of size and offset per frame, and each frame's
 * start offset into pixelData. selectPalette prepares per-colour run arrays for the chosen
 * palette. draw reads a frame's size and offset into the static frame fields, decodes the frame
 * into a shared buffer and blits it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class IndexedSprite {

  private static short[] smallBuffer = new short[63];
  private static short[] pixelBuffer;

  short[][] palettes;
  short[][][] paletteCache;
  short[][] currentRuns;
  byte[] pixelData;
  int[] frameOffsets;
  int paletteIndex;
  int bitDepth;
  int indexMask;

  int frameCount;
  byte[] frameInfo;

  /**
   * These are static, so readFrameInfo overwrites them for every sprite; the values hold only
   * until the next call on any instance.
   */
  static int frameWidth;
  static int frameHeight;
  static int frameOffsetX;
  static int frameOffsetY;

  public final void load(int index) {
    try {
      DataInputStream stream;
      (stream = Game.openChunk(index + 6, 0)).readInt();
      readHeader(stream);
      try {
        frameCount = stream.readUnsignedShort();
        frameInfo = new byte[frameCount * 4];
        Game.readInto(stream, frameInfo, 0, frameCount * 4);
      } catch (Exception ex) {
      }
      frameOffsets = new int[frameCount];
      for (int i = 0; i < frameCount; i++) {
        frameOffsets[i] = stream.readInt();
      }
      selectPalette(0);
      Game.closeChunk(stream);
    } catch (Exception ex) {
    }
  }

  private final void readHeader(DataInputStream stream) {
    try {
      bitDepth = stream.read() & 0xff;
      int pixelLength = stream.readInt();
      // The low bitDepth bits of each pixel byte hold the palette index and the rest hold a run
      // length; bitDepth 4 gives mask 15.
      indexMask = 255 >> 8 - bitDepth;
      palettes = new short[stream.read() & 0xff][];
      int entries = stream.read() & 0xff;
      for (int p = 0; p < palettes.length; p++) {
        palettes[p] = new short[entries];
        for (int e = 0; e < entries; e++) {
          palettes[p][e] = (short) Game.readU16Stream(stream);
        }
      }
      paletteCache = new short[palettes.length][][];
      selectPalette(0);
      pixelData = new byte[pixelLength];
      Game.readInto(stream, pixelData, 0, pixelLength);
    } catch (Exception ex) {
    }
  }

  public final void selectPalette(int index) {
    if (index >= palettes.length) {
      index = 0;
    }
    paletteIndex = index;
    if (paletteCache[index] == null) {
      paletteCache[index] = new short[palettes[index].length][];
      for (int i = 0; i < paletteCache[index].length; i++) {
        // One array per colour, long enough for the longest run. With bitDepth 4 a byte's upper
        // bits reach 15, and a run copies run+1 entries, so each array holds 16.
        paletteCache[index][i] = new short[(255 >> bitDepth) + 1];
        for (int k = 0; k <= 255 >> bitDepth; k++) {
          paletteCache[index][i][k] = palettes[index][i];
        }
      }
    }
    currentRuns = paletteCache[index];
  }

  public final void readFrameInfo(int frame) {
    int offset = frame * 4;
    frameWidth = frameInfo[offset] & 0xff;
    frameHeight = frameInfo[offset + 1] & 0xff;
    frameOffsetX = frameInfo[offset + 2];
    frameOffsetY = frameInfo[offset + 3];
  }

  private final void decodeFrame(int frameIndex, int count) {
    int written = 0;
    // Frames of up to 63 pixels reuse the static smallBuffer; larger ones get a fresh array.
    if (count > 63) {
      pixelBuffer = new short[count];
    } else {
      pixelBuffer = smallBuffer;
    }
    short[] palette = palettes[paletteIndex];
    int offset = frameOffsets[frameIndex];
    while (written < count) {
      int run;
      // Zero upper bits means one pixel. Otherwise the upper value plus one copies of the colour
      // come from the prepared run array; with bitDepth 4, byte 0x35 writes four pixels of colour
      // 5.
      if ((run = (pixelData[offset] & 0xff) >> bitDepth) == 0) {
        pixelBuffer[written++] = palette[pixelData[offset++] & indexMask];
      } else {
        System.arraycopy(currentRuns[pixelData[offset++] & indexMask], 0, pixelBuffer, written, ++run);
        written += run;
      }
    }
  }

  public final void draw(int frame, int x, int y, Graphics graphics) {
    if (frame >= frameCount || paletteIndex < 0) {
      return;
    }
    readFrameInfo(frame);
    if (frameWidth <= 0 || frameHeight <= 0) {
      return;
    }
    decodeFrame(frame, frameWidth * frameHeight);
    int drawX = x + frameOffsetX;
    int drawY = y + frameOffsetY;
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    try {
      // Format 4444 is DirectGraphics TYPE_USHORT_4444_ARGB, with transparency on and the scan
      // length equal to the frame width.
      directGraphics.drawPixels(pixelBuffer, true, 0, frameWidth, drawX, drawY, frameWidth, frameHeight, 0, 4444);
    } catch (Exception ex) {
      System.out.println(ex + " : Error while drawing gli");
      ex.printStackTrace();
    }
    // Dropping the reference lets a large per-frame buffer be collected; smallBuffer stays held by
    // its static field.
    pixelBuffer = null;
  }
}
