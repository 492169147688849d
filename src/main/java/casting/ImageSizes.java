/*
 * Five ascending widths, 240 to 1920 pixels, in one shared static array.
 */
package casting;

/**
 * Image widths in pixels offered to cast receivers: a media item's cast image set holds one
 * rendition per width, and the receiver picks the one that suits its screen.
 */
public class ImageSizes {
   public static int[] sizes = { 240, 480, 720, 1080, 1920 };
}
