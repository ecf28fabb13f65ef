/*
 * Answers PrintTask's print-error prompt. Confirm gives up and logs a type 4 message, but only for
 * an original receipt. The alternate choice queues the same receipt and copy flag again.
 */
package com.DorteNex.cloud;

class PrintRetryHandler extends MessageDialog.DialogCallback 
{
	final PrintTask task;

	PrintRetryHandler(PrintTask task)
	{
       this.task = task;
	}
	
	@Override
    void onConfirm() 
	{			  		   
	   try 
	   {
		  if (!task.copy)
			  AppState.dataHolder.addMessage((byte) 4, "Check not printed");
	   }
	   catch (Exception ee) {}		  		 		    	
	}		 
	
	@Override
    void onAlternate()
	{
       task.owner.printReceiptAsync(task.receipt, task.copy); 
	}
}
