/*
 * Draws a white outline with a grey shadow around the visible content of a bitmap that has
 * transparent areas. The image is split into 20-pixel cells; a cell whose sampled pixels are all
 * transparent or all visible is skipped. In mixed cells, each visible pixel that touches a
 * transparent one adds a one-pixel square to a single Path. That path is stroked thickly onto a
 * new ARGB_8888 canvas, and the source is drawn over it, so the border appears only where the
 * source is transparent.
 */
package com.zalrolix.cutout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class BorderEffect {
    public static Bitmap addBorderSplitImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Path path = new Path();
        int cellSize = 20;
        // Cell counts round up so a partial strip at the right or bottom still gets a cell: width
        // 45 gives 45/20 = 2, plus 1 for the remainder of 5, so 3 columns.
        int xCount = width / cellSize + ((width % cellSize) > 0 ? 1 : 0);
        int yCount = height / cellSize + ((height % cellSize) > 0 ? 1 : 0);
        for (int x = 1; x <= xCount; x++) {
            for (int y = 1; y <= yCount; y++) {
                int beginX = (x - 1) * cellSize;
                // Clamping to the last valid index keeps getPixel in range; for width 45 the third
                // column runs from 40 to 44.
                int endX = Math.min((x * cellSize), width - 1);
                int beginY = (y - 1) * cellSize;
                int endY = Math.min(y * cellSize, height - 1);
                boolean result = true;
                int temp = -1;
                // sample the cell every 4 pixels; a mix of transparent and opaque pixels means it holds an edge
                reFor:
                for (int i = beginX; i <= endX; i += 4) {
                    for (int j = beginY; j <= endY; j += 4) {
                        // Transparent here means a pixel value of exactly 0; after the negation,
                        // isBiPass is true for any other pixel, including partly transparent ones.
                        boolean isBiPass = bitmap.getPixel(i, j) == 0;
                        isBiPass = !isBiPass;
                        if (temp == -1) {
                            temp = isBiPass ? 1 : 0;
                        }

                        if (temp == (isBiPass ? 1 : 0)) {
                            result = true;
                        } else {
                            result = false;
                            break reFor;
                        }
                    }
                }
                if (result == false) {
                    for (int i = beginX; i < endX; i++) {
                        for (int j = beginY; j < endY; j++) {
                            boolean isBiPass = bitmap.getPixel(i, j) == 0;
                            if (isBiPass) continue;
                            if (i > 0 && bitmap.getPixel(i - 1, j) == 0) {
                                // Each edge pixel adds a 1x1 square whose corner is shifted one
                                // pixel up and to the left of the pixel itself.
                                path.addRect(i - 1, j - 1, i, j, Path.Direction.CCW);
                                continue;
                            }
                            if (i < endX - 1 && bitmap.getPixel(i + 1, j) == 0) {
                                path.addRect(i - 1, j - 1, i, j, Path.Direction.CCW);
                                continue;
                            }
                            if (j > 0 && bitmap.getPixel(i, j - 1) == 0) {
                                path.addRect(i - 1, j - 1, i, j, Path.Direction.CCW);
                                continue;
                            }
                            if (j < endY - 1 && bitmap.getPixel(i, j + 1) == 0) {
                                path.addRect(i - 1, j - 1, i, j, Path.Direction.CCW);
                                continue;
                            }
                        }
                    }
                }
            }
        }

        int borderPercent = 10;
        // Stroke width is half of 10% of the shorter side, capped at 80: a 600x400 image gives
        // 40/2 = 20, and a 2000x2000 image gives 100, capped to 80.
        float size = Math.min((int) (Math.min(width, height) * (borderPercent / 100f)) / 2f, 80);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(size);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setShadowLayer(8, 0, 0, Color.GRAY);
        Bitmap borderedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(borderedBitmap);
        canvas.drawPath(path, paint);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return borderedBitmap;
    }
}
