/*
 * A PrintStream that appends to a named file and prefixes each println with a timestamp and the
 * calling thread's hash code. Before writing, it compares today's six-digit year-month-day suffix
 * with the one recorded. On a change it renames the file to name.oldsuffix, installs a fresh
 * LogStream on the same name as System.err, and repeats the message there.
 */
package com.taltavia.tools;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogStream extends PrintStream
{
	private SimpleDateFormat suffixFormat=new SimpleDateFormat("yyMMdd");
	private String currentSuffix=null;
	private Object currentSuffixMonitor=new Object();
	private String fileName=null;

	SimpleDateFormat df = new SimpleDateFormat("[dd MMM HH:mm:ss(SSS) zzz] ");

	public synchronized void println(String t)
	{
		switchLog(t);
		super.print(df.format(new Date()));
		super.print("["+Thread.currentThread().hashCode()+"] ");
		super.println(t);
		super.flush();
	}

	/** to print messages to this from inside switchlog function */
	private synchronized void log_log(String t)
	{
		// Writes through super so that switchLog is not entered again while it is rotating.
		super.print(df.format(new Date()));
		super.print("["+Thread.currentThread().hashCode()+"] ");
		super.println(t);
		super.flush();
	}
	public synchronized void println(char[] t)
	{
		switchLog(t);
		super.print(df.format(new Date()));
		super.print("["+Thread.currentThread().hashCode()+"] ");
		super.println(t);
		super.flush();
	}
	public synchronized void println(Object t)
	{
		switchLog(t);
		super.print(df.format(new Date()));
		super.print("["+Thread.currentThread().hashCode()+"] ");
		super.println(t);
		super.flush();
	}
	
	private String makeSuffix(Date date){
		return suffixFormat.format(date);
	}
	private void switchLog(Object msg){
		if(fileName!=null)
		{
			String suffix=makeSuffix(new Date());
			// On the first message the recorded suffix comes from the file's last-modified time,
			// so a file left from an earlier day is rotated at once. If that read is denied, the
			// suffix stays null and the next println tries again.
			if(currentSuffix==null) {
				try {
					currentSuffix = makeSuffix(new Date(new File(fileName).lastModified()));
					log_log("LogStream> new log:"+fileName+"."+currentSuffix);
				} catch(java.lang.SecurityException e){
					Syslog.err("Can't access log file: "+e.toString()); return;
				}
			}
			if(!suffix.equals(currentSuffix)){
				try {
					// rename current file to file.suffix
					File dst_file = new File(fileName+"."+currentSuffix);
					// if exists - give up
					if(dst_file.exists()){
						log_log("May not rename file:"+fileName+" to file already exists: "+dst_file.getName());
						return;
					}
					close();
					File src_file = new File(fileName);
					src_file.renameTo(dst_file);
					// reopen new file with the same name
					System.setErr(new LogStream(fileName));
					// to print msg
					System.err.println(msg);
				} catch(java.lang.SecurityException e){
					Syslog.err("Access denied: "+e.toString());
					currentSuffix=suffix;
					return;
				} catch(IOException e){
					System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true));
					Syslog.err("Can't switch log file: "+e.toString());
					currentSuffix=suffix;
					return;
				} finally {
					// This runs even after the returns above, so the new suffix is always
					// recorded. When the target name already exists, no rename is tried again
					// until the date changes.
					log_log("LogStream> new log suffix:"+suffix+" on msg:"+msg);
					currentSuffix=suffix;
				}
			}
		}
	}
	
	protected LogStream(FileOutputStream ps,String name)
	{
		super(ps);
		df.setTimeZone(TimeZone.getDefault());
		suffixFormat.setTimeZone(TimeZone.getDefault());
		fileName=name;
	}
	public LogStream(String name) throws IOException
	{
		// Opens in append mode, so a restart keeps writing to the existing file.
		this(new FileOutputStream(name,true),name);
	}
}
