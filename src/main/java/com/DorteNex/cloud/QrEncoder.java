package com.DorteNex.cloud;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR code for the printers. The code uses error correction level Q, as the printer's own QR
 * command does (LogoPrinter.printBarcodeData), and UTF-8 text.
 */
final class QrEncoder {
    /**
     * Returns the square module matrix indexed [row][column], non-zero for a dark module, without
     * the quiet zone; null for an empty text or one too long for a QR code.
     */
    static byte[][] encode(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return Encoder.encode(text, ErrorCorrectionLevel.Q, hints).getMatrix().getArray();
        } catch (WriterException e) {
            return null;
        }
    }
}
