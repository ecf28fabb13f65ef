/*
 * Base for spooler workers, with static helpers that move ".prts" files from the tables directory
 * into Processed subfolders named by year and month.
 */
package com.DorteNex.cloud;

import java.io.File;
import java.util.Locale;

abstract class Spooler
{
static final String moveProcessed(String name) {
	String dirName;
	int date;
	File file1,file2;
	file1=AppState.resolveFile(AppState.tablesPath);
	// The first four name characters are read as a hex packed date, falling back to the high 16
	// bits of the current packed time; the year is bits 9 to 15 plus 1980 and the month is bits 5
	// to 8.
	try { date=Integer.valueOf(name.substring(0,4),16); } catch(Exception e) { date=FileUtils.packTime(System.currentTimeMillis())>>16; }
	dirName=String.format(Locale.getDefault(),"/%04d %02d",1980+((date>>9)&0x7F),(date>>5)&0x0F);
	file2=AppState.resolveFile(AppState.tablesPath+"/Processed"+dirName);
	file1=new File(file1,name);
	file2=new File(file2,name);
	// Returns an error message when the rename fails and null on success.
	if(!file1.renameTo(file2)) {
		dirName=AppState.getString2(R.string.e_fileio);
		return dirName;
	} else return null;		
}
static final String processNextFile() {
	String result, list[]=AppState.resolveFile(AppState.tablesPath).list();
	byte[] bytes; int i;
	for(i=0; i<list.length; i++) {
		// Accepts only 13-character names ending in ".prts" in any letter case, since OR-ing 0x20
		// lowercases ASCII letters. Every match is moved and the scan goes on; the first failed
		// move stops it and returns its message.
		result=list[i]; if(result.length()!=13) continue;
		bytes=result.getBytes(AppState.ASCII_CHARSET);
		for(int j=0; j<8+1+4; j++) bytes[j]|=0x20;
		if(bytes[8]!='.' || bytes[9]!='p' || bytes[10]!='r' || bytes[11]!='t' || bytes[12]!='s') continue;
		if((result=moveProcessed(result))!=null) return result;
	}
	return null;
}
boolean running=false;
abstract void open(); abstract void process() throws Exception; abstract void flush(); abstract void pause(); abstract void cancel(); abstract void close();
}
