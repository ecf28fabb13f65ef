/*
 * Collects receipt output as a list of print items (text lines, square dot grids and a logo
 * bitmap) and prints it through the Android print framework as a generated PDF. queueLine,
 * printHeader and addItemLine append items to the shared pages list. flushLines detaches that list
 * and starts a print job with a PdfAdapter. The adapter lays the items out in onLayout, packing
 * them into side-by-side columns and then pages sized by the chosen media, and onWrite draws each
 * page from those lists, so a layout must come before each write. The chosen media size is saved
 * in preferences and reused to preset the paper for the next job.
 */
package com.DorteNex.cloud;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextPaint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
class PdfPrinter extends FiscalPrinterController.ReceiptPrinter
{
/**
 * Registers this driver as list entry 10, named "PDF", with lines and text width enabled and no
 * port; handle builds a PdfPrinter from the given config.
 */
static final AppState.ListItem createFactory() { return new AppState.ListItem(10,"PDF") { { hasLines=true; hasTextWidth=true; hasPort=false; }
@Override Object handle(Connectors link, Object opt) { return new PdfPrinter(link, opt); }
@Override boolean onCommand(short module, short cmd, String sparam) { return false; }
}; }
PdfPrinter(Connectors link, Object opt) {
// The character width comes from the config's columns and falls back to 32 when zero or negative;
// layout uses it both to truncate text and to measure the column width.
lineWidth=(config=(AppState.Config)opt).columns; 
if(lineWidth<=0) lineWidth=32;
}
/**
 * Items queued since the last flushLines; null until the first item arrives, and set back to null
 * when a job is started.
 */
ArrayList<PrintItem> pages=null;
@Override void printHeader() {
	try {
	// The logo is looked up only once: logoLoaded is set before any check, so a missing or
	// unreadable file is not retried on later headers.
	if(!logoLoaded) {
		bool:
		do {
			logoLoaded=true;
			if(lineWidth==0) break bool;
			File file,file1;
			// Candidates are tried in the order logo.bmp, logo.png, logo.jpg in the base
			// directory, and the first one that exists and is readable wins.
			file=new File(AppState.resolveFile(""),"logo.bmp");
			if(!file.exists() || !file.canRead()) file=null;
			if(file==null) {
				file=new File(AppState.resolveFile(""),"logo.png");
				if(!file.exists() || !file.canRead()) file=null;
			}
			if(file==null) {
				file1=new File(AppState.resolveFile(""),"logo.jpg");
				if(file1.exists() && file1.canRead()) file=file1;
			}
			if(file==null) break bool;
			// The decoded image is copied into a mutable ARGB_8888 bitmap; an image with no width
			// or height leaves logo null.
			Bitmap bitmap=BitmapFactory.decodeStream(new FileInputStream(file)).copy(Bitmap.Config.ARGB_8888, true);
			if(bitmap.getWidth()<1 || bitmap.getHeight()<1) break bool;
			logo=bitmap;
		} while(false); 
	} 
	if(logo==null) return;
	if(pages==null) pages=new ArrayList<PrintItem>();
	// Every header call after a successful load appends the same bitmap as a new item, so each
	// receipt starts with the logo.
	pages.add(new PrintItem(logo));
	} catch(Exception e) { MessageDialog.showError(e); }
}
/**
 * Nothing is printed line by line; text reaches the PDF only through the items queued in
 * queueLine.
 */
@Override final void printLine(int line, String text) { }
@Override final void queueLine(String text, boolean main, boolean big, boolean dup) throws Exception {
	if(pages==null) pages=new ArrayList<PrintItem>();
	// A text line is centered when it is a main line and drawn bold when it is either big or a
	// duplicate.
	pages.add(new PrintItem(text,main,big|dup));
	super.queueLine(text, main, big, dup);
}
private final class PdfAdapter extends PrintDocumentAdapter
{
ArrayList<PrintItem> items;
ArrayList<ArrayList<PrintItem>> pageLists;
PdfAdapter(ArrayList<PrintItem> list) {
	// Body text is 8-unit black monospace, and the bold paint is a copy of it with fake bold.
	try { items=list;
		(bodyPaint=new TextPaint()).setTypeface(Typeface.MONOSPACE); bodyPaint.setColor(0xFF000000);
		bodyPaint.setTextSize(8);
		(boldPaint=new TextPaint(bodyPaint)).set(bodyPaint); boldPaint.setFakeBoldText(true);
		// colWidth is the measured width of lineWidth 'W' characters, so with a monospace face any
		// full line fits one column.
		lineHeight=bodyPaint.getFontSpacing(); bodyPaint.getTextBounds(FileUtils.repeatChar(lineWidth,'W'),0,lineWidth,pageRect); colWidth=pageRect.right; fontInfo=bodyPaint.getFontMetrics();
	} catch(Exception e) { MessageDialog.showError(e); }
	
}
/**
 * Every page counts as requested, so onWrite draws all pages whatever ranges are passed.
 */
private boolean isPageIncluded(PageRange[] ranges, int pageNo) { return true; }
private void drawItems(ArrayList<PrintItem> items, PdfDocument.Page page) {
	Canvas canvas; float yy;
	int rr,cc;
	float xx;
	canvas=page.getCanvas();
	BitGrid dot;
	for(int i=0; i<items.size(); i++) {
		PrintItem item=items.get(i);
		dot=item.dot;
		if(dot!=null) {
			// A grid is drawn as one scale-sized square per set cell, starting one scale below
			// item.y; layout reserves that row and one more below it as margin.
			xx=(int)item.x; yy=(int)(item.y+item.scale);
			for(rr=0; rr<dot.rows; rr++) {
				for(cc=0; cc<dot.cols; cc++) {
					if(dot.cells[rr*dot.cols+cc]) 
					canvas.drawRect(xx+cc*item.scale,yy,xx+cc*item.scale+item.scale,yy+item.scale,bodyPaint);
				}
				yy+=item.scale;
			}
		} else {
			// A logo is stretched to the full column width and the height chosen in layout;
			// otherwise non-empty text is drawn with its baseline at y minus the negative font
			// top, so the tallest glyph tops sit at item.y.
			if(item.logo!=null) {
				Rect rect=new Rect((int)item.x,(int)item.y,(int)(item.x+colWidth),(int)(item.y+item.height));
				canvas.drawBitmap(logo,null,rect,null);
			} else if(item.text!=null && !item.text.isEmpty())
				canvas.drawText(item.text,item.x,item.y-fontInfo.top,item.size?boldPaint:bodyPaint);
		}
	}
}
private final void layoutItems() {
	ArrayList<PrintItem> page;
	float xx;
	PrintItem item;
	for(int i=0; i<items.size(); i++) {
		item=items.get(i); item.x=0;
		if(item.dot!=null) { 
			if(item.size) {
				// A big grid gets a whole-number cell size that fills about half the column and is
				// centered; for example, colWidth 150 and a 25-cell grid give scale 3, a 75-wide
				// block and x 37.5.
				item.scale=(int)(colWidth/2/item.dot.cols); if(item.scale==0) item.scale=1;
				item.x=(colWidth-item.scale*item.dot.cols)/2; if(item.x<0) item.x=0;
			} else item.scale=0.24f;
			// Small grids use a fixed fractional cell size, and every grid's height adds two cells
			// of margin to its rows.
			item.height=item.dot.rows*item.scale+2*item.scale;
		} else if(item.logo!=null) { 
			// The logo height keeps the image's aspect ratio at column width and is capped at two
			// thirds of the page height.
			item.height=colWidth*item.logo.getHeight()/item.logo.getWidth(); 
			if(item.height>pageHeight*2/3) item.height=pageHeight*2/3; 
		} else {
			item.height=lineHeight;
			if(item.text!=null && !item.text.isEmpty()) {
				if(item.text.length()>lineWidth) item.text=item.text.substring(0,lineWidth);
				if(item.centered) {
					// Centering is worked out in characters and converted to units: with lineWidth
					// 32 and a 20-character text, xx is 6 and x becomes colWidth*6/32.
					xx=(lineWidth-item.text.length())/2.0f;
					if(xx>0) item.x=colWidth*xx/lineWidth;
				}
			}
		}
	}
	// Second pass: items fill a column from top to bottom. When the next item would pass the page
	// height, a new column starts 1.1 column widths to the right. When that column would pass the
	// page width, the page closes and the next one starts at the origin.
	int j=0;
	pageLists=new ArrayList<ArrayList<PrintItem>>();
	while(j<items.size()) {
		page=new ArrayList<PrintItem>(); pageLists.add(page);
		float sx=0, sy=0;
		while(j<items.size()) {
			item=items.get(j);
			if(sy+item.height>pageHeight) {
				// next column on the same page, or a new page when it does not fit
				sx+=colWidth*1.1;
				if(sx+colWidth>pageWidth) break;
				sy=0;
			}
			page.add(item);
			// item.x already holds the in-column offset from the first pass, and the column offset
			// is added to it.
			item.y=sy; item.x+=sx;
			sy+=item.height;
			j++;
		}
	}
}
int pageWidth,pageHeight; float lineHeight; TextPaint bodyPaint,boldPaint; Paint.FontMetrics fontInfo; float colWidth; Rect pageRect=new Rect();
@Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal ctl, LayoutResultCallback callback, Bundle meta) {
	try { 
	// The media size is stored only when the previous attributes had one, as id, label, width and
	// height in mils separated by tabs, for flushLines to read back; any failure while saving is
	// ignored.
	if(oldAttributes!=null && oldAttributes.getMediaSize()!=null) try {
		PrintAttributes.MediaSize mediaSize=newAttributes.getMediaSize();
		SharedPreferences.Editor value=AppState.prefs.edit();
		value.putString("PdfParams",mediaSize.getId()+"\t"+mediaSize.getLabel(AppState.appContext.getPackageManager())+"\t"+mediaSize.getWidthMils()+"\t"+mediaSize.getHeightMils());
		value.apply();
	} catch(Exception e) {}
	if(ctl.isCanceled()) callback.onLayoutCancelled(); else {
	// A new document is built on every layout and is consumed by the next onWrite.
	document=new PrintedPdfDocument(AppState.appContext, newAttributes);
	// The usable size treats the content rect's left and top insets as margins on both sides.
	Rect contentRect=document.getPageContentRect(); pageWidth=contentRect.right-contentRect.left*2-1; pageHeight=contentRect.bottom-contentRect.top*2-1;
	layoutItems(); 
	PrintDocumentInfo info=new PrintDocumentInfo.Builder("smprint.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageLists.size()).build();
	callback.onLayoutFinished(info, true);
	}
	} catch(Exception e) { MessageDialog.showError(e); }
}
PrintedPdfDocument document;
@Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor data, CancellationSignal ctl, WriteResultCallback callback) {
	PdfDocument.Page page;
	// Each page list is drawn onto its own page; on cancellation the document is closed and
	// dropped before returning.
	try { for(int i=0; i<pageLists.size(); i++) if(isPageIncluded(ranges,i)) { page=document.startPage(i);
		if(ctl.isCanceled()) {
			callback.onWriteCancelled(); document.close(); document=null; return;
		}
		drawItems(pageLists.get(i), page); document.finishPage(page);
	}
	// The document is closed and cleared after writing whether or not the write failed, so another
	// write needs a new layout first.
	try { document.writeTo(new FileOutputStream(data.getFileDescriptor())); } catch(Exception e) { callback.onWriteFailed(e.toString()); return; } finally { document.close(); document=null; }
	// Reports every page, from 0 through the last, as written.
	callback.onWriteFinished(new PageRange[]{new PageRange(0,pageLists.size()-1)});
	} catch(Exception e) { MessageDialog.showError(e); }
}
}
private static final class PrintItem {
float x,y,scale; float height;
/**
 * size means bold for text items and enlarged for grid items; centered is set only for text.
 */
String text; boolean centered,size; 
BitGrid dot=null; Bitmap logo=null;
PrintItem(String text, boolean main, boolean big) { this.text=text; this.centered=main; this.size=big; }
PrintItem(BitGrid dot, boolean big) { this.dot=dot; this.size=big; }
PrintItem(Bitmap logo) { this.logo=logo; }
}
private final static class BitGrid {
/**
 * Cells are stored row by row, while set takes the column first.
 */
int cols,rows; boolean[] cells;
BitGrid(int cols, int rows) {
	this.cols=cols; this.rows=rows; cells=new boolean[cols*rows];
}
void set(int c,int r) { cells[c+r*cols]=true; }
}
@Override final void addItemLine(String text) {
	// The encoder's matrix is indexed column first and treated as square; a null result queues
	// nothing.
	byte[][] dot=QrEncoder.encode(text); if(dot==null) return;
	int x,y;
	BitGrid dot2=new BitGrid(dot.length,dot.length);
	for(x=0; x<dot2.cols; x++) for(y=0; y<dot2.rows; y++) if(dot[x][y]!=0) dot2.set(x,y);
	if(pages==null) pages=new ArrayList<PrintItem>();
	pages.add(new PrintItem(dot2,true));
}
@Override final boolean isEnabled() { return false; }
@Override final void finalizeDocument() {
	// setParam(0,200) is called only when this printer's config is the global settings object; any
	// error is ignored.
	try { if(config==AppState.settings) AppState.mainController.setParam(0,200); } catch(Exception e) {}
}
@Override final void flushLines() {
	if(pages==null) return;
	// The list is detached first, so lines queued while printing go into a fresh list.
	ArrayList<PrintItem> list=pages; pages=null;
	PrintManager pm=(PrintManager)AppState.appContext.getSystemService(Context.PRINT_SERVICE);
	try { PrintAttributes.Builder values=new PrintAttributes.Builder();
		String str=AppState.prefs.getString("PdfParams","");
		if(str.length()>0) {
			String[] params=str.split("\t");
			// A saved media size presets the paper; a saved value that is partial or not numeric
			// throws, and the catch falls back to a job with default attributes.
			values.setMediaSize(new PrintAttributes.MediaSize(params[0],params[1],Integer.valueOf(params[2]),Integer.valueOf(params[3])));
			pm.print("POS Document",new PdfAdapter(list),values.build());
		} else pm.print("POS Document",new PdfAdapter(list), null);
	} catch(Exception e) { pm.print("POS Document",new PdfAdapter(list),null); }
}
private boolean logoLoaded=false;
private Bitmap logo=null;
}
