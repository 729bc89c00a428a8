/*
 * Loads a packed sprite sheet from a byte array and draws it through Nokia's DirectGraphics. Cells
 * are pixel images, frames are lists of parts that place cells with offsets and flip bits, and
 * sequences are lists of timed steps that each pick a frame. load fills every table,
 * buildPixelCache can decode cells ahead of time into 4444 ARGB shorts per palette, and drawCell
 * decodes on demand any cell not cached. Drawing runs drawPart, drawFrame, drawSubPart, drawCell,
 * each level adding its offset and XOR-ing its flip bits, and the bounds methods follow the same
 * path in 1/256-pixel units.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
   /**
    * Number of cells: frameWidths and frameHeights are indexed by cell, while partCounts and
    * partOffsets are indexed by frame.
    */
   public int frameCount;
   
   public byte[] frameWidths;
   public byte[] frameHeights;
   
   /**
    * Per frame: how many 4-byte part records it has and the index of its first record in partData,
    * counted in records.
    */
   public byte[] partCounts;
   public short[] partOffsets;
   
   /**
    * Four-byte part records: cell index, signed x, signed y, and flip bits in the low four bits.
    */
   public byte[] partData;
   
   /**
    * Per sequence: its number of steps and the index of its first step in sequenceSteps.
    */
   public byte[] sequenceLengths;
   public short[] sequenceStarts;
   /**
    * Five-byte step records: frame index, duration in ticks, signed x offset, signed y offset, and
    * flip bits in the low four bits.
    */
   public byte[] sequenceSteps;
   
   public short[][] palettes;
   public int paletteCount;
   
   /**
    * Palette read by decodeCell and drawCell; being private and only changed inside
    * buildPixelCache, which restores it, it stays 0 whenever drawing runs.
    */
   private int currentPalette;
   
   public boolean hasTransparency;
   public short pixelFormat;
   
   public byte[] pixelData;
   public short[] pixelOffsets;
   /**
    * Indexed [palette][cell]; a null entry makes drawCell decode that cell each time it is drawn.
    */
   public short[][][] pixelCache;
   
   public final void load(byte[] data, int index) {
      try {
         int[] pos = new int[1];
         // skip the six header bytes
         pos[0] = index + 1;
         pos[0] = pos[0] + 1;
         pos[0] = pos[0] + 1;
         pos[0] = pos[0] + 1;
         pos[0] = pos[0] + 1;
         pos[0] = pos[0] + 1;
         
         // Counts are 16-bit little-endian, low byte first: bytes 0x03 0x01 give 3 + 256 = 259.
         this.frameCount = (data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8);
         if (this.frameCount > 0) {
            this.frameWidths = new byte[this.frameCount];
            this.frameHeights = new byte[this.frameCount];
            
            for (int i = 0; i < this.frameCount; i++) {
               this.frameWidths[i] = data[pos[0]++];
               this.frameHeights[i] = data[pos[0]++];
            }
         }
         
         index = (data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8);
         if (index > 0) {
            // Each part record is four bytes, so the count is shifted left by two.
            this.partData = new byte[index << 2];
            System.arraycopy(data, pos[0], this.partData, 0, this.partData.length);
            pos[0] += this.partData.length;
         }
         
         index = (data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8);
         if (index > 0) {
            this.partCounts = new byte[index];
            this.partOffsets = new short[index];
            
            for (int i = 0; i < index; i++) {
               this.partCounts[i] = data[pos[0]++];
               // The second byte of each frame entry is skipped.
               pos[0]++;
               this.partOffsets[i] = (short)((data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8));
            }
            
            // Four more bytes per frame follow the frame table and are passed over unread.
            pos[0] += index << 2;
         }
         
         index = (data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8);
         if (index > 0) {
            this.sequenceSteps = new byte[index * 5];
            System.arraycopy(data, pos[0], this.sequenceSteps, 0, this.sequenceSteps.length);
            pos[0] += this.sequenceSteps.length;
         }
         
         index = (data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8);
         if (index > 0) {
            this.sequenceLengths = new byte[index];
            this.sequenceStarts = new short[index];
            
            for (int i = 0; i < index; i++) {
               this.sequenceLengths[i] = data[pos[0]++];
               pos[0]++;
               this.sequenceStarts[i] = (short)((data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8));
            }
         }
         
         // A sheet without cells stops here, leaving palettes and pixel data null.
         if (this.frameCount <= 0) {
            return;
         }
         
         int paletteFormat = (short)((data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8));
         
         this.paletteCount = data[pos[0]++] & 255;
         int colorCount = data[pos[0]++] & 255;
         
         // A paletteCount above two indexes past this array, and the exception ends load through
         // the empty catch, leaving the later fields unset.
         this.palettes = new short[2][];
         
         for (int i = 0; i < this.paletteCount; i++) {
            this.palettes[i] = new short[colorCount];
            // Colors are read only for format 17476; for any other format each palette stays all
            // zero.
            if (paletteFormat == 17476) {
               for (int colorIndex = 0; colorIndex < colorCount; colorIndex++) {
                  int color = (data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8);
                  // The top nibble is the 4444 alpha, so any color that is not fully opaque turns
                  // on transparency for drawPixels.
                  if ((color & 61440) != 61440) {
                     this.hasTransparency = true;
                  }
                  
                  this.palettes[i][colorIndex] = (short)(color & '\uffff');
               }
            }
         }
         
         this.pixelFormat = (short)((data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8));
         if (this.frameCount > 0) {
            this.pixelOffsets = new short[this.frameCount];
            int total = 0;
            // A separate cursor is used so pos still points at the first block for the copy pass.
            int offset = pos[0];
            
            // first pass: sizes of each frame's pixel block
            for (int j = 0; j < this.frameCount; j++) {
               int size = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
               // Offsets are stored as shorts and read back with & 0xffff, so they reach up to
               // 65535 bytes.
               this.pixelOffsets[j] = (short)total;
               offset += size;
               total += size;
            }
            
            this.pixelData = new byte[total];
            
            for (int i = 0; i < this.frameCount; i++) {
               int blockSize = (data[pos[0]++] & 255) + ((data[pos[0]++] & 255) << 8);
               System.arraycopy(data, pos[0], this.pixelData, this.pixelOffsets[i] & '\uffff', blockSize);
               pos[0] += blockSize;
            }
         }
         
      }
      catch (Exception exception) {}
   }
   
   /**
    * Decodes cells startFrame to endFrame inclusive, where an endFrame of -1 means the last cell,
    * into pixelCache for paletteIndex. When sourcePalette is 0 or more, it instead shares that
    * palette's already built arrays, so that row must exist. Both indexes must be below
    * paletteCount.
    */
   public final void buildPixelCache(int paletteIndex, int startFrame, int endFrame, int sourcePalette) {
      int frame = startFrame;
      if (this.frameCount != 0) {
         if (endFrame == -1) {
            endFrame = this.frameCount - 1;
         }
         
         if (this.pixelCache == null) {
            this.pixelCache = new short[this.paletteCount][][];
         }
         
         if (this.pixelCache[paletteIndex] == null) {
            this.pixelCache[paletteIndex] = new short[this.frameCount][];
         }
         
         if (sourcePalette >= 0) {
            for (int i = frame; i <= endFrame; i++) {
               this.pixelCache[paletteIndex][i] = this.pixelCache[sourcePalette][i];
            }
         } else {
            // Swapping currentPalette is what makes decodeCell use paletteIndex; the old value is
            // put back afterwards.
            int palette = this.currentPalette;
            this.currentPalette = paletteIndex;
            
            for (int i = frame; i <= endFrame; i++) {
               int width = this.frameWidths[i] & 255;
               int height = this.frameHeights[i] & 255;
               // Zero-size cells keep a null cache entry.
               if (width > 0 && height > 0) {
                  this.pixelCache[paletteIndex][i] = this.decodeCell(i, 1);
               }
            }
            
            this.currentPalette = palette;
         }
      }
   }
   
   /**
    * Byte 1 of the 5-byte step record is the duration: a sequence starting at step 4, frame 2,
    * reads sequenceSteps[(4+2)*5+1] = [31].
    */
   public final int getFrameDuration(int sequenceIndex, int frameIndex) {
      return this.sequenceSteps[(this.sequenceStarts[sequenceIndex] + frameIndex) * 5 + 1] & 255;
   }
   
   public final int getSequenceLength(int sequenceIndex) {
      return this.sequenceLengths[sequenceIndex] & 255;
   }
   
   /**
    * (partOffsets + part) << 2 finds the 4-byte record; the x and y bytes are signed pixel
    * offsets.
    */
   public final int getPartX(int frameIndex, int partIndex) {
      int index = (this.partOffsets[frameIndex] + partIndex) << 2;
      return this.partData[index + 1];
   }
   
   public final int getPartY(int frameIndex, int partIndex) {
      int index = (this.partOffsets[frameIndex] + partIndex) << 2;
      return this.partData[index + 2];
   }
   
   /**
    * Width and height come from the cell named in byte 0 of the part record.
    */
   public final int getPartWidth(int frameIndex, int partIndex) {
      int index = (this.partOffsets[frameIndex] + partIndex) << 2;
      int cell = this.partData[index] & 255;
      return this.frameWidths[cell] & 255;
   }
   
   public final int getPartHeight(int frameIndex, int partIndex) {
      int index = (this.partOffsets[frameIndex] + partIndex) << 2;
      int cell = this.partData[index] & 255;
      return this.frameHeights[cell] & 255;
   }
   
   /**
    * Bounds of one step in 1/256-pixel units. On a flipped axis the step's offset is added to the
    * origin, otherwise subtracted. Because & binds before ^, only the step's low four bits are
    * XOR-ed into transform.
    */
   public final void computePartBounds(int[] bounds, int sequenceIndex, int frameIndex, int x, int y, int transform, int originX, int originY) {
      int index = (this.sequenceStarts[sequenceIndex] + frameIndex) * 5;
      int frame = this.sequenceSteps[index] & 255;
      int offsetX;
      if ((transform & 1) != 0) {
         offsetX = originX + this.sequenceSteps[index + 2];
      } else {
         offsetX = originX - this.sequenceSteps[index + 2];
      }
      
      int offsetY;
      if ((transform & 2) != 0) {
         offsetY = originY + this.sequenceSteps[index + 3];
      } else {
         offsetY = originY - this.sequenceSteps[index + 3];
      }
      
      this.computeFrameBounds(bounds, frame, x, y, transform ^ this.sequenceSteps[index + 4] & 15, offsetX, offsetY);
   }
   
    /**
     * Unions all part rectangles starting from an empty box at 0, so point 0 is always inside, and
     * a frame with no parts gives a zero-size box. The box is then placed at x and y, which are in
     * 1/256 units, while originX and originY are pixels and get shifted to match.
     */
    public final void computeFrameBounds(int[] bounds, int frameIndex, int x, int y, int transform, int originX, int originY) {
    int minX = 0;
    int minY = 0;
    int width = 0;
    int height = 0;
    int count = this.partCounts[frameIndex] & 255;

    // union of all sub-part rectangles
    for (int i = 0; i < count; i++) {
        // computeSubPartBounds ignores position, transform and origin, so each rectangle is
        // relative to the frame.
        this.computeSubPartBounds(bounds, frameIndex, i, x, y, transform, originX, originY);
        // Example: x spans of -1024..2048 then 512..3072; the first gives minX -1024 and width
        // 3072, the second widens it to 4096, so the union is -1024..3072.
        if (bounds[0] < minX) {
            width = minX + width - bounds[0];
            minX = bounds[0];
        }
        if (bounds[1] < minY) {
            height = minY + height - bounds[1];
            minY = bounds[1];
        }
        if (bounds[2] > minX + width) {
            width = bounds[2] - minX;
        }
        if (bounds[3] > minY + height) {
            height = bounds[3] - minY;
        }
    }

    int offsetX;
    int shift = originX << 8;

    // Flipped, the box spans x-shift-maxX to x-shift-minX, mirrored about x; unflipped it spans
    // x-shift+minX to x-shift+maxX.
    if ((transform & 1) != 0) {
        offsetX = shift + minX + width;
    } else {
        offsetX = shift - minX;
    }

    shift = originY << 8;
    if ((transform & 2) != 0) {
        shift += minY + height;
    } else {
        shift -= minY;
    }

    bounds[0] = x - offsetX;
    bounds[1] = y - shift;
    bounds[2] = bounds[0] + width;
    bounds[3] = bounds[1] + height;
}
   
   public final void computeSubPartBounds(int[] bounds, int frameIndex, int partIndex, int x, int y, int transform, int originX, int originY) {
      // Part x and y are pixels; shifting by 8 gives the 1/256 units callers use.
      bounds[0] = this.getPartX(frameIndex, partIndex) << 8;
      bounds[1] = this.getPartY(frameIndex, partIndex) << 8;
      
      bounds[2] = bounds[0] + (this.getPartWidth(frameIndex, partIndex) << 8);
      bounds[3] = bounds[1] + (this.getPartHeight(frameIndex, partIndex) << 8);
   }
   
   /**
    * x and y are kept as given and only the size is scaled, so callers pass them already in 1/256
    * units.
    */
   public final void computeCellBounds(int[] bounds, int cellIndex, int x, int y, int transform) {
      bounds[0] = x;
      bounds[1] = y;
      
      bounds[2] = x + ((this.frameWidths[cellIndex] & 255) << 8);
      bounds[3] = y + ((this.frameHeights[cellIndex] & 255) << 8);
   }
   
   /**
    * Draws one sequence step in pixels. The step's offset enters as in computePartBounds, and the
    * frame is drawn at the position minus that offset.
    */
   public final void drawPart(Graphics graphics, int sequenceIndex, int frameIndex, int x, int y, int mirrorFlags, int originX, int originY) {
      int index = (this.sequenceStarts[sequenceIndex] + frameIndex) * 5;
      int frame = this.sequenceSteps[index] & 255;
      int offsetX;
      if ((mirrorFlags & 1) != 0) {
         offsetX = originX + this.sequenceSteps[index + 2];
      } else {
         offsetX = originX - this.sequenceSteps[index + 2];
      }
      
      int offsetY;
      if ((mirrorFlags & 2) != 0) {
         offsetY = originY + this.sequenceSteps[index + 3];
      } else {
         offsetY = originY - this.sequenceSteps[index + 3];
      }
      
      this.drawFrame(graphics, frame, x - offsetX, y - offsetY, mirrorFlags ^ this.sequenceSteps[index + 4] & 15, offsetX, offsetY);
   }
   
   /**
    * Parts are drawn in record order, so later parts cover earlier ones.
    */
   public final void drawFrame(Graphics g, int frameIndex, int x, int y, int mirrorFlags, int centerX, int centerY) {
      int count = this.partCounts[frameIndex] & 255;
      
      for (int i = 0; i < count; i++) {
         this.drawSubPart(g, frameIndex, i, x, y, mirrorFlags, centerX, centerY);
      }
   }
   
   public final void drawSubPart(Graphics g, int frameIndex, int partIndex, int x, int y, int mirrorFlags, int centerX, int centerY) {
      int index = (this.partOffsets[frameIndex] + partIndex) << 2;
      int partFlags = this.partData[index + 3] & 255;
      int cell = this.partData[index] & 255;
      int drawX;
      // Flipped, the part offset is subtracted and the cell width taken off. With x=50, part x=4
      // and width 10, a flipped part draws at 36 (right edge 46), an unflipped one at 54.
      if ((mirrorFlags & 1) != 0) {
         drawX = x - this.partData[index + 1];
      } else {
         drawX = x + this.partData[index + 1];
      }

      int drawY = (mirrorFlags & 2) != 0 ? y - this.partData[index + 2] : y + this.partData[index + 2];

      // mirrored parts are anchored at their opposite edge
      if ((mirrorFlags & 1) != 0) {
         drawX -= this.frameWidths[cell] & 255;
      }
      if ((mirrorFlags & 2) != 0) {
         drawY -= this.frameHeights[cell] & 255;
      }

      // The part's own flip bits are XOR-ed in, so a part flipped in the data inside a flipped
      // frame ends up drawn unflipped.
      this.drawCell(g, cell, drawX, drawY, mirrorFlags ^ partFlags & 15);
   }
   
   public final void drawCell(Graphics g, int frameIndex, int x, int y, int mirrorFlags) {
      int width = this.frameWidths[frameIndex] & 255;
      int height = this.frameHeights[frameIndex] & 255;
      
      if (width > 0 && height > 0) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         
         // Cells lying wholly outside the current clip are skipped before any decoding.
         if (x + width >= clipX && y + height >= clipY && x < clipX + clipWidth && y < clipY + clipHeight) {
            short[] pixels = null;
            if (this.pixelCache != null && this.pixelCache[this.currentPalette] != null) {
               pixels = this.pixelCache[this.currentPalette][frameIndex];
            }
            
            // A cell decoded here is not stored, so an uncached cell is decoded again on every
            // draw.
            if (pixels == null) {
               pixels = this.decodeCell(frameIndex, 1);
            }
            
            // 8192 and 16384 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL; the 4444 below
            // is TYPE_USHORT_4444_ARGB.
            int flags = 0 + ((mirrorFlags & 1) != 0 ? 8192 : 0);
            flags += (mirrorFlags & 2) != 0 ? 16384 : 0;
            
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            
            // the shared buffer graphics gets its full 128x128 clip back
            if(g == GameCanvas.bufferGraphics) g.setClip(0, 0, 128, 128);
            
            // The clip is not put back afterwards, so the buffer keeps its full clip for later
            // draws.
            directGraphics.drawPixels(pixels, this.hasTransparency, 0, width, x, y, width, height, flags, 4444);
         }
      }
   }
   
   /**
    * Returns null when pixel data or the current palette is missing. Otherwise the array is
    * width*height plus seven slots; for any pixel format other than 0x27f1 nothing is decoded, and
    * every pixel stays 0, which is fully transparent in 4444.
    */
   private short[] decodeCell(int index, int paletteIndex) {
      if(pixelData == null || pixelOffsets == null) return null;
      
      int width = this.frameWidths[index] & 255;
      int height = this.frameHeights[index] & 255;
      short[] pixels = new short[width * height + 7];
      
      short[] palette = this.palettes[this.currentPalette];
      if (palette == null) {
         return null;
      } else {
         byte[] src = this.pixelData;
         int pos = this.pixelOffsets[index] & '\uffff';
         int count = 0;
         int total = width * height;
         
         // run-length data: codes above 127 repeat the following palette entry
         if (this.pixelFormat == 0x27f1) {
            while (count < total) {
               int code = src[pos++] & 255;
               int repeat;
               
               // Byte 0x05 gives one pixel of palette[5], and bytes 0x83 0x05 give three pixels of
               // palette[5]. Code 128 uses two bytes and writes nothing.
               if (code <= 127) {
                  pixels[count++] = palette[code];
               } else {
                  short color = palette[src[pos++] & 255];
                  
                  for (repeat = code - 128; repeat > 0; count++) {
                     pixels[count] = color;
                     repeat--;
                  }
               }
            }
         }
         
         return pixels;
      }
   }
}
