// Stand-in for the Nokia UI API, which no registry serves: only the members this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Hands out a DirectGraphics that draws through MIDP 2.0 drawRegion and drawRGB. */
public class DirectUtils {

  public static DirectGraphics getDirectGraphics(final Graphics graphics) {
    return new DirectGraphics() {
      public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
          case 8192:
            transform = Sprite.TRANS_MIRROR;
            break;
          case 16384:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
          case 180:
            transform = Sprite.TRANS_ROT180;
            break;
          // Other manipulations, such as 90 or 270 rotations, draw unturned here, whereas Nokia's
          // DirectGraphics applies them.
          default:
            transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
      }

      public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
          int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            // Format and manipulation are ignored: pixels are always read as ARGB 4444 and drawn
            // unflipped, unlike Nokia.
            int pixel = pixels[offset + row * scanlength + col] & 0xffff;
            int alpha = transparency ? (pixel >> 12) * 17 : 255;
            argb[row * width + col] = alpha << 24 | ((pixel >> 8) & 15) * 0x110000 | ((pixel >> 4) & 15) * 0x1100
                | (pixel & 15) * 0x11;
          }
        }
        // Only the part inside the clip is handed on: MicroEmulator's drawRGB refuses pixels off its surface.
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (left < right && top < bottom) {
          graphics.drawRGB(argb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, transparency);
        }
      }
    };
  }
}
