/*
 * Command-line entry point that either vacuums one repository or compares full backups, depending
 * on the first argument. StartVac creates a VacuumLogger for the repository and passes its logger
 * to a VacuumThread. The thread parses its XML configuration before DoVacuum runs, and the
 * appender is closed in a finally block. CompareFullBackups follows the same logger-then-thread
 * sequence with repository ID 0 and runs the S3/database full-backup check instead.
 */
package com.talvovik.VacuumProcess;

import com.talvovik.VacuumLogger.VacuumLogger;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public class StartVacuumProcess {

	Logger log4j;

	public static final int MYSQL_AND_MONGO = 1;

	public static final int POSTGRESQL = 2;

	/**
	 * args[0] is required. If it is missing, or not a number and not the compare keyword, the
	 * exception is caught below and printed.
	 */
	public static void main(String args[]) throws IOException {
		try {
			StartVacuumProcess startVacuumProcess = new StartVacuumProcess();

			if (args[0].equals("CompareFullBackupDbAndS3")) {
				startVacuumProcess.CompareFullBackups();
			} else {
				startVacuumProcess.StartVac(Integer.parseInt(args[0]));
			}
		} catch (Throwable t) {

			t.printStackTrace();

			System.out.println("$$$ Error in running vacuum :" + t.getMessage());

		}
	}

	public void StartVac(int repoID) {

		// The port 32010 is passed through to MySQLWrapper.DBPort.
		StartVac(repoID, 32010);

	}

	public void StartVac(int repoID, int port)

	{

		VacuumLogger vacuumLogger = null;

		try {
			Date date = new Date();

			int repID = repoID;

			vacuumLogger = new VacuumLogger();

			vacuumLogger.InitializeLogger(repoID, port);

			log4j = vacuumLogger.GetLoggerObject();

			System.out.println("=====================Before Starting Vacuum Thread==============================");

			VacuumThread vacThread = new VacuumThread();

			// Only the thread gets a minimum of 1. For example, repoID 0 gives the thread 1, but
			// the log file stays keyed as "Repo_0".
			if (repID < 1)
				repID = 1;

			vacThread.Initialize(repID, log4j);

			vacThread.ParseXMLGetDBNameAndMinDelPer();

			log4j.info("==========================================================================");

			System.out.println("Vacuum Session Start Time =" + new Timestamp(date.getTime()) + ":port:" + port);

			log4j.info("\n Vacuum Session Started for RepoID : " + repoID);

			vacThread.DoVacuum();

			Date date2 = new Date();

			log4j.info("Vacuum Session Ended for RepoID : " + repoID);

			System.out.println("Vacuum Session End Time =" + new Timestamp(date2.getTime()));

			System.out.println("@@@@@@@@@@@@@@Vacuum Completed@@@@@@@@@@@@@@@@@@@@@");

		}

		catch (Throwable t)

		{
			// If the logger setup itself failed, there is no log file for this run, so the error
			// is printed instead.
			if (vacuumLogger == null || vacuumLogger.GetLoggerObject() == null) {
				t.printStackTrace();
			} else {
				log4j.error("$$$ Exeception thrown while running vacuum for RepoID : " + repoID + ":Message:" + t.getMessage());
				log4j.error("$$$StackTraceof the ERROR: " + t);
			}
		}

		finally

		{
			// The file is closed on success and failure alike, once the logger was set up.
			if (vacuumLogger != null && vacuumLogger.GetLoggerObject() != null) {
				vacuumLogger.CloseAppender();
			}

			System.out.println("@@@@@End of Vacuum process in finally block@@@@@ ");

		}

	}

	/**
	 * Without a try block, an exception here reaches main's handler and CloseAppender is skipped.
	 */
	public void CompareFullBackups()

	{
		VacuumLogger vacuumLogger = new VacuumLogger();

		vacuumLogger.InitializeLogger(0, 32010);

		log4j = vacuumLogger.GetLoggerObject();

		VacuumThread vacThread = new VacuumThread();

		vacThread.Initialize(0, log4j);

		// Configuration is parsed before CheckFullBackupCount uses it.
		vacThread.ParseXmlForS3DbCheck();

		vacThread.CheckFullBackupCount();

		vacuumLogger.CloseAppender();
	}

}
