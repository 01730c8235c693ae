/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves.
 * Hands out a DirectGraphics that draws ARGB 4444 pixels and images, flipped (FLIP_HORIZONTAL,
 * FLIP_VERTICAL) and then turned counter-clockwise (ROTATE_90/180/270), through MIDP's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            // This stub ignores the format argument and reads every pixel as ARGB 4444, with each
            // 4-bit channel scaled by 17 to 0..255. Nokia's DirectGraphics instead decodes the
            // pixels by the given format.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int alpha = transparency ? (p >> 12 & 0xF) * 17 : 255;
                        argb[row * width + col] = alpha << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8
                                | (p & 0xF) * 17;
                    }
                }
                draw(graphics, argb, width, height, x, y, manipulation, transparency);
            }

            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int width = image.getWidth();
                int height = image.getHeight();
                int[] argb = new int[width * height];
                image.getRGB(argb, 0, width, 0, 0, width, height);
                if ((manipulation & 8191) / 90 % 2 == 1) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= width / 2;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= width;
                }
                if ((anchor & Graphics.VCENTER) != 0) {
                    y -= height / 2;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= height;
                }
                draw(graphics, argb, image.getWidth(), image.getHeight(), x, y, manipulation, true);
            }
        };
    }

    private static void draw(Graphics graphics, int[] argb, int width, int height, int x, int y, int manipulation,
            boolean alpha) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int turns = (manipulation & 8191) / 90 % 4;
        int outWidth = turns % 2 == 0 ? width : height;
        int[] out = new int[argb.length];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int fx = flipH ? width - 1 - sx : sx;
                int fy = flipV ? height - 1 - sy : sy;
                int dx = fx;
                int dy = fy;
                if (turns == 1) {
                    dx = fy;
                    dy = width - 1 - fx;
                } else if (turns == 2) {
                    dx = width - 1 - fx;
                    dy = height - 1 - fy;
                } else if (turns == 3) {
                    dx = height - 1 - fy;
                    dy = fx;
                }
                out[dy * outWidth + dx] = argb[sy * width + sx];
            }
        }
        // an RGB image rather than drawRGB: the host's drawRGB ignores the clip, the translation and the alpha
        graphics.drawImage(Image.createRGBImage(out, outWidth, out.length / outWidth, alpha), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
