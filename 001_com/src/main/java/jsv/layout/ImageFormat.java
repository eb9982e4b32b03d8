/*
 * Identifies an image file's format from its first 12 bytes by matching known signatures. It
 * returns 1 for JPEG, 2 for PNG, 3 for BMP, 4 for GIF, 5 for WebP, 0 when nothing matches and -1
 * when opening or reading fails.
 */
package jsv.layout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageFormat {
    public static int detectFormat(File file) {
        try {
            FileInputStream is = new FileInputStream(file);
            byte[] bytes = new byte[12];
            // One read may fill fewer than 12 bytes; unfilled slots stay zero and simply fail the
            // longer signature checks.
            is.read(bytes, 0, 12);
            is.close();
            // Checks run in this order and the first match wins, so GIF is tested before BMP.
            if (isJpeg(bytes)) return 1; // JPEG
            if (isPng(bytes)) return 2; // PNG
            if (isGif(bytes)) return 4; // GIF
            if (isBmp(bytes)) return 3; // BMP
            if (isWebp(bytes)) return 5; // WEBP
            return 0; // unrecognized
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private static boolean isGif(byte[] is) {
        return !(is[0] != 'G' || is[1] != 'I' || is[2] != 'F');
    }

    private static boolean isJpeg(byte[] is) {
        // Java bytes are signed, so high-valued signature bytes are written as negative numbers.
        return !(is[0] != -1 || is[1] != -40 || is[2] != -1);
    }

    private static boolean isPng(byte[] is) {
        return !(is[0] != -119 || is[1] != 80 || is[2] != 78 || is[3] != 71 || is[4] != 13 || is[5] != 10 || is[6] != 26 || is[7] != 10);
    }

    private static boolean isWebp(byte[] data) {
        if (data.length < 12) return false;
        if (data[0] != 'R' || data[1] != 'I' || data[2] != 'F' || data[3] != 'F') return false;
        // Bytes 4 to 7 of the RIFF header hold a size and are skipped; only the form type at bytes
        // 8 to 11 decides.
        if (data[8] != 'W' || data[9] != 'E' || data[10] != 'B' || data[11] != 'P') return false;
        return true;
    }

    private static boolean isBmp(byte[] data) {
        if (data[0] != 'B' || data[1] != 'M') return false;
        return true;
    }

}
