/*
 * Reads a sprite definition and paints its frames by cutting rectangles out of a shared image.
 * read fills, in stream order, a table of 4-byte source rectangles and the per-frame lists of
 * 4-byte pieces (rectangle index, flip bits, x and y offset). The same pass reads optional 8-byte
 * boxes per frame and lists of 2-byte points. initImage binds the image from Game.images by type,
 * and paint calls it lazily. paint then flips, culls and clips each piece to the area from x 0 to
 * 208 and y 18 to 178, and draws it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {

  /**
   * -1 until read; types map to Game.images at index type - 130.
   */
  public int type = -1;
  public byte[] pixels;
  public byte[] boxes;
  public byte[][] rows;
  public byte[][] points;

  public Image image;

  public int width;
  public int height;

  public final void read(DataInputStream stream) throws Exception {
    type = stream.readShort();
    pixels = new byte[stream.readShort() * 4];
    stream.readFully(pixels);
    short header;
    // A low bit of 0 means boxes are present, and the other bits give the frame count. So header
    // 10 gives 5 frames with boxes, and 11 gives 5 without.
    int hasBoxes = ((header = stream.readShort()) & 1) == 0 ? 1 : 0;
    int rowCount = header >> 1;
    if (hasBoxes != 0) {
      boxes = new byte[rowCount * 8];
    }
    rows = new byte[rowCount][];
    for (int r = 0; r < rowCount; r++) {
      if (hasBoxes != 0) {
        stream.readFully(boxes, r * 8, 8);
      }
      // Counts are signed bytes multiplied by the entry size: 4 per piece and 2 per point.
      int rowLength = stream.readByte() * 4;
      rows[r] = new byte[rowLength];
      stream.readFully(rows[r]);
    }
    int pointCount = stream.readUnsignedByte();
    points = new byte[pointCount][];
    for (int p = 0; p < pointCount; p++) {
      points[p] = new byte[stream.readByte() * 2];
      stream.readFully(points[p]);
    }
  }

  public final void initImage() {
    image = Game.images[type - 130];
    if (image != null) {
      width = image.getWidth();
      height = image.getHeight();
    } else if (type != 155) {
      pixels = null;
      rows = null;
    }
  }

  public final void paint(int frame, int x, int y, boolean mirrorX, boolean mirrorY) {
      if (frame < 0) return;
    // The image is bound lazily, once Game.images holds it.
    if (image == null) {
        if (type - 130 < 0 || Game.images[type - 130] == null) return;
      initImage();
    }
    byte[] entries = rows[frame];
    for (int k = 0; k < entries.length; k += 4) {
      int boxOffset = (entries[k] & 0xff) * 4;
      // Bit 2 flips horizontally and bit 1 vertically; mirroring negates the offset and toggles
      // the matching bit.
      int flip = entries[k + 1] & 0xff;
      int boxX = pixels[boxOffset] & 0xff;
      int boxY = pixels[boxOffset + 1] & 0xff;
      int boxW = pixels[boxOffset + 2] & 0xff;
      int boxH = pixels[boxOffset + 3] & 0xff;
      int drawX;
      if (mirrorX) {
        drawX = x - entries[k + 2];
        flip ^= 2;
      } else {
        drawX = x + entries[k + 2];
      }
      int drawY;
      if (mirrorY) {
        drawY = y - entries[k + 3];
        flip ^= 1;
      } else {
        drawY = y + entries[k + 3];
      }
      // A flipped piece extends back from its offset, so it is shifted by its size.
      if ((flip & 2) != 0) {
        drawX -= boxW;
      }
      if ((flip & 1) != 0) {
        drawY -= boxH;
      }
      // origW/origH keep the on-screen size for the clip, while boxW/boxH are trimmed to the
      // image.
      int origW = boxW;
      int origH = boxH;
      if (boxX + boxW > width) {
        boxW = width - boxX;
      }
      if (boxY + boxH > height) {
        boxH = height - boxY;
      }
      // Types 134 and 130 skip culling and edge trimming.
      if (type != 134 && type != 130) {
        if (drawY + origH < 18 || drawY >= 178 || drawX + origW < 0 || drawX >= 208) {
          continue;
        }
        int overTop;
        // Rows cut at the top come from the start of the source, or from its end when flipped,
        // because the flip below mirrors boxY. For example, drawY 10 removes 8 rows and draws from
        // 18.
        if ((overTop = 18 - drawY) > 0) {
          if ((flip & 1) == 0) {
            boxY += overTop;
          }
          boxH -= overTop;
          origH -= overTop;
          drawY = 18;
        } else {
          int overBottom;
          if ((overBottom = drawY + origH - 18 - 160) > 0) {
            if ((flip & 1) != 0) {
              boxY += overBottom;
            }
            boxH -= overBottom;
            origH -= overBottom;
          }
        }
        int overLeft;
        if ((overLeft = 0 - drawX) > 0) {
          if ((flip & 2) == 0) {
            boxX += overLeft;
          }
          boxW -= overLeft;
          origW -= overLeft;
          drawX = 0;
        } else {
          int overRight;
          if ((overRight = drawX + origW - 0 - 208) > 0) {
            if ((flip & 2) != 0) {
              boxX += overRight;
            }
            boxW -= overRight;
            origW -= overRight;
          }
        }
      }
      if (boxH > 0 && boxW > 0 && origH > 0 && origW > 0) {
        int rotation;
        // These are Nokia DirectGraphics flips: 16384 is FLIP_VERTICAL, 8192 is FLIP_HORIZONTAL,
        // and 180 rotation is both. Flipping the whole image mirrors the source box, so its
        // position is mirrored in the image too.
        switch (flip) {
          case 1: 
            rotation = 16384;
            boxY = height - boxH - boxY;
            break;
          case 2: 
            rotation = 8192;
            boxX = width - boxX - boxW;
            break;
          case 3: 
            rotation = 180;
            boxX = width - boxX - boxW;
            boxY = height - boxH - boxY;
            break;
          default: 
            rotation = 0;
        }
        // The clip is set to the piece, and the whole image is drawn offset so the box lands at
        // drawX, drawY; anchor 20 is TOP|LEFT.
        Game.setClipRect(Game.g, drawX, drawY, origW, origH);
        if (rotation == 0) {
          Game.g.drawImage(image, drawX - boxX, drawY - boxY, 20);
        } else {
          Game.gDG.drawImage(image, drawX - boxX, drawY - boxY, 20, rotation);
        }
      }
    }
  }
}
