/*
 * Holds public, mutable GIF frame state: size and offset, delay, transparency, background colour
 * and colour table, plus a list of frames. UNSET_VALUE (-1) is the initial transparentIndex,
 * NO_VALUE (0) the initial frameBlocks, and colorTable stays null until assigned.
 */
package image.gif;

import androidx.annotation.ColorInt;

import java.util.ArrayList;
import java.util.List;

public class GifFrameHeader {
    public static final int UNSET_VALUE = -1;
    public static final int NO_VALUE = 0;
    public GifFrame currentFrame;
    // 帧宽度
    public int frameWidth;
    // 帧高度
    public int frameHeight;
    public int frameX;
    public int frameY = 0;
    // 帧延迟
    public int delay;
    // 透明色
    public boolean transparency;
    @ColorInt
    public int backgroundColor;
    @ColorInt
    public int[] colorTable = null;
    public int blockSize;
    public int frameBlocks = NO_VALUE;
    public int transparentIndex = UNSET_VALUE;
    public final List<GifFrame> frameBlockList = new ArrayList<>();

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFrameX() {
        return frameX;
    }

    public int getFrameY() {
        return frameY;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

}
