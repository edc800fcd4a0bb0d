/*
 * Defines a frame-by-frame GIF decoder and the buffer pool it draws on. Data is supplied through
 * read, readStream or setData, and the STATUS_ constants name the ok, format-error, open-error and
 * partial-decode outcomes that getStatus returns. Callers step through frames with advance and
 * getNextBitmap, read timing from getNextDelay or getFrameDelay, and rewind with resetFrameIndex.
 * GifFrameHeader carries the frame geometry and colour state that decodeFrame, decodeBytes and
 * setData take.
 */
package image.gif;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

public interface GifDecoder {

    /**
     * Each obtain method has a matching release method for the same buffer type, so arrays and
     * bitmaps can be handed back to the pool for reuse instead of being allocated per frame.
     */
    interface BufferPool {
        @NonNull
        byte[] obtainByteArray(int size);

        @NonNull
        int[] obtainIntArray(int size);

        @NonNull
        Bitmap obtainBitmap(int width, int height, @NonNull Bitmap.Config format);

        void releaseByteArray(@NonNull byte[] bytes);

        void releaseIntArray(@NonNull int[] array);

        void releaseBitmap(@NonNull Bitmap bitmap);
    }

    int DISPOSAL_NONE = 0;

    // 解码状态
    @Retention(RetentionPolicy.SOURCE)
    @interface GifDecodeStatus {
    }

    int STATUS_OK = 0;
    int STATUS_FORMAT_ERROR = 1;
    int STATUS_OPEN_ERROR = 2;
    int STATUS_PARTIAL_DECODE = 3;

    int getWidth();
    int getHeight();
    @NonNull
    ByteBuffer getData();
    @Deprecated int getTotalIterationCount();
    int getLoopCount();
    int getNextDelay();
    int getFrameDelay(int n);
    int getFrameCount();
    int getCurrentFrameIndex();
    void advance();
    void resetFrameIndex();
    void setDefaultBitmapConfig(@NonNull Bitmap.Config config);
    @Nullable
    Bitmap getNextBitmap();
    int read(@Nullable byte[] data);
    int getStatus();

    int getBlockSize();

    int getFrameBlockCount();

    int readStream(@Nullable InputStream is, int contentLength);

    void decodeFrame(@NonNull GifFrameHeader frame, @NonNull ByteBuffer buffer, int blockSize);

    void decodeBytes(@NonNull GifFrameHeader frame, @NonNull byte[] bytes);
    void clear();
    void setData(@NonNull GifFrameHeader header, @NonNull ByteBuffer buffer);


}
