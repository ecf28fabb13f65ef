/*
 * Prints one receipt on a background thread and always ends the busy state that printReceiptAsync
 * set. For a copy it prints a new list with a copy-marker line appended, so the stored receipt
 * stays unchanged. On failure it shows the error in a prompt whose PrintRetryHandler can retry
 * this same task.
 */
package com.DorteNex.cloud;

import java.util.ArrayList;

class PrintTask implements Runnable 
{
	final EetPrinterDriver owner;
	final ArrayList receipt;
	final boolean copy;
	
	PrintTask(EetPrinterDriver owner, ArrayList receipt, boolean copy)
	{
	   this.owner = owner;
 	   this.receipt = receipt;
 	   this.copy = copy;
	} 	
	
	@Override
	public void run() 		 
	{			  
	   try
	   { 							         		   					 
	      ArrayList<FiscalPrinterController.ReceiptLine> target = receipt;
			
		  if (copy)
		  {				  				  
		     target = new ArrayList<FiscalPrinterController.ReceiptLine>(receipt);
			 target.add(new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.p_checkcopy), true, false, false));
		  }
						
		  owner.printer.printLines(target);						
		  AppState2.endBusy();	 												
	   }
	   catch (Exception e) 
	   {		  		
	      AppState2.endBusy();
	      MessageDialog.showLongPrompt(AppState.getString2(R.string.eet_err_printer_error) + ": " + FileUtils.errorText(e), new PrintRetryHandler(this));			
	   }							
	}
}
