// Stand-in for the Nokia UI API, which no registry serves: only the members this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Drawing with flips, rotations and 16-bit pixels, on top of a MIDP Graphics. */
public interface DirectGraphics {

  /** Draws the whole image at x, y; manipulation is 0, 8192 (flip horizontal), 16384 (flip vertical) or 180. */
  void drawImage(Image image, int x, int y, int anchor, int manipulation);

  /** Draws width x height pixels of 16-bit ARGB 4444 (format 4444) from pixels[offset], row by row. */
  void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
      int height, int manipulation, int format);
}
