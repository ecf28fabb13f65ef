package com.DorteNex.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.ParcelUuid;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.BtReceiptPrinter;
import stubs.UsbPoleDisplay;

/**
 * Printing: the first printer is an ESC/POS printer (driver 5) on a bonded Bluetooth
 * device, set up as the Printer page stores it, with paper checking (GS r 1), 32 columns, the KOI8
 * code page and a Cyrillic receipt header. The printer stand-in sits on Robolectric's socket.
 * A USB customer display 03EB:1103 (one bulk OUT endpoint) is plugged in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbPoleDisplay.class)
public class PrintingJobsTest {
    static Application activity;
    static BtReceiptPrinter printer;
    // Robolectric gives each test new app folders; the app keeps writing where it started
    static File protocolFile;
    static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final String CUT = "\u001dV\u0001";

    static String pref(int page, String name) throws Exception {
        Class<?> c = Class.forName("com.DorteNex.cloud.Flags$SettingKey");
        for (Object o : c.getEnumConstants())
            if (((Enum<?>) o).name().equals(name)) return page + "_" + ((Enum<?>) o).ordinal();
        throw new IllegalArgumentException(name);
    }

    @Before
    public void start() throws Exception {
        if (activity != null) return;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:01:02:03:04:05");
        shadowOf(dev).setName("Printer");
        shadowOf(dev).setUuids(new ParcelUuid[] {new ParcelUuid(SPP)});
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dev));
        ShadowBluetoothSocket sock = shadowOf(dev.createRfcommSocketToServiceRecord(SPP));
        printer = new BtReceiptPrinter(sock.getOutputStreamSink(), sock.getInputStreamFeeder());
        UsbInterface usbIf = new UsbInterface(0, 0, "display", 7, 1, 2);
        usbIf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration usbCfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        usbCfg.setInterfaces(new UsbInterface[] {usbIf});
        UsbDevice display = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x03EB, 0x1103, 0, 0, 0, "maker", "display",
            "1.0", new UsbConfiguration[] {usbCfg}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                @Override public String getSerial(String pkg) { return "1"; }
            });
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(display, true);
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt(pref(0, "iprinterType"), 5).putInt(pref(0, "iprinterPort"), 5)
            .putString(pref(0, "sPrinterbtName"), "Printer").putInt(pref(0, "iprintWidth"), 32)
            .putInt(pref(0, "icheckPaper"), 1).putInt(pref(0, "icodePage"), 256)
            .putString(pref(0, "seetTaxpayerName"), "Привет").putString(pref(0, "seetLocationId"), "11")
            .putString(pref(0, "seetCashId"), "K7").putString(pref(0, "sHead1"), "VITEJTE U NAS")
            .putBoolean(pref(0, "bHead1dh"), true).putString(pref(0, "sTail1"), "DEKUJEME ZA NAKUP").commit();
        activity = Robolectric.buildActivity(Application.class).setup().get();
        waitFor(() -> FiscalManager.primaryChannel.getMaxLineWidth() == 32);
        protocolFile = new File(AppState.profileStore.getDirectory(), "c_prot.prt");
        // logo: left half black, right half white, 64 x 16 dots
        Bitmap logo = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 16; y++) logo.setPixel(x, y, Color.BLACK);
        try (FileOutputStream os = new FileOutputStream(new File(AppState.resolveFile(""), "logo.png"))) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    static void waitFor(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
        assertTrue(c.getAsBoolean());
    }

    static MessageDialog dialog() {
        idle();
        MessageDialog top = null;
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof MessageDialog && f.isAdded() && f.getView() != null) top = (MessageDialog) f;
        return top;
    }

    static String dialogText() {
        MessageDialog d = dialog();
        return d == null ? "" : ((TextView) d.getView().findViewById(R.id.windowText)).getText().toString();
    }

    static void button(int n) {
        int[] ids = {R.id.btn_msgbox_0, R.id.btn_msgbox_1, R.id.btn_msgbox_2};
        dialog().getView().findViewById(ids[n]).performClick();
        idle();
    }

    static void keys(int... ids) {
        for (int id : ids) { AppState.screen.onKeyCode(id); idle(); }
    }

    static String printed() throws Exception { return new String(printer.bytes(), "ISO-8859-1"); }

    static void sellStarterItemForCash() {
        // the starter item of an empty catalogue gets id 1000, price 1.00
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        assertEquals(100, AppState.dataHolder.mainTotals.balance);
        keys(R.id.key_cash);
    }

    static String protocol() throws Exception {
        return new String(Files.readAllBytes(protocolFile.toPath()), "ISO-8859-1");
    }

    @Test
    public void saleReceiptOnEscPosPrinter() throws Exception {
        // the code page is sent again only after a second without printing
        Thread.sleep(1100);
        printer.clear();
        sellStarterItemForCash();
        waitFor(() -> { try { return printed().endsWith(CUT); } catch (Exception e) { return false; } });
        String out = printed();
        // drawer kick as the document is closed (while the receipt prints on its own thread)
        assertTrue(out.contains("\u001bp\u0000\u0019\u00fa"));
        out = out.replace("\u001bp\u0000\u0019\u00fa", "");   // it may come between any two commands
        // logo as a raster: 8 x 8 dots across, 2 bytes down; 32 black columns, 32 white, then print it
        String black = new String(new char[64]).replace('\0', '\u00ff');
        String white = new String(new char[64]);
        assertTrue(out.contains("\u001d*\u0008\u0002" + black + white + "\u001d/\u0003"));
        // the header in KOI8 (code page 256, ESC t 0), centred; each line asks for the paper status first
        assertTrue(out.contains("\u001dr\u0001\u001bt\u0000"));
        assertTrue(out.contains("\u001dr\u0001\u001b!\u0000             \u00f0\u00d2\u00c9\u00d7\u00c5\u00d4\n"));
        assertTrue(out.contains("New goods list"));
        assertTrue(out.contains("1,00 x 1 =                1,00 A\n"));
        // "to pay" in double height
        assertTrue(out.contains("\u001b!\u0010To pay"));
        assertTrue(out.contains("VAT base A 21%              0,83\n"));
        assertTrue(out.contains("VAT A 21%                   0,17\n"));
        assertTrue(out.contains("Cash                     1,00"));
        assertTrue(out.contains("Check No. "));
        assertFalse(AppState.dataHolder.inTransaction);
    }

    @Test
    public void receiptCarriesPrinterLinesAndRegisterIds() throws Exception {
        printer.clear();
        sellStarterItemForCash();
        waitFor(() -> { try { return printed().endsWith(CUT); } catch (Exception e) { return false; } });
        String out = printed();
        // the header line after the taxpayer name, in double height; the footer line at the end
        assertTrue(out.matches("(?s).*\u00d4\n.*\u001b!\u0010 +VITEJTE U NAS\n.*Location ID: 11\n.*Cash register ID:  K7\n.*"));
        assertTrue(out.matches("(?s).*Check No. .*DEKUJEME ZA NAKUP\n.*"));
    }

    @Test
    public void poleDisplayShowsLinesAndTime() throws Exception {
        // the time is shown once the display is ready, and again whenever the register is idle
        waitFor(() -> new String(UsbPoleDisplay.bytes()).contains("\u001bt\u0006\u001f$\u0001\u0002\u0018 "));
        UsbPoleDisplay.clear();
        // each sale line: the name on line 1, count and sum on line 2, at most 20 characters
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        waitFor(() -> new String(UsbPoleDisplay.bytes()).contains("\u001f$\u0001\u0002\u0018*"));
        String shown = new String(UsbPoleDisplay.bytes(), "ISO-8859-1");
        assertTrue(shown.contains("\u001bt\u0006\u001f$\u0001\u0001\u0018New goods list"));
        assertTrue(shown.endsWith("\u001bt\u0006\u001f$\u0001\u0002\u0018* 1           = 1.00"));
        printer.clear();
        keys(R.id.key_cash);
        waitFor(() -> { try { return printed().endsWith(CUT); } catch (Exception e) { return false; } });
    }

    @Test
    public void cashInSlip() throws Exception {
        printer.clear();
        keys(R.id.key_5, R.id.key_0, R.id.key_plus, R.id.key_enter);
        waitFor(() -> { try { return printed().endsWith(CUT); } catch (Exception e) { return false; } });
        assertTrue(printed().contains("\u001b!\u0010Cash in                    50,00\n"));
    }

    @Test
    public void xReportFromPrinterOptionsAndReprint() throws Exception {
        sellStarterItemForCash();
        waitFor(() -> { try { return printed().endsWith(CUT); } catch (Exception e) { return false; } });
        printer.clear();
        // Printer options (the service menu's button): the driver's actions, X report first
        keys(R.id.printer_options);
        android.widget.ListView actions = dialog().getView().findViewById(R.id.setlist);
        // X report, safe sum, last receipt, sales by goods and the two period reports
        assertEquals(6, actions.getCount());
        assertEquals("X report", actions.getItemAtPosition(0).toString());
        actions.performItemClick(null, 0, 0);
        idle();
        waitFor(() -> { try { return printed().endsWith(CUT); } catch (Exception e) { return false; } });
        String report = printed();
        assertTrue(report, report.contains("\u001b!\u0030") && report.contains("X report"));
        printer.clear();
        // numbered function 3: the last receipt again, marked as a copy
        keys(R.id.key_3, R.id.key_perc);
        waitFor(() -> { try { return printed().endsWith(CUT); } catch (Exception e) { return false; } });
        String copy = printed();
        assertTrue(copy.contains("Check No. "));
        assertTrue(copy.contains("CHECK COPY"));
    }

    @Test
    public void printErrorRetryThenGiveUp() throws Exception {
        printer.paperOut = true;
        printer.clear();
        sellStarterItemForCash();
        waitFor(() -> dialogText().contains("Out of paper"));
        assertFalse(printed().contains("Check No. "));
        // paper back in, Retry prints the receipt
        printer.paperOut = false;
        button(1);
        waitFor(() -> { try { return printed().endsWith(CUT); } catch (Exception e) { return false; } });
        assertTrue(printed().contains("Check No. "));
        assertFalse(protocol().contains("Check not printed"));
        // out again: giving up notes it in the protocol
        printer.paperOut = true;
        printer.clear();
        sellStarterItemForCash();
        waitFor(() -> dialogText().contains("Out of paper"));
        button(0);
        assertTrue(protocol().contains("Check not printed"));
        assertFalse(printed().contains("Check No. "));
        printer.paperOut = false;
    }
}
