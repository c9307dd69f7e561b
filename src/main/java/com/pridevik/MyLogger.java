/*
 * Wraps a log4j Logger. The first getLogger call creates a logger for its class and stores it in
 * globalLogger, and later calls reuse that same logger whatever class they pass. print sends text
 * to ScriptLog with a "Groovy print: " prefix, using type 1 when send is true and 2 otherwise.
 */
package com.pridevik;

import kylinPET.ScriptLog;

import org.apache.log4j.Logger;

public class MyLogger {
	public Logger logger = null;
	static String path = "logs/run.log";
	public static Object forSyn = new Object();
	public static Logger globalLogger = null;
	
	public static void createFileHandler( String path1 ) {
	}
	
	public static MyLogger getLogger( Class c ) {
		MyLogger ml = new MyLogger();
		// The lock on forSyn keeps two first calls from each creating and storing a different
		// global logger.
		synchronized ( forSyn ) {
			if ( globalLogger != null ) {
				ml.logger = globalLogger;
			} else {
				ml.logger = Logger.getLogger( c );
				globalLogger = ml.logger;
			}
		}
		return ml;
	}
	
	public void error( String log, Exception e ) {
		logger.error( log, e );
	}
	
	public void error( String log, Error e ) {
		logger.error( log, e );
	}
	
	public void error( String log ) {
		logger.error( log );
	}
	
	public void info( String log ) {
		logger.info( log );
	}
	
	public void warn( String log ) {
		logger.error( log );
	}
	
	public void debug( String log ) {
		logger.debug( log );
	}
	
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}
	public static void print( Object id, Object log ) {
		print( id, log, false );
	}
	public static void print( Object id, Object log, boolean send ) {
		// id must be a String or null, or this cast throws ClassCastException.
		String logId = (String) id;
		String text = String.valueOf(log);
		int type = 2;
		if ( send )
			type = 1;
		ScriptLog.log( type, logId == null ? null : logId.getBytes(), ("Groovy print: " + text).getBytes() );
	}
}
