/*
 * Formats and prints a cash register's receipts and reports through a FiscalPrinterController, as
 * one PrinterSession implementation. Each entry point (printReceipt, performAction, cashMovement,
 * readLicenseText, refresh) first calls loadState, which copies the header and identifiers from
 * the attached printer's config into fields once, so attach must run before any of them. Reports
 * and receipts are built as an ordered ArrayList of ReceiptLine and handed to printer.printLines.
 * Customer receipts go through printReceiptAsync and a PrintTask thread, and the last one is kept
 * for reprint. computeTotals and addVatBreakdown split gross sums into three VAT rates plus
 * zero-rate, exempt and travel groups using extractVat.
 */
package com.DorteNex.cloud;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.DorteNex.cloud.FiscalPrinterController.PrinterAction;
import com.DorteNex.cloud.FiscalPrinterController.PrinterSession;
import com.DorteNex.cloud.GoodsList.ItemAdapter;
import com.DorteNex.cloud.TransactionLog.Stats;
import com.DorteNex.cloud.TransactionLog.Stats.Bucket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("DefaultLocale")
final class EetPrinterDriver extends PrinterSession
{
   /**
    * Amounts of one receipt or breakdown, by tax group. baseA, baseB and baseC first hold gross
    * amounts. computeTotals and addVatBreakdown then subtract the extracted VAT, so afterwards
    * they hold the net base and the VAT sits in vatA, vatB and vatC. zeroRateAmount, exemptAmount
    * and travelAmount are never split.
    */
   static class TaxTotals 
   {
      /**
       * Copied from the driver by computeTotals, so buildReceipt prints the identifiers that
       * travel with the totals rather than reading the fields again.
       */
      String locationId;
      String cashRegisterId;

      boolean isSet;
      /**
       * Sum over all records with the return sign applied; computeTotals rejects it when its
       * magnitude needs more than 35 bits.
       */
      long grossTotal;
      long zeroRateAmount;
      long baseA;
      long vatA;
      long baseB;
      long vatB;
      long baseC;
      long vatC;
      long travelAmount;
      long exemptAmount;
      
      byte[] rawData;
      
      TaxTotals() {
    	 isSet = false; grossTotal = 0; zeroRateAmount = 0;
    	 baseA = 0; vatA = 0; baseB = 0; vatB = 0; baseC = 0; vatC = 0;
    	 travelAmount = 0; exemptAmount = 0; rawData = null;
      }
   }
   // -------------------------------------------------------------------

   FiscalPrinterController printer = null;
   /**
    * Set by loadState at the end of its first run and never cleared here, so later loadState calls
    * return at once.
    */
   private boolean initialized = false;
   /**
    * Built by loadState and read only by readLicenseText.
    */
   private String eetStatus;

   /**
    * Copied from config noDph. When true, computeTotals puts every amount into exemptAmount, and
    * receipts print no tax letters and no VAT lines.
    */
   private boolean noVatMode;
   private String header;
   private String dicId;
   private String locationId;
   private String cashRegisterId;

   /**
    * Lines of the last receipt that was built without error; printLast reprints it as a copy.
    */
   ArrayList<FiscalPrinterController.ReceiptLine> lastReceipt = null;

   // VAT part contained in a gross amount, rounded to whole units
   private final long extractVat(long sum, int vatPercent) {
      // Net part = sum*100/(100+rate), worked out in tenths and rounded half up by adding 5 before
      // the last digit is dropped; the value returned is the gross minus that net. Example: sum
      // 12100 at 21% gives 12100000/121 = 100000, plus 5 is 100005, net 10000, VAT 2100; sum 100
      // gives 826 + 5 = 831, net 83, VAT 17. For a negative sum the truncating division rounds
      // differently (-100 gives VAT -18).
      long vatAmount = (sum * 1000 / (100 + vatPercent) + 5) ;
      sum -= vatAmount / 10;
      return sum;
   }

   private final void checkNoOpenChecks() throws Exception
   {
      // Scans day groups keyed 0 to 99. Any non-empty group whose last record is not kind 33 (the
      // record buildReceipt takes the receipt number and time from) counts as an open check and
      // aborts with e_closeallchecks. Absent or empty groups pass.
      for (int day = 0; day < 100; day++) {
         if (AppState.dataHolder.groups.containsKey(day)) {
            ArrayList<TransactionLog.Record> records = AppState.dataHolder.groups.get(day);

            int lastIdx = records.size();
            if (lastIdx >= 1 && records.get(lastIdx - 1).kind != 33)
               throw new Exception(AppState.getString2(R.string.e_closeallchecks));
         }
      }
   }

   static final Charset UTF8 = Charset.forName("UTF-8");

   /**
    * Formats a quantity through FileUtils.formatQuantity and turns every '.' into ',' to give the
    * decimal separator used on printed lines.
    */
   static final String formatDecimal(long amount)
   {
	  String res = FileUtils.formatQuantity(amount);
	  return res.replace('.', ',');
   }

   /**
    * Prints two lines for each goods item whose id lies in firstCheck..lastCheck, both bounds
    * included. The first line holds the id and name with wideCode as money. The second holds the
    * matching stock item's qty and altCode in two right-aligned 10-character columns, with the
    * item's own altCode on the right.
    */
   private final void printCheckRange(long firstCheck, long lastCheck) throws Exception
   {
	  ArrayList<FiscalPrinterController.ReceiptLine> text = new ArrayList<FiscalPrinterController.ReceiptLine>();

      // Sorts the profile records before CheckItemAdapter is constructed, because its field
      // creates the underlying adapter at construction time.
      AppState.profileStore.sortRecords(0);

      // Thin BaseAdapter over the profile store's ItemAdapter. This method calls only getCount and
      // getItem, so getView returning null is never used here.
      class CheckItemAdapter extends BaseAdapter
      {
    	  ItemAdapter checkItems = AppState.profileStore.createAdapter();
    	  
    	  @Override
    	  public int getCount() {
    	     return checkItems.getCount();
    	  }

    	  @Override
    	  public Object getItem(int position) {
    	     return checkItems.getItem(position);
    	  }

    	  @Override
    	  public long getItemId(int position) {
    	     return position;
    	  }

    	  @Override
    	  public View getView(int position, View convertView, ViewGroup parent) {
    	     return null;
    	  }
      }
      
      CheckItemAdapter source = new CheckItemAdapter();

      // Current goods list, used only to look up stock values by id.
      GoodsList stock = AppState.dataHolder.buildGoodsList();
 
      for (int i = 0; i < source.getCount(); ++i) 
      {
    	 // The cast expects the profile adapter to hold GoodsItem objects.
    	 GoodsList.GoodsItem item = (GoodsList.GoodsItem)source.getItem(i);

         if (item.id < firstCheck || item.id > lastCheck)
        	 continue;

         GoodsList.GoodsItem inStock = stock.findById(item.id);

         text.add(new FiscalPrinterController.ReceiptLine(item.id + " " + item.name, formatMoney(item.wideCode)));

         // An item with no match in the goods list prints "0" in both stock columns.
         String stockSymb = "0", soldSymb = "0";
         if (inStock != null) 
         {
            stockSymb = formatDecimal(inStock.qty);
            soldSymb = formatDecimal(inStock.altCode);
         }                    

         String soldStr = formatDecimal(item.altCode);

         // Example: if the stock qty formats as 2,5 and altCode as 1, the left text is "       2,5
         // 1", each value padded to width 10.
         String str2 = String.format("%10s %10s", stockSymb, soldSymb);
     	 text.add(new FiscalPrinterController.ReceiptLine(str2, soldStr));
      }
      
      printer.printLines(text);
   }

   /**
    * Builds an X report (isZ false) or a Z report from the current data holder's stats and prints
    * it with a single printLines call.
    */
   private final void printDailyReport(boolean isZ) throws Exception
   {      	
      // A Z report is refused before anything is built while any check is still open.
      if (isZ) checkNoOpenChecks();

      ArrayList<FiscalPrinterController.ReceiptLine> report = new ArrayList<FiscalPrinterController.ReceiptLine>();
      
      // The flag is true only when the printer's config is the very same object as
      // AppState.settings, not merely an equal one.
      Stats stats = AppState.dataHolder.statsFor(printer.config == AppState.settings);

      // Printer width, used by formatPair to pad the safe-balance line.
      int lineW = printer.getMaxLineWidth();
      String line;

      if (!FileUtils.isBlank(header))
    	  report.add(new FiscalPrinterController.ReceiptLine(header, true, false, false));

      if (!FileUtils.isBlank(dicId))
    	  report.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_dic) + " " + dicId, true, false, false));
      if (!FileUtils.isBlank(locationId))
    	  report.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_locationId) + " " + locationId, true, false, false));
      if (!FileUtils.isBlank(cashRegisterId))
    	  report.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_cashId) + "  " + cashRegisterId, true, false, false));

      report.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(isZ ? R.string.ids_zreport : R.string.ids_xreport), true, true, true));

      // Bucket 0 (sales) is always printed, even with a zero count. The other buckets appear only
      // when their count is non-zero, and bucket 1 also needs AppState.hidden to be false. Bucket
      // 3 is printed before bucket 2.
      addPaymentSection(report, R.string.p_salecheck, stats.buckets[0]);

      report.add(new FiscalPrinterController.ReceiptLine("-"));

      if (!AppState.hidden && stats.buckets[1].count != 0) 
      {
    	 addPaymentSection(report, R.string.p_rsalecheck, stats.buckets[1]);
    	 report.add(new FiscalPrinterController.ReceiptLine("-"));
      }

      if (stats.buckets[3].count != 0) 
      {
    	 addPaymentSection(report, R.string.p_buycheck, stats.buckets[3]);
    	 report.add(new FiscalPrinterController.ReceiptLine("-"));
      }
      if (stats.buckets[2].count != 0) 
      {
    	 addPaymentSection(report, R.string.p_rbuycheck, stats.buckets[2]);
    	 report.add(new FiscalPrinterController.ReceiptLine("-"));
      }

      // Deposit and withdrawal counts, each followed by its total on its own line with "=" on the
      // left.
      report.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_cashins), String.valueOf(stats.depositCount)));
      report.add(new FiscalPrinterController.ReceiptLine("=", formatMoney(stats.depositTotal)));
      report.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_cashouts), String.valueOf(stats.withdrawalCount)));
      report.add(new FiscalPrinterController.ReceiptLine("=", formatMoney(stats.withdrawalTotal)));

      // Cash balance padded to the full line width, with the currency text appended after the
      // amount.
      report.add(new FiscalPrinterController.ReceiptLine(FileUtils.formatPair(AppState.getString2(R.string.p_safe), formatMoney(stats.cashBalance) + " " + AppState.getString2(R.string.eet_print_kc), lineW), false, false, true));

      report.add(new FiscalPrinterController.ReceiptLine(" ", false, false, false));
      report.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print1), true, false, false));
      report.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print2), true, false, false));
      // The footer timestamp is the moment of printing, formatted to the second in the device's
      // default locale.
      line = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis());
      report.add(new FiscalPrinterController.ReceiptLine(line, true, false, false));

      printer.printLines(report);
   }

   /**
    * Prints a report for the whole days firstDate..lastDate. With isZ false it adds one line per
    * stored log (its dates, version and total) before the summed sections. With isZ true it prints
    * only the summed sections.
    */
   private final void printPeriodReport(boolean isZ, long firstDate, long lastDate) throws Exception
   {	      
	  ArrayList<FiscalPrinterController.ReceiptLine> out = new ArrayList<FiscalPrinterController.ReceiptLine>();

      // The end bound is stretched to the last millisecond of lastDate's day: a lastDate of L
      // loads logs up to L + 86399999.
      ArrayList<TransactionLog> range = TransactionLog.loadRange(firstDate, lastDate + 86400000L - 1);

	  Stats stats;
      
	  TaxTotals taxData = new TaxTotals();
      	  
      String line;
      int lineW = printer.getMaxLineWidth();
      
      if (!FileUtils.isBlank(header)) out.add(new FiscalPrinterController.ReceiptLine(header, true, false, false));

      if (!FileUtils.isBlank(dicId))
 	      out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_dic) + " " + dicId, true, false, false));
      if (!FileUtils.isBlank(locationId))
    	  out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_locationId) + " " + locationId, true, false, false));
      if (!FileUtils.isBlank(cashRegisterId)) 
    	  out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_cashId) + "  " + cashRegisterId, true, false, false));

      out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(isZ ? R.string.ids_periodreports : R.string.ids_periodreport), true, true, true));

      line = AppState.getString2(R.string.ids_from) + " " + FileUtils.formatDate(firstDate) + 
 		     " " + AppState.getString2(R.string.ids_to) + " " + FileUtils.formatDate(lastDate); 
 
      out.add(new FiscalPrinterController.ReceiptLine(line, true, false, false));
      
      // Each log's index is built before statsFor or sumStats reads it.
      for (TransactionLog day : range)
    	  day.buildIndex(true);
                       
      if (!isZ)
      {                    
         for (TransactionLog t : range)
         {
   	        stats = t.statsFor(printer.config == AppState.settings);
   	        
   	        // Each per-log line shows the unpacked seed date and the startStamp date joined by
   	        // "-", then a comma and the log version, with that log's total on the next line.
   	        line = FileUtils.formatDate(FileUtils.unpackTime(t.seed)) + "-" + FileUtils.formatDate(FileUtils.unpackTime(t.startStamp));
   	        line += "," + t.version;
   	        
   	        out.add(new FiscalPrinterController.ReceiptLine(line, true, false, false));
   	        out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_ps).toUpperCase(), formatMoney(stats.total())));
         }

         // The separator is added only when at least one per-log line was printed.
         if (range.size() > 0) 
         	 out.add(new FiscalPrinterController.ReceiptLine("-"));
       }
       
	   // Totals for the whole range are summed across all logs, using the same config-identity
	   // flag as the daily report. The sections below follow printDailyReport's bucket order and
	   // conditions.
	   stats = TransactionLog.sumStats(range, printer.config == AppState.settings);

	   addPaymentSection(out, R.string.p_salecheck, stats.buckets[0]);

	   out.add(new FiscalPrinterController.ReceiptLine("-"));

	   if (!AppState.hidden && stats.buckets[1].count != 0) 
	   {
		  addPaymentSection(out, R.string.p_rsalecheck, stats.buckets[1]);		  
		  out.add(new FiscalPrinterController.ReceiptLine("-"));
	   }
	   
	   if (stats.buckets[3].count != 0) 
	   {
		  addPaymentSection(out, R.string.p_buycheck, stats.buckets[3]);		  
		  out.add(new FiscalPrinterController.ReceiptLine("-"));
	   }
	   
	   if (stats.buckets[2].count != 0) 
	   {
		  addPaymentSection(out, R.string.p_rbuycheck, stats.buckets[2]);		  
		  out.add(new FiscalPrinterController.ReceiptLine("-"));
	   }
	   
       out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_cashins), String.valueOf(stats.depositCount)));
       out.add(new FiscalPrinterController.ReceiptLine("=", formatMoney(stats.depositTotal)));

       out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_cashouts), String.valueOf(stats.withdrawalCount)));
       out.add(new FiscalPrinterController.ReceiptLine("=", formatMoney(stats.withdrawalTotal)));
	   
       out.add(new FiscalPrinterController.ReceiptLine(FileUtils.formatPair(AppState.getString2(R.string.p_safe), formatMoney(stats.cashBalance) + " " + AppState.getString2(R.string.eet_print_kc), lineW), false, false, true));
               
       out.add(new FiscalPrinterController.ReceiptLine(" ", false, false, false));
       out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print1), true, false, false));
       out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print2), true, false, false));

       line = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis());
       out.add(new FiscalPrinterController.ReceiptLine(line, true, false, false));
       
       printer.printLines(out);
   }

   /**
    * Shows the current cash balance in a dialog instead of printing it.
    */
   private final void printSafeSum()
   {
      Stats stat = AppState.dataHolder.statsFor(printer.config == AppState.settings);

      MessageDialog.showMessage(AppState.getString2(R.string.ids_insafe) + " " + formatMoney(stat.cashBalance));
   }

   /**
    * The body runs once per driver. Later calls return at once, so config changes made after the
    * first call never reach these fields.
    */
   private final void loadState() throws IOException
   {
      if (initialized) return;

      AppState.Config cfg = printer.config;

      noVatMode = cfg.noDph;
      header = cfg.header;
      dicId = cfg.taxpayerId;       
      locationId = cfg.locationId;
      cashRegisterId = cfg.cashId;      

      // The status text starts with a fixed literal; two tab-separated numbers derived from the
      // marker file are appended below.
      eetStatus = "EET vypnuto";
     
      // first-use stamp: taken from the file's modification time, or from the seconds stored in it
      File f = new File(AppState.getProfileDir(), new String(new byte[]{ 't', 'r', 'e', 'e'}));
      // t ends as a time in milliseconds; zero means no usable stamp has been found yet.
      long t = 0;

      if (f.exists()) 
      {
         FileInputStream fi = new FileInputStream(f);
         // A file with fewer than 8 readable bytes is deleted and treated as absent, so it is
         // written afresh below.
         if (fi.available() < 8)
         {
        	 fi.close();
        	 f.delete();
        	 t = 0;
         }
         else
         {
            byte[] b = new byte[4];
        	fi.read(b, 0, 4);
        	fi.close();
         
        	// The file's modification time takes priority. The first four bytes, read as a
        	// little-endian count of seconds and scaled to milliseconds, are used only when
        	// lastModified returns 0.
        	t = f.lastModified();
            if (t == 0)
            	t = ((b[0] & 0xff) | (b[1] << 8 & 0xff00) | (b[2] << 16 & 0xff0000) | (b[3] << 24 & 0xff000000L)) * 1000;
         }
      }

      if (t == 0) 
      {
         byte[] b = new byte[4];
         // Writes the current time in seconds as four little-endian bytes, twice, giving the 8
         // bytes the length check above requires.
         long s = System.currentTimeMillis() / 1000;
         b[0] = (byte)(s); b[1] = (byte)(s >> 8); b[2] = (byte)(s >> 16); b[3] = (byte)(s >> 24);
    	 FileOutputStream fo = new FileOutputStream(f);
         fo.write(b); fo.write(b);
         fo.close();
         
   	     // The stamp is again taken from the new file's modification time, falling back to the
   	     // bytes just written.
   	     t = f.lastModified();
         if (t == 0)
         	t = ((b[0] & 0xff) | (b[1] << 8 & 0xff00) | (b[2] << 16 & 0xff0000) | (b[3] << 24 & 0xff000000L)) * 1000;
      }

      long stamp = t / 1000;
      // fileDay is whole days since the epoch (seconds / 3600 / 24); any value below 18700 is
      // replaced by 18900.
      long fileDay = stamp / 3600 / 24;
      if (fileDay < 18700) fileDay = 18900;

      // Example: a stamp of 1700000000 seconds gives fileDay 19675, appended as 9675, and
      // 1700000000 % 10000 = 0, so the status ends with a tab, 9675, a tab and 0.
      eetStatus += "\t" + String.valueOf(fileDay - 10000);
      eetStatus += "\t" + String.valueOf(stamp % 10000);

      // Null config values become empty and all four are trimmed, so the isBlank checks and
      // readLicenseText never meet null.
      if (header == null) header = "";
      if (dicId == null) dicId = "";
      if (locationId == null) locationId = "";
      if (cashRegisterId == null) cashRegisterId = "";

      header = header.trim();
      dicId = dicId.trim();
      locationId = locationId.trim();
      cashRegisterId = cashRegisterId.trim();

      // The taxpayer id is upper-cased unless it equals the status literal.
      if (!dicId.equals("EET vypnuto"))
    	  dicId = dicId.toUpperCase();

      initialized = true;
   }

   /**
    * Aggregates the records through TransactionLog.aggregate, sums amount minus paidAmount per tax
    * group, then extracts VAT. A null list yields a fixed sample of 100 in both group A and the
    * gross total.
    */
   private final TaxTotals computeTotals(ArrayList<TransactionLog.Record> records) throws Exception
   {
	  TaxTotals taxData = new TaxTotals();
      long mult = 1;
      
      if (records != null)
      {		  
    	 ArrayList<TransactionLog.Record> prepared = TransactionLog.aggregate(records);
      	 
         for (TransactionLog.Record r : records)
         {
        	// The scan runs over the raw records, not the aggregated ones. A kind 32 record with
        	// mode 1 anywhere in the list (the return header in buildReceipt) makes every summed
        	// amount negative.
        	if (r.kind == 32 && r.mode == 1) mult = -1;
         }
         
         for (TransactionLog.Record r : prepared)
         {
            taxData.grossTotal += (r.amount - r.paidAmount) * mult;

			 // In no-VAT mode every amount goes to exemptAmount and no rate group is filled.
			 if (noVatMode)
			 {
			    taxData.exemptAmount += (r.amount - r.paidAmount) * mult;
			    continue;
			 }

            // The item kind picks the group: 1 is B (15%), 2 is C (10%), 3 is zero rate, 4 is
            // exempt, 5 is travel, and 0 or any other value is A (21%). For kinds 0 to 5 this
            // matches the letter buildReceipt prints after each item.
            switch (r.item.kind)
            {
            	case 1: taxData.baseB += (r.amount - r.paidAmount) * mult; break;
            	case 2: taxData.baseC += (r.amount - r.paidAmount) * mult; break;
            	case 3: taxData.zeroRateAmount += (r.amount - r.paidAmount) * mult; break;
            	case 4: taxData.exemptAmount += (r.amount - r.paidAmount) * mult; break;
            	case 5: taxData.travelAmount += (r.amount - r.paidAmount) * mult; break;
            	default: 
            	   taxData.baseA += (r.amount - r.paidAmount) * mult; break;
            }
         }
      }
      else 
      {
         taxData.baseA = 100;
         taxData.grossTotal = 100;
      }

     // For a return, mult is -1 and the bases are negative, so each base is flipped positive
     // before extractVat and the VAT is flipped back afterwards, keeping half-up rounding on
     // positive numbers. Example: a base of -12100 at 21% gives extractVat(12100) = 2100, so vatA
     // is -2100 and baseA is -10000.
     taxData.vatA = extractVat(taxData.baseA * mult, 21) * mult; taxData.baseA -= taxData.vatA;
	  taxData.vatB = extractVat(taxData.baseB * mult, 15) * mult; taxData.baseB -= taxData.vatB;
	  taxData.vatC = extractVat(taxData.baseC * mult, 10) * mult; taxData.baseC -= taxData.vatC;

     // The gross total's magnitude must fit in 35 bits (at most 0x7ffffffff); if any higher bit is
     // set, eet_err_overflow is thrown.
     if (taxData.grossTotal >= 0)
     {
    	if ((taxData.grossTotal & ~0x7ffffffffL) != 0) throw new Exception(AppState.getString2(R.string.eet_err_overflow));
     }
     else if ((taxData.grossTotal * -1 & ~0x7ffffffffL) != 0) throw new Exception(AppState.getString2(R.string.eet_err_overflow));

     taxData.locationId = locationId; taxData.cashRegisterId = cashRegisterId;
     return taxData;
   }
   
   /**
    * Adds one bucket's block: the count, then extra payment types 1..16 whose labels are
    * AppState.pendingArgs[0..15], fixed payment lines, the total and, unless in no-VAT mode, three
    * VAT breakdowns. The labels p_cash, p_card, p_credit and p_check print bucket.cash, voucher,
    * transfer and card in that order.
    */
   private final void addPaymentSection(ArrayList<FiscalPrinterController.ReceiptLine> s, int titleId, Bucket bucket)
   {
      s.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(titleId).toUpperCase(), String.valueOf(bucket.count)));

      for (int i = 0; i < 16; i++)
      {
          if (bucket.groupTotals[i] != 0)
          {
             String line = String.format("%d ", i + 1) + AppState.pendingArgs[i];
             s.add(new FiscalPrinterController.ReceiptLine(line, formatMoney(bucket.groupTotals[i])));
          }
      }

      s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.p_cash).toUpperCase(), formatMoney(bucket.cash)));
      s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.p_card).toUpperCase(), formatMoney(bucket.voucher)));
      s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.p_credit).toUpperCase(), formatMoney(bucket.transfer)));
      s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.p_check).toUpperCase(), formatMoney(bucket.card)));
      
      // The p_other line appears only for a positive credit, while the four fixed payment lines
      // print even when their amount is zero.
      if (bucket.credit > 0)
    	  s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.p_other).toUpperCase(), formatMoney(bucket.credit)));

      long net = bucket.total();
      
      s.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_ps).toUpperCase(), formatMoney(net)));

      if (!noVatMode)
      {
         long[] netAmounts = new long[8];

         // The third breakdown is taxTotals minus voucherTaxTotals, labelled as the cash part, with
         // voucherTaxTotals labelled as card.
         for (int i = 0; i < 8; ++i) 
        	 netAmounts[i] = bucket.taxTotals[i] - bucket.voucherTaxTotals[i];

         // The unlabelled full breakdown is always printed. The two labelled ones are skipped by
         // addVatBreakdown when all eight of their values are zero.
         addVatBreakdown(s, bucket.taxTotals, null);
         addVatBreakdown(s, bucket.voucherTaxTotals, "KARTA:");
         addVatBreakdown(s, netAmounts, "HOTOVOST:");
      }
   }

   /**
    * Maps an eight-slot tax array onto TaxTotals, extracts VAT, then appends one line for each
    * non-zero base, VAT and special group, followed by a VAT sum line. Slots 1 to 5 fill B, C,
    * zero rate, exempt and travel; slots 0, 6 and 7 are all added into base A.
    */
   private final void addVatBreakdown(ArrayList<FiscalPrinterController.ReceiptLine> s, long[] source, String suff)
   {
	  TaxTotals taxData = new TaxTotals();
 	  boolean nonZero = false;

      for (int i = 0; i < 8; ++i) 
      {
    	  if (source[i] != 0) nonZero = true;
    	
    	  switch(i) 
    	  {
    	  	 case 1: taxData.baseB = source[i]; break;
    	  	 case 2: taxData.baseC = source[i]; break;
    	  	 case 3: taxData.zeroRateAmount = source[i]; break;
    	  	 case 4: taxData.exemptAmount = source[i]; break;
    	  	 case 5: taxData.travelAmount = source[i]; break;
    	  	 default:
    	  		taxData.baseA += source[i]; 
    	  		break;
    	  }
      }

      // Unlike computeTotals there is no sign flip here, so negative bucket amounts go through
      // extractVat's truncating division as they are.
      taxData.vatA = extractVat(taxData.baseA, 21); taxData.baseA -= taxData.vatA;
	  taxData.vatB = extractVat(taxData.baseB, 15); taxData.baseB -= taxData.vatB;
	  taxData.vatC = extractVat(taxData.baseC, 10); taxData.baseC -= taxData.vatC;

      // With a label, an all-zero source prints nothing. Without a label, the block, including the
      // VAT sum line, is always printed.
      if (suff != null)
      {
     	 if (!nonZero) return;
     	 s.add(new FiscalPrinterController.ReceiptLine(suff, false, false, false));
      }
      
      if (taxData.baseA != 0)
      	  s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.eet_print_VAT_base).toUpperCase() + " A 21%", 
 	                       formatMoney(taxData.baseA), false, false));

      if (taxData.vatA != 0)
     	  s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.eet_print_VAT).toUpperCase() + " A 21%", 
          			       formatMoney(taxData.vatA), false, false));

      if (taxData.baseB != 0)
          s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.eet_print_VAT_base).toUpperCase() + " B 15%", 
		           	       formatMoney(taxData.baseB), false, false));
   
      if (taxData.vatB != 0)
          s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.eet_print_VAT).toUpperCase() + " B 15%", 
 			                formatMoney(taxData.vatB), false, false));

      if (taxData.baseC != 0)
          s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.eet_print_VAT_base).toUpperCase() + " C 10%", 
 			                formatMoney(taxData.baseC), false, false));
   
      if (taxData.vatC != 0)
          s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.eet_print_VAT).toUpperCase() + " C 10%", 
			   	                formatMoney(taxData.vatC), false, false));

      if (taxData.zeroRateAmount != 0)
          s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.eet_print_VAT).toUpperCase() + " D 0%", 
			   	                formatMoney(taxData.zeroRateAmount), false, false));

      if (taxData.exemptAmount != 0)
          s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.eet_print_NoVAT).toUpperCase() + " E", 
               	                formatMoney(taxData.exemptAmount), false, false));
   
      if (taxData.travelAmount != 0)
          s.add(new FiscalPrinterController.ReceiptLine(" " + AppState.getString2(R.string.eet_print_Travel).toUpperCase() + " F", 
			   	                formatMoney(taxData.travelAmount), false, false));

      // The printed sum covers only the three extracted VAT amounts; zero-rate, exempt and travel
      // amounts are not part of it.
      long sum = taxData.vatA + taxData.vatB + taxData.vatC;
     
      s.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_ps).toUpperCase() + 
    		                " " + AppState.getString2(R.string.eet_print_VAT), formatMoney(sum), false, false));
   }
   
   /**
    * Builds the customer receipt from the sale records and sends it to print on a background
    * thread. It also keeps it as lastReceipt for reprint. Nothing is built when no printer type is set. Any
    * error shows a dialog and leaves lastReceipt unchanged.
    */
   private final void buildReceipt(ArrayList<TransactionLog.Record> sale, TaxTotals taxData)
   {
      ArrayList<FiscalPrinterController.ReceiptLine> out = new ArrayList<FiscalPrinterController.ReceiptLine>();      
      if (printer.config.printerType == 0) return;

      try 
      {
          // Receipt time and number default to now and maxTag + 1; a kind 33 record in the sale
          // overrides both.
          long stamp = System.currentTimeMillis(), number = AppState.dataHolder.maxTag + 1;
          long mult = 1;
          String line;
          TaxTotals tax;
          boolean isBuyOrReturn = false;
          String s;

          if (printer == null) throw new Exception(AppState.getString2(R.string.e_unexpected));

          // Totals passed in are used as they are. With null they are computed from the sale,
          // which may throw and so end in the error dialog.
          if (taxData == null) tax = computeTotals(sale); else tax = taxData;

          out.add(new FiscalPrinterController.ReceiptLine(""));

          if (!FileUtils.isBlank(header)) out.add(new FiscalPrinterController.ReceiptLine(header, true, false, false));

          AppState.Config.ProfileSlots l = printer.config.lines;
          // Up to four configured header slots follow the header, each with its own width and
          // height flags; blank slots are skipped.
          for (AppState.Config.ProfileSlots.Slot h : new AppState.Config.ProfileSlots.Slot[] { l.head1, l.head2, l.head3, l.head4 })
        	  if (!FileUtils.isBlank(h.text)) out.add(new FiscalPrinterController.ReceiptLine(h.text, true, h.doubleWidth, h.doubleHeight));
     
          if (!FileUtils.isBlank(tax.locationId))
        	  out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_locationId) + " " + tax.locationId, true, false, false));

          if (!FileUtils.isBlank(tax.cashRegisterId))
        	  out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_cashId) + "  " + tax.cashRegisterId, true, false, false));
                            
          // The first pass prints the body in record order: discounts and markups, notes, the
          // receipt-type title and the item lines.
          for (TransactionLog.Record r : sale)
          {
        	 switch (r.kind)
        	 {
        	 case 3:
        	 case 4:
        	 case 5:
        	 case 6:
        		 // Kinds 3 to 6 with no paid amount print nothing. Otherwise the magnitude is
        		 // printed, kinds 3 and 4 as discounts and 5 and 6 as markups, with side 1
        		 // choosing the rounding variant of the label.
        		 if (r.paidAmount == 0) break;
        		 long sum = r.paidAmount;
   			     if (sum < 0) sum = -sum;

        		 if (r.side == 1) 
                     line = AppState.getString2((r.kind == 3 || r.kind == 4) ? R.string.pd_discountrounding : R.string.pd_markuprounding);
                 else 
                     line = AppState.getString2((r.kind == 3 || r.kind == 4) ? R.string.pd_discount : R.string.pd_markup);

        		 // A pending record is preceded by a separator line.
        		 if (r.pending) 
        			 out.add(new FiscalPrinterController.ReceiptLine("-"));
 		
        		 // Only kinds 3 and 5 append the percentage taken from r.step.
        		 if (r.kind == 3 || r.kind == 5) line += " " + FileUtils.formatPercent(r.step) + "%";

        		 out.add(new FiscalPrinterController.ReceiptLine(line, formatMoney(sum)));	
                 break;

        	 case 37:
                 // Text records print only for side 0, and only when storage is ready.
                 if (r.side == 0 && AppState.storageReady && r.text != null && !r.text.isEmpty()) out.add(new FiscalPrinterController.ReceiptLine(r.text));
                 break;

        	 case 32:
        		 // Mode 1 flips the sign used for the tax lines and marks the receipt so that
        		 // payments print negated. Mode 3 only marks the receipt. Mode 2 prints its title
        		 // and changes no flag.
        		 if (r.mode == 1)
        		 {	 
        		    mult = -1;
        	        out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_rchecksale), true, true, false));
        	        isBuyOrReturn = true;
        		 }
        		 else if (r.mode == 3)
        		 {	 
                    out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_buy), true, true, false));
              	    isBuyOrReturn = true;
        		 }
                 else if (r.mode == 2) 
                	 out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_rcheckbuy), true, true, false));
        		 break;

        	 case 1:        		  
                 // The tax letter is 'A' plus the item kind, so kind 0 prints A and kind 1 prints
                 // B; in no-VAT mode it is left out.
                 String taxText = noVatMode ? "" : " " + (char)(65 + r.item.kind);
        		 out.add(new FiscalPrinterController.ReceiptLine(r.item.name, " "));
                 // Second item line: unit price x quantity = the line total from
                 // FileUtils.lineTotal, followed by the tax letter.
                 out.add(new FiscalPrinterController.ReceiptLine(formatMoney(r.unitPrice) + " x " + formatDecimal(r.quantity) + " =", formatMoney(FileUtils.lineTotal(r.quantity, r.unitPrice)) + taxText));
        		 break;

        	 case 33:
        		 stamp = r.timestamp;
        		 number = r.cents;
                 break;
        	 } 
          }

         // Only the first kind 16 record is printed: a title with r.cents and r.tier + 1, then its
         // paidAmount as a discount.
         for (TransactionLog.Record r : sale)
         {
             if (r.kind == 16)
             {
            	 out.add(new FiscalPrinterController.ReceiptLine(String.format("%s %d<%d>", AppState.getString2(R.string.p_paydisc), r.cents, r.tier + 1)));
            	 out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.pd_discount), formatMoney(r.paidAmount)));
            	 break;
             }
         }

         out.add(new FiscalPrinterController.ReceiptLine("-"));

         // print total cash and vat values (for noVat mode, print only total)         
         long cash = tax.grossTotal;
         // The amount to pay is grossTotal as computed, with no further sign change.
         out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.to_pay), formatMoney(cash) + " " + AppState.getString2(R.string.eet_print_kc), false, true));

         if (!noVatMode) 
         {
       	    // Each tax line is multiplied by mult, so when the sale holds the return header, the
       	    // negative totals print as positive amounts. Zero amounts are skipped.
       	    long baseA = tax.baseA * mult;
       	   
        	if (baseA != 0)
         	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_VAT_base) + " A 21%",  
        			      formatMoney(baseA), false, false));

        	baseA = tax.vatA * mult;
        	if (baseA != 0)
        	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_VAT)+ " A 21%", 
        		              formatMoney(baseA), false, false));

      	    baseA = tax.baseB * mult;
      	   
        	if (baseA != 0)
         	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_VAT_base) + " B 15%", 
        			      formatMoney(baseA), false, false));

        	baseA = tax.vatB * mult;
        	if (baseA != 0)
        	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_VAT)+ " B 15%", 
        		              formatMoney(baseA), false, false));

      	    baseA = tax.baseC * mult;
      	   
        	if (baseA != 0)
         	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_VAT_base) + " C 10%", 
        			      formatMoney(baseA), false, false));

        	baseA = tax.vatC * mult;
        	if (baseA != 0)
        	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_VAT)+ " C 10%", 
        		              formatMoney(baseA), false, false));

        	baseA = tax.zeroRateAmount * mult;
        	if (baseA != 0)
        	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_VAT)+ " D 0%", 
        			       formatMoney(baseA), false, false));

        	baseA = tax.exemptAmount * mult;
        	if (baseA != 0) 
        	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_NoVAT) + " E", 
        		               formatMoney(baseA), false, false));

        	baseA = tax.travelAmount * mult;
        	if (baseA != 0) 
        	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_Travel) + " F", 
        	                    formatMoney(baseA), false, false));
         } 

         out.add(new FiscalPrinterController.ReceiptLine("-"));
            
         // Non-cash payment records print in record order, and each amount is negated for a buy or
         // a return.
         for (TransactionLog.Record r : sale)
         {
        	 switch(r.kind)
        	 {
        	 case 12:
        		 if (r.text != null && !r.text.isEmpty())
        		 {
        			 // Kind 12 first adds any lines ActionRouter builds from the stored text, then
        			 // the card amount.
        			 ArrayList<FiscalPrinterController.ReceiptLine> cardLines = ActionRouter.buildReceiptLines((byte)12, r.side, r.text);
        			 if (cardLines != null)
        				 out.addAll(cardLines);
        		 }

        		 s = formatMoney(isBuyOrReturn ? -r.amount : r.amount) + " " + AppState.getString2(R.string.eet_print_kc);
        		 out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.pd_card), s));
        		 break;

        	 case 11:
                 s = formatMoney(isBuyOrReturn ? -r.amount : r.amount) + " " + AppState.getString2(R.string.eet_print_kc);
                 if (AppState.storageReady && r.text != null && !r.text.isEmpty()) out.add(new FiscalPrinterController.ReceiptLine(r.text, true, false, false));
                 out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.pd_check), s));
        		 break;

        	 case 13:
                 s = formatMoney(isBuyOrReturn ? -r.amount : r.amount) + " " + AppState.getString2(R.string.eet_print_kc);

                 if (AppState.storageReady && r.text != null && !r.text.isEmpty()) out.add(new FiscalPrinterController.ReceiptLine(r.text, true, false, false));
                 out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.pd_credit), s));
        		 break;

        	 case 14:
                 s = formatMoney(isBuyOrReturn ? -r.amount : r.amount) + " " + AppState.getString2(R.string.eet_print_kc);
                 if (AppState.storageReady && r.text != null && !r.text.isEmpty()) out.add(new FiscalPrinterController.ReceiptLine(r.text, true, false, false));
                 out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.pd_other), s));
        		 break;
        	 }
         }

         // only the first cash payment is printed
         for (TransactionLog.Record r : sale)
         {
        	 if (r.kind != 10) continue;

        	 // Cash is printed with its rounding added (both negated for a buy or return), and the
        	 // rounding itself follows on its own line when non-zero. Example: amount 100 with
        	 // rounding 2 prints formatMoney(102), then formatMoney(2).
        	 s = formatMoney(isBuyOrReturn ? -r.amount - r.rounding : r.amount + r.rounding) + " " + AppState.getString2(R.string.eet_print_kc);
        	 out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.pd_cash), s));
        	 if (r.rounding != 0)  
        		 out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.pd_odd_money), formatMoney(r.rounding) + " " + AppState.getString2(R.string.eet_print_kc), false, true));
        	 break;
         }
         
         // Footer: the receipt number, a blank line, two fixed texts, the receipt time to the
         // second (stored or current), then up to three tail slots.
         s = " " + number;
         out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.pd_checknumber) + s, true, false, false));
         out.add(new FiscalPrinterController.ReceiptLine(" ", false, false, false));
         out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print1), true, false, false));
         out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print2), true, false, false));
         line = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(stamp);
         out.add(new FiscalPrinterController.ReceiptLine(line, true, false, false));
         for (AppState.Config.ProfileSlots.Slot t : new AppState.Config.ProfileSlots.Slot[] { l.tail1, l.tail2, l.tail3 })
        	 if (!FileUtils.isBlank(t.text)) out.add(new FiscalPrinterController.ReceiptLine(t.text, true, t.doubleWidth, t.doubleHeight));
      } 
      catch (Exception e) {
    	 MessageDialog.showMessage(FileUtils.errorText(e));
    	 return;
      }

      // Reached only when building succeeded, so the kept receipt is always the same list that is
      // sent to print.
      lastReceipt = out;
      printReceiptAsync(out, false);
   }

   final void printReceiptAsync(ArrayList<FiscalPrinterController.ReceiptLine> receipt, boolean copy)
   {           		
     // A null receipt is ignored without marking the app busy.
     if (receipt == null) return;
   
	 // The app is marked busy before the thread starts; PrintTask.run ends the busy state on both
	 // success and failure.
	 AppState2.beginBusy();
     new Thread(new PrintTask(this, receipt, copy)).start();
   }

   // -------------- basic printer handlers follow ------------------------

   final static String formatMoney(long worth)
   {
      // Every '.' that FileUtils.formatAmount produces becomes ','.
      String res = FileUtils.formatAmount(worth);
      return res.replace('.', ',');
   }

   @Override
   final void attach(FiscalPrinterController prt) {
      // Must be called before any other handler, because loadState reads printer.config.
      printer = prt;
   }

   /**
    * Prints a cash-in slip for a zero or positive amount, or a cash-out slip showing the magnitude
    * of a negative one, under the same identifier header as the reports.
    */
   @Override
   final void cashMovement(long amount) throws Exception 
   {     
	   loadState();
	   ArrayList<FiscalPrinterController.ReceiptLine> out = new ArrayList<FiscalPrinterController.ReceiptLine>();
	      
	   String dateStr;
       int lineW = printer.getMaxLineWidth();
              
       if (!FileUtils.isBlank(header)) out.add(new FiscalPrinterController.ReceiptLine(header, true, false, false));

       if (!FileUtils.isBlank(dicId))
    	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_dic) + " " + dicId, true, false, false));

       if (!FileUtils.isBlank(locationId))
   	       out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_locationId) + " " + locationId, true, false, false));

       if (!FileUtils.isBlank(cashRegisterId))
    	   out.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.eet_print_cashId) + "  " + cashRegisterId, true, false, false));
              
       String amtText;
       if (amount >= 0) 
           amtText = FileUtils.formatPair(AppState.getString2(R.string.p_cashin), formatMoney(amount), lineW);
       else 
           amtText = FileUtils.formatPair(AppState.getString2(R.string.p_cashout), formatMoney(-amount), lineW);

       out.add(new FiscalPrinterController.ReceiptLine(amtText, false, false, true));               
       // The time is printed to the minute, unlike the reports, which include seconds.
       dateStr = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(System.currentTimeMillis());
       out.add(new FiscalPrinterController.ReceiptLine(dateStr, true, false, false));

       printer.printLines(out);
   }

   /**
    * Runs one report action after loadState. aReport and both period reports read args[0] and
    * args[1] as Long, so callers must pass two Long values. onSuccess runs only if the action
    * returns without throwing; for printLast that happens once the print thread has started, not
    * when printing ends.
    */
   @Override
   final void performAction(PrinterAction action, Runnable onFailure, Runnable onSuccess, Object... args) throws Exception 
   {
      loadState();

      switch (action)
      {
      case getSafeSum:				printSafeSum(); break;
      case zReport:					printDailyReport(true); break;
      case xReport:					printDailyReport(false); break;
      case printLast:				printReceiptAsync(lastReceipt, true);  break;
      case aReport:					if (AppState.dataHolder == null) throw new Exception(AppState.getString2(R.string.e_badaction));
      									printCheckRange((Long)args[0], (Long)args[1]); break;

      case periodReport:			printPeriodReport(false, (Long)args[0], (Long)args[1]); break;
      // periodReportShort passes isZ true, which leaves out the per-log lines.
      case periodReportShort:		printPeriodReport(true, (Long)args[0], (Long)args[1]); break;
      default: throw new Exception(AppState.getString2(R.string.e_badaction));
      }

      if (onSuccess != null)
    	  onSuccess.run();
   }

   /**
    * Totals are computed first, so an overflow exception reaches the caller, while failures inside
    * buildReceipt only show a dialog. The return value is always 2.
    */
   @Override
   final int printReceipt(ArrayList<TransactionLog.Record> records, boolean bstatus) throws Exception {
      loadState();
      buildReceipt(records, computeTotals(records));
      return 2;	
   }

   /**
    * printLast is offered only while a non-empty receipt is kept, and aReport only when a data
    * holder exists.
    */
   @Override
   final boolean supportsAction(PrinterAction action) {
      switch (action)
      {
      case printLast:			 return lastReceipt != null && lastReceipt.size() != 0;      

      case aReport:				 return AppState.dataHolder == null ? false : true;
      case getSafeSum:	   		 return true;
      case xReport:		   		 return true;
      case periodReport:	     return true;
      case periodReportShort:	 return true;
      }
      return false;
   }

   /**
    * The result is the status text with its two numbers, a carriage return, then the taxpayer,
    * location and register ids separated by tabs.
    */
   @Override
   String readLicenseText(boolean bSafe) throws IOException {
      loadState();  
      return eetStatus + "\r" + dicId + "\t" + locationId + "\t" + cashRegisterId;
   }

   /**
    * Does nothing after the first loadState call, because initialized is never reset.
    */
   @Override
   final void refresh() throws IOException {
      loadState();
   }

   @Override
   final void detach()
   {

   }
}
