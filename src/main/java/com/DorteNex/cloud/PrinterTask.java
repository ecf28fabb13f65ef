/*
 * Drives small line-based output devices, with one PrinterTask per connection, linked through
 * next. build tries the report worker's default port and three fixed port settings, and keeps only
 * the tasks whose connection was created. FiscalManager formats entries and time lines and calls
 * back into printLine, which sends the text with one of three byte command sets chosen by mode.
 * When a link signals ready it is opened and shows the time line; before it pauses, runJob blanks
 * the lines or sends a single feed byte.
 */
package com.DorteNex.cloud;

final class PrinterTask extends FiscalManager.ReceiptSink
{
/**
 * repeat is how many lines are written or blanked, and maxChars caps the text sent per line.
 */
int mode=0, repeat=2, maxChars=20; //mode: 0 - off, 1..3 - display command set
PrinterTask next=null; static PrinterTask build() {
PortManager list=AppState.reportWorker;
Connectors.LinkSettings def=null;
// The default-port task is kept only if connect produced a connection; otherwise the chain starts
// empty.
PrinterTask p2 = list!=null&&(def=list.getDefaultPort())!=null? new PrinterTask(): null;
if(p2!=null) {
AppState.reportWorker.configure(p2); p2.connect(def);
if(p2.printer!=null) p2.next=null; else p2=null;
}
PrinterTask p; Connectors.LinkSettings port;
port=new Connectors.LinkSettings((short)0xFFFF,(short)0x1C01,null); p=new PrinterTask();
p.mode=2; p.repeat=2; p.maxChars=16;
// Each fixed-port task that connects is pushed onto the front, so the returned head is the last
// one that connected, and null means none did.
p.connect(port); if(p.printer!=null) {
p.next=p2;
p2=p;
}
port=new Connectors.LinkSettings((short)0x03EB,(short)0x1103,null); p=new PrinterTask();
p.mode=3; p.repeat=2; p.maxChars=20;
p.connect(port); if(p.printer!=null) {
p.next=p2;
p2=p;
}
port=new Connectors.LinkSettings((short)0x03EB,(short)0x1101,null); p=new PrinterTask();
p.mode=3; p.repeat=2; p.maxChars=20;
p.connect(port); if(p.printer!=null) {
p.next=p2;
p2=p;
}
return p2;
}
/**
 * Closing clears printer, after which printLine drops all output.
 */
final void stop() { Connectors link=printer; if(link!=null) { link.close2(); printer=null; } }
private final void feed() throws Exception {
Connectors.PacketBuffer buf=Connectors.PacketBuffer.obtain();
try {
buf.writeByte(0x0C);
printer.exchange(buf);
} finally { buf.recycle(); }
}
private final void writeAtPosition(int line, String text) throws Exception {
if(line<1 || line>4) return;
Connectors.PacketBuffer buf=Connectors.PacketBuffer.obtain();
try {
int pos; line--;
buf.writeByte(4);
buf.writeByte(1);
buf.writeByte('C');
buf.writeByte(pos=line*20+49);
buf.writeByte(pos+20-1);
buf.writeByte(0x17); //ETB
printer.exchange(buf);
synchronized(buf) { buf.wait(10); }
buf.writePos=0;
buf.writeByte(4);
buf.writeByte(1);
buf.writeByte('P');
buf.writeByte(pos);
buf.writeByte(0x17); //ETB
printer.exchange(buf);
synchronized(buf) { buf.wait(10); }
buf.writePos=0;
buf.writeBytes(FileUtils.toBytes(text));
printer.exchange(buf);
synchronized(buf) { buf.wait(10); }
} finally { buf.recycle(); }
}
private final void printPlainText(int line, String text) throws Exception {
if(line<1 || line>2) return;
Connectors.PacketBuffer buf=Connectors.PacketBuffer.obtain();
try {
byte[] chars; int i;
chars=AppState.charsetName.equalsIgnoreCase("Windows-1251")
? FileUtils.toBytes(text)
: FileUtils.toBytes(text);
buf.writeByte(0x1B); //ESC
buf.writeByte('t'); //select character code table
buf.writeByte(AppState.charsetName.equalsIgnoreCase("Windows-1251") ? 2 : 14);
buf.writeByte(0x1F);
buf.writeByte('$');
buf.writeByte(1);	//horizontal position
buf.writeByte(line);
buf.writeByte(0x18);
if(chars!=null) {
for(i=0; i<maxChars && i<chars.length; i++)
buf.writeByte(chars[i]);
}
printer.exchange(buf);
} finally { buf.recycle(); }
}
private final void printCodepageText(int line, String text) throws Exception {
if(line<1 || line>2) return;
Connectors.PacketBuffer buf=Connectors.PacketBuffer.obtain();
try {
byte[] chars; int i, cp866;
// The code-table byte sent after ESC t depends on whether the configured charset is Windows-1251.
if(AppState.charsetName.equalsIgnoreCase("Windows-1251")) {	
chars=FileUtils.toBytes(text);
cp866=7;
} else {
chars=FileUtils.toBytes(text);
cp866=6;
}
buf.writeByte(0x1B); //ESC
buf.writeByte('t'); //select character code table
buf.writeByte(cp866);
buf.writeByte(0x1F);
buf.writeByte('$');
buf.writeByte(1);	//horizontal position
buf.writeByte(line);
buf.writeByte(0x18);
if(chars!=null) {
for(i=0; i<maxChars && i<chars.length; i++)
buf.writeByte(chars[i]);
}
printer.exchange(buf);
} finally { buf.recycle(); }
}
private final void runJob() throws Exception {
if(mode==1) feed(); else 
for(int i=0; i<repeat; i++) printLine(i+1,"");
}
final private class PrinterConnection extends Connectors 
{
@Override void signalReady() {
super.signalReady();
// Once the link is ready it is opened and the current time line is shown at once.
try { open2(); PrinterTask.this.endReceipt(); } catch(Exception e) { MessageDialog.showError(e); }
}
@Override void pauseIfReady() {
// Errors while clearing are ignored so that pausing still happens.
try { runJob(); } catch(Exception e){};
super.pauseIfReady();
}
@Override void reset() {
super.reset();
}
@Override Connectors.PacketBuffer enqueue(Connectors.PacketBuffer buf) {
return super.enqueue(buf);
}
}
Connectors printer=null;
private final void connect(Connectors.LinkSettings settings) {
	if(mode==0) return;
	// Any failure leaves printer null, which build uses to drop this task; mode 0 never connects.
	try { (printer=new PrinterConnection()).settings=settings; printer.connect3(); } catch(Exception e) { printer=null; }
}
/**
 * A disabled task returns false without printing anything.
 */
@Override final boolean printEntry(TransactionLog.Record item, long flag) { if(mode==0) return false; else return FiscalManager.printItem(this, item, flag, repeat, maxChars); }
@Override void endReceipt() { FiscalManager.printTimeLine(this, repeat, maxChars); }
@Override final void printLine(int line, String text) { 
	try { 
		// Output is dropped silently while there is no ready connection, and every exception is
		// swallowed.
		if(mode==0 || printer==null || !printer.ready) return;
		if(text==null) text="";
		if(mode==1) printPlainText(line,text); else
		if(mode==2) writeAtPosition(line,text); else
		if(mode==3) printCodepageText(line,text);
	} catch (Exception e) {};
}
}
