package support;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

/**
 * Camera preview frames (NV21: the luminance plane, then chroma) for the scanner.
 */
public class Frames {
    /** A frame showing text as a QR code, or a blank one for null. */
    public static byte[] frame(int width, int height, String text) throws WriterException {
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 200);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height - 40, height - 40);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    data[(y + 20) * width + x + 20] = (byte) (code.get(x, y) ? 0 : 200);
                }
            }
        }
        return data;
    }
}
