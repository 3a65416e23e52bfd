package com.talvovik.CloudLogger;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Sets up one log4j logger per repository key, writing to a rolling log file under log/.
 */
public class CloudLogger 
{
	/**
	 * 20 MB per file (1024*1024*20 = 20971520 bytes), rolled over into at most 5 backups.
	 */
	static long maxLogFileSize = 1024*1024* 20;
    static int maxLogFileCount = 5;

	RollingFileAppender rfa;
	 
	Logger log4j = null;
	
	int repoID;
	
	public void InitializeLogger(int repoID) 
	{
		// Location of the log file 

		String logLoc = "log/CloudOperations.log" ;

		//Creating logger object
		String loggerKey = "Repo_" + repoID;
		
		// Logger.getLogger returns the same instance for the same name, so calling this twice with
		// one repoID adds a second appender and every line is written twice.
		log4j =  Logger.getLogger(loggerKey);

		rfa = new RollingFileAppender();
		rfa.setFile(logLoc);

		// Layout of the log file
		rfa.setLayout(new PatternLayout("[%d{dd-MM-yyyy HH:mm:ss}]%5p %m [%F:%L]%n"));

		// Setting the maximum size of the log file
		rfa.setMaximumFileSize(CloudLogger.maxLogFileSize);
		

		// Setting the maximum limit to the number of log files
		rfa.setMaxBackupIndex(CloudLogger.maxLogFileCount);

		rfa.setAppend(true);

		// The appender opens its file only here, after all options are set; options changed later
		// take no effect until this is called again.
		rfa.activateOptions();

		// Setting the appenders to the logger
		log4j.addAppender(rfa);		    
	}
	
	public Logger GetLoggerObject()
	{
		return log4j;
	}

}
