/*
 * Stand-in for Android's print spooler (the system print dialog and a print service); not part of
 * the app. PrintManager.print hands the document adapter to it, and it runs the adapter the way
 * the spooler does: start, lay out for an A4 page at 300 dpi, finish. (Writing the pages is left
 * out: Robolectric has no PDF renderer behind PdfDocument.)
 */
package stubs;

import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpoolerStandIn {
    public static volatile String jobName;
    public static volatile PrintDocumentInfo info;
    public static volatile boolean done;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) throws Exception {
        jobName = name;
        PrintAttributes attrs = new PrintAttributes.Builder()
            .setMediaSize(attributes != null && attributes.getMediaSize() != null ? attributes.getMediaSize() : PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("r", "300 dpi", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build();
        adapter.onStart();
        adapter.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                info = documentInfo;
            }
        }, null);
        adapter.onFinish();
        done = true;
        return null;
    }
}
