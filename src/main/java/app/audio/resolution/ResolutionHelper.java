package app.audio.resolution;

/**
 * Output sizes offered when a video is re-encoded: the source size, then the smaller standard
 * sizes of the same aspect ratio.
 */
public class ResolutionHelper {
    /**
     * Standard lengths of the short side, largest first.
     */
    private static final int[] STANDARD_SIDES = {1080, 720, 480, 360, 240, 144};
    /**
     * The 3GP frame sizes (CIF, QCIF, SQCIF) as width and height.
     */
    private static final int[][] SIZES_3GP = {{352, 288}, {176, 144}, {128, 96}};

    /**
     * Space-separated "WxH" options, for example "1280x720 854x480 640x360 426x240 256x144" for a
     * 1280x720 source. Scaled sides are rounded to even numbers, as encoders need. A 3GP source
     * gets the 3GP sizes smaller than itself.
     */
    public static String getResolutionOptions(int height, int width, boolean is3gp) {
        StringBuilder options = new StringBuilder(width + "x" + height);
        if (is3gp) {
            for (int[] size : SIZES_3GP) {
                if (size[0] < width && size[1] < height) {
                    options.append(' ').append(size[0]).append('x').append(size[1]);
                }
            }
            return options.toString();
        }
        int shortSide = Math.min(width, height);
        int longSide = Math.max(width, height);
        for (int side : STANDARD_SIDES) {
            if (side >= shortSide) {
                continue;
            }
            int scaled = Math.round(longSide * side / (float) shortSide / 2) * 2;
            options.append(' ').append(width >= height ? scaled + "x" + side : side + "x" + scaled);
        }
        return options.toString();
    }
}
