/*
 * Sets up log4j loggers that write to size-capped rolling files, one logger per repository.
 * InitializeLogger asks MySQLWrapper for the repository's backup and client names and builds a
 * file path from them under an optional root directory. It then attaches a RollingFileAppender to
 * a logger named after the repository ID. GetLoggerObject hands that logger to callers, and
 * CloseAppender closes its file. The size limit, file count and root path are static, so all
 * instances share them, and SetConfLogPath only affects loggers initialized after it is called.
 */
package com.talvovik.VacuumLogger;

import com.talvovik.BDRMySQL.MySQLWrapper;

import java.util.Iterator;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class VacuumLogger 

{
	/**
	 * 20971520 bytes is 20 * 1024 * 1024, so each file rolls over at 20 MiB.
	 */
	static long maxVacFileSize = 20971520;

	/**
	 * With 5, Vacuum.log is kept along with rolled copies Vacuum.log.1 through Vacuum.log.5.
	 */
	static int maxVacFileCount = 5;
	
	static String confLogPath = "";

	public VacuumLogger() 

	{

	}

	Logger log4j = null;

	RollingFileAppender rfa;
	
	int repoID;

	public void InitializeLogger(int repoID, int port)

	{
		this.repoID = repoID;
		String clientName = "";
		String backupName = "";
		
		MySQLWrapper mySQL = new MySQLWrapper();
		// The port is assigned on the class, so it also applies to other MySQLWrapper instances.
		MySQLWrapper.DBPort = port;
		mySQL.Initialize("", 0);
		TreeMap<String, String> backupAndClientMap = mySQL.GetBackupAndClientNameUsingRepoID(repoID);
		mySQL.Finalize();
		
		// the last backup/client pair in the map is the one used for the log path
		for (Iterator<String> it = backupAndClientMap.keySet().iterator(); it.hasNext();)
		{
			String key = it.next();
			backupName = key;
			clientName = backupAndClientMap.get(key);
		}
		String logLoc = "";
		System.out.println("$$$ confLogPath " + confLogPath);
		
		if (confLogPath.isEmpty() == false )
		
		{
		  logLoc =logLoc + confLogPath + "/";
			
		}
		System.out.println("$$$ logLoc " + logLoc);
		
		// For example, root "/data", client "c1" and backup "b1" give
		// "/data/log/c1/b1/Vacuum.log". An empty root gives the relative path
		// "log/c1/b1/Vacuum.log".
		logLoc =logLoc + "log/";
 
		if(clientName.isEmpty() == false)
		{
		  logLoc =logLoc + clientName;
		  logLoc =logLoc + "/";
		}
		if(backupName.isEmpty() == false)
		{
			logLoc =logLoc + backupName;
			logLoc =logLoc + "/";
		}
		logLoc =logLoc + "Vacuum.log";

		String loggerKey = "Repo_" + repoID;

		// log4j returns the same Logger for the same name, so every initialization for a given
		// repoID works on one shared logger.
		log4j = Logger.getLogger(loggerKey);
 
      
		rfa = new RollingFileAppender();

		rfa.setFile(logLoc);

		rfa.setLayout(new PatternLayout(
				"[%d{dd-MM-yyyy HH:mm:ss}]%5p %m [%F:%L]%n"));

		rfa.setMaximumFileSize(maxVacFileSize);

		rfa.setMaxBackupIndex(maxVacFileCount);

		rfa.setAppend(true);

		// activateOptions opens the file, so it must come after all the setters for them to take
		// effect.
		rfa.activateOptions(); 
		
		log4j.addAppender(rfa);

	}

	public Logger GetLoggerObject()

	{

		return log4j;

	}

	/**
	 * Uses a fixed relative file and the logger name "S3DBcompareLog", independent of any
	 * repository or confLogPath, with the level set to INFO.
	 */
	public static Logger GetLoggerUtilObject()

	{
		String loggerKey = "S3DBcompareLog";
		Logger log4j = Logger.getLogger(loggerKey);
		RollingFileAppender rfa = new RollingFileAppender();
		String logLoc = "log/S3DBcompare.log";
		rfa.setFile(logLoc);
		rfa.setLayout(new PatternLayout("[%d{dd-MM-yyyy HH:mm:ss}]%5p %m [%F:%L]%n"));
		rfa.setMaximumFileSize(maxVacFileSize);
		rfa.setMaxBackupIndex(maxVacFileCount);
		rfa.setAppend(true);
		rfa.activateOptions();
		log4j.addAppender(rfa);
		log4j.setLevel(Level.INFO);
		return log4j;
	}
	
	public static void SetConfLogPath(String LogPath)
	{
		System.out.println("$$$ Setting logLoc " + confLogPath);
		confLogPath = LogPath;
			
	}
	
	/**
	 * Needs InitializeLogger to have run first, because log4j and rfa are set only there.
	 */
	public  void CloseAppender()
	{
		System.out.println("Closing Log appender :repoID :" + repoID);
		log4j.info("Closing Log appender :repoID :" + repoID);	
		rfa.close();
		System.out.println("After Closing Log appender :repoID :" + repoID);		
	}		

}
