package com.DorteNex.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Shared formatting, parsing, time and file helpers. Money is a long in minor units
 * (10^minLevel), quantities are in thousandths and percents in hundredths; texts use '.' as the
 * decimal separator and no digit grouping.
 */
final class FileUtils {
    /** Set by every parse method: true when the text could not be parsed (the result is then 0). */
    static boolean parseFailed = false;
    /** Changes not permitted: count edits are refused while set. */
    static boolean readOnly = false;
    /** Image file extensions, lower case and without the dot. */
    static final String[] extensions = {"png", "jpg", "jpeg", "gif", "bmp", "webp"};

    private static int moneyDigits() {
        return Math.max(AppState.minLevel, 0);
    }

    static String formatAmount(long amount) {
        return BigDecimal.valueOf(amount, moneyDigits()).toPlainString();
    }

    /** 2000 gives "2", 1500 gives "1.500". */
    static String formatQuantity(long quantity) {
        if (quantity % 1000L == 0L) return Long.toString(quantity / 1000L);
        return BigDecimal.valueOf(quantity, 3).toPlainString();
    }

    /** 1500 gives "15", 1550 gives "15.5", 1555 gives "15.55". */
    static String formatPercent(int percent) {
        if (percent % 100 == 0) return Integer.toString(percent / 100);
        if (percent % 10 == 0) return BigDecimal.valueOf(percent / 10, 1).toPlainString();
        return BigDecimal.valueOf(percent, 2).toPlainString();
    }

    /** Quantity in thousandths times price, rounded half up to minor units. */
    static long lineTotal(long quantity, long price) {
        return (quantity * price + 500L) / 1000L;
    }

    static String formatQuantityPrice(long quantity, long price) {
        return formatQuantity(quantity) + " x " + formatAmount(price);
    }

    static String formatQuantityPriceTotal(long quantity, long price, long amount) {
        return formatQuantityPrice(quantity, price) + " = " + formatAmount(amount);
    }

    static String formatTotal(long quantity, long price) {
        return formatQuantityPriceTotal(quantity, price, lineTotal(quantity, price));
    }

    /** left, spaces and right, width characters long; a too long left text is cut. */
    static String formatPair(String left, String right, int width) {
        int room = width - right.length() - 1;
        if (left.length() > room) left = left.substring(0, Math.max(room, 0));
        StringBuilder sb = new StringBuilder(left);
        while (sb.length() + right.length() < width) sb.append(' ');
        return sb.append(right).toString();
    }

    /** Pads with spaces or cuts to exactly width characters. */
    static String fitToWidth(String text, int width) {
        if (text.length() >= width) return text.substring(0, width);
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < width) sb.append(' ');
        return sb.toString();
    }

    static String repeatChar(int count, char c) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * Parses an optional '-' (spaces may follow it) and a number with '.' or ',' as separator,
     * scaled by 10^decimals and rounded half away from zero. Sets parseFailed.
     */
    private static long parse(String text, int decimals, String pattern) {
        parseFailed = true;
        if (text == null) return 0L;
        String s = text.trim().replace(',', '.');
        boolean negative = s.startsWith("-");
        if (negative) s = s.substring(1).trim();
        if (decimals > 0 && s.endsWith(".")) s = s.substring(0, s.length() - 1);
        if (!s.matches(pattern)) return 0L;
        long value;
        try {
            value = new BigDecimal(s).movePointRight(decimals).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (ArithmeticException e) {
            return 0L;
        }
        parseFailed = false;
        return negative ? -value : value;
    }

    private static final String DECIMAL = "\\d*\\.?\\d+";

    static long parseMoney(String text) {
        return parse(text, moneyDigits(), DECIMAL);
    }

    /** Decimal text to thousandths: "1.5" gives 1500. */
    static long parseCount(String text) {
        return parse(text, 3, DECIMAL);
    }

    /** "15.5" gives 1550. */
    static int parsePercent(String text) {
        return (int)parse(text, 2, DECIMAL);
    }

    /** Whole numbers only. */
    static long parseLong(String text) {
        return parse(text, 0, "\\d+");
    }

    /** Digits with an optional '.' and at most the given number of decimals; "12." is accepted. */
    private static boolean isDecimal(String text, int decimals) {
        return text != null && text.matches("\\d+(\\.\\d{0," + decimals + "})?");
    }

    static boolean isMoney(String text) {
        return isDecimal(text, moneyDigits());
    }

    static boolean isCount(String text) {
        return isDecimal(text, 3);
    }

    static boolean isPercent(String text) {
        return isDecimal(text, 2);
    }

    static boolean isNumber(String text) {
        return text != null && text.matches("\\d+");
    }

    static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** Date only, in the date_format_notime pattern that DocsFragment parses back. */
    static String formatDate(long time) {
        return new SimpleDateFormat(AppState.getString2(R.string.date_format_notime), Locale.getDefault()).format(new Date(time));
    }

    static String formatDateTime(long time) {
        return new SimpleDateFormat(AppState.getString2(R.string.date_format_notime) + " HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    static String formatShortTimestamp(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }

    /**
     * Local time packed as an MS-DOS date and time: the high word is (year-1980)<<9 | month<<5 |
     * day, the low word hour<<11 | minute<<5 | second/2.
     */
    static int packTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return (c.get(Calendar.YEAR) - 1980) << 25 | (c.get(Calendar.MONTH) + 1) << 21 | c.get(Calendar.DAY_OF_MONTH) << 16
                | c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
    }

    /** The inverse of packTime, in milliseconds. */
    static long unpackTime(int packed) {
        return new GregorianCalendar(1980 + (packed >>> 25), (packed >> 21 & 15) - 1, packed >> 16 & 31,
                packed >> 11 & 31, packed >> 5 & 63, (packed & 31) * 2).getTimeInMillis();
    }

    /** The catalogue checksum for a save time: its whole seconds. */
    static int checksum(long time) {
        return (int)(time / 1000L);
    }

    /** A time in milliseconds whose checksum is the given one. */
    static long timestampFor(int checksum) {
        return (checksum & 0xFFFFFFFFL) * 1000L;
    }

    /** The checksum kept in the file's modification time by checksumApply. */
    static int fileChecksum(File file) {
        return checksum(file.lastModified());
    }

    static void checksumApply(File file, int checksum) {
        file.setLastModified(timestampFor(checksum));
    }

    /** The text in the configured charset; null stays null. */
    static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(AppState.charset);
    }

    /** A dotted IPv4 address as 4 bytes in written order, or null if it is not one. */
    static byte[] toAddressBytes(String address) {
        if (address == null) return null;
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4) return null;
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("\\d{1,3}")) return null;
            int value = Integer.parseInt(parts[i]);
            if (value > 255) return null;
            bytes[i] = (byte)value;
        }
        return bytes;
    }

    /** The exception's message, or its class name when it has none. */
    static String errorText(Throwable e) {
        String message = e.getMessage();
        return message == null || message.length() == 0 ? e.getClass().getSimpleName() : message;
    }

    static String stackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** The first existing dir/base.ext over extensions, or null. */
    static File childOf(File dir, String base) {
        for (String ext : extensions) {
            File file = new File(dir, base + "." + ext);
            if (file.exists()) return file;
        }
        return null;
    }

    /**
     * Copies src into dst, folders recursively (depth is the nesting level, 0 for the top). File
     * times are kept, since the catalogue checksum lives in Goods.Pgl's modification time.
     */
    static void copyTree(File src, File dst, int depth) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException(dst.getPath());
            String[] names = src.list();
            if (names == null) throw new IOException(src.getPath());
            for (String name : names) copyTree(new File(src, name), new File(dst, name), depth + 1);
            return;
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        dst.setLastModified(src.lastModified());
    }

    /** Throws unless file is a readable regular file. */
    static void validateFile(File file) throws IOException {
        if (!file.isFile() || !file.canRead()) throw new FileNotFoundException(file.getPath());
    }
}
