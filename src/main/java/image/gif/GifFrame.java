package image.gif;

/**
 * One frame block of a GIF, listed by {@link GifFrameHeader}.
 */
public class GifFrame {
}
