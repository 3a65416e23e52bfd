/*
 * Runs one vacuum pass for a repository. It reads settings from the XML configuration, opens a
 * MySQL wrapper (and a MongoDB wrapper when configured), gathers the IDs of chunk files that have
 * deleted blocks, and hands each eligible chunk file to VacuumChunk. For S3 backup or object
 * repositories, each chunk and its .blkinfo file are first brought to local disk. After the vacuum
 * they are uploaded again and removed locally, or deleted from S3 when no valid block is left.
 * Initialize must run before DoVacuum, and DoVacuum parses the configuration itself. The S3
 * helpers pass keys and paths to each other through the s3ChunkName and s3DownloadPath fields, and
 * through the static repoPathList.
 */
package com.talvovik.VacuumProcess;

import com.amazonaws.services.s3.model.ObjectListing;
import com.mongodb.Cursor;
import com.mongodb.DBObject;
import com.talvovik.AmazonS3.AmazonS3Handler;
import com.talvovik.BDRMongoDB.MongoDBWrapper;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.VacuumLogger.VacuumLogger;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds configuration parsed from XML plus the wrappers and flags that DoVacuum sets up and the S3
 * helpers read back.
 */
public class VacuumThread {

	String mySQLDBName;
	/**
	 * Parsed from the Vacuum element's MinDelPercentage attribute and passed to both the MySQL
	 * wrapper and VacuumChunk.
	 */
	int minDelPer;
	int repoID;
	/**
	 * Parsed from the Database element's UseODBC attribute; compared with
	 * StartVacuumProcess.MYSQL_AND_MONGO and POSTGRESQL to choose where block counts and chunk
	 * lists are read from.
	 */
	int dbType;
	/**
	 * Becomes 1 only through GetDiskLevelDBStorageStatus, which is called only for plugin types
	 * 12, 14 and 16.
	 */
	int isDiskLevelDB;
	/**
	 * Set to 1 for plugin types 47 and 67; the chunk-file map is then reloaded inside each pass,
	 * and a shared-DB connection is opened next to the sub-level one.
	 */
	int DBShardingOnChunkFileAndData;
	
	/**
	 * Milliseconds spent building chunk lists, summed over every collection and sub-level pass,
	 * and reported in the session-end log.
	 */
	long grpQueryTime;
	
	String accessKey;
	String secretKey; 
	String encSecretKey;
	String bucketName;
	String clusterName;
	/**
	 * Both caches are read only when the S3Backup element has Enabled set to 1.
	 */
	String uploadCache;
	String downloadCache;
	
	/**
	 * Written by S3ChunkFileNameConstruction and then read by the download and upload helpers, so
	 * that call must come first for each file.
	 */
	String s3ChunkName;
	String s3DownloadPath;
	String confLogPath;
	String endPoint;
	String storeGridID;
	
	/**
	 * Stays 0 when the S3Backup element is absent, which leaves only object repositories on the S3
	 * path.
	 */
	int s3Enabled;
	/**
	 * Chooses the S3 key prefix in GetS3ChunkFileName: 1 selects clusterName, anything else
	 * selects storeGridID.
	 */
	int isClusterEnabled;
	
	/**
	 * Static; filled in DoVacuum, where a value of zero or less ends the run before any chunk is
	 * touched.
	 */
	public static int backupGroupID;
	/**
	 * Filled only on the S3 or object-repository path of DoVacuum; GetS3ChunkFileName iterates
	 * over it and needs it to be set.
	 */
	public static ArrayList<String> repoPathList; // List of storage configured repo paths in this Node
	
	Logger log4j;
	ResultSet rSet;
	Cursor cFIDAndBlockCounts;
	DBObject vacResult;
	
	/**
	 * Maps the repository type codes returned by GetBackupRepositoryType; codes 11 and 12 make
	 * DoVacuum treat the repository as object storage.
	 */
	enum VEMBU_REPOSITORY_TYPE
	{
		AMAZON_S3_REPO (11),
		S3_COMPATIBLE_REPO (12);

		private int repotype = -1;
		VEMBU_REPOSITORY_TYPE(int type)
		{
			this.repotype = type;
		}
		public int getValue()
		{
			return repotype;
		}
	};

	/**
	 * Created in DoVacuum. mongoDB is created only when dbType is MYSQL_AND_MONGO or the backup DB
	 * type is 2, and it stays null otherwise, so every Mongo call is guarded by that same
	 * condition.
	 */
	MySQLWrapper mySQL = null;
	MongoDBWrapper mongoDB = null;
	
	/**
	 * Pass indices for the download and upload loops: pass 0 handles the .blkinfo file, pass 1 the
	 * chunk file, for two passes in all.
	 */
	private static final int BLOCK_INFO_FILE = 0;
	private static final int CHUNK_FILE = 1;
	private static final int NO_OF_DEPENDENT_FILE_FOR_CHUNK = 2;

	/**
	 * Zeroes the query-time total and the cluster flag so that a missing Cluster element means no
	 * cluster.
	 */
	public VacuumThread()
	{
		grpQueryTime = 0;
		isClusterEnabled = 0;
		System.out.println("@@@@@@@@@@@@@@@@ Vacuum Started @@@@@@@@@@@@@@@@@@@@");
	}

	/**
	 * Must be called before DoVacuum, because repoID and log4j are used throughout; it also clears
	 * both sharding flags so that a reused object starts unsharded.
	 */
	public void Initialize(int repID,Logger log4j)
	{
		this.repoID = repID;
		this.isDiskLevelDB = 0;
		this.DBShardingOnChunkFileAndData = 0;
		this.log4j = log4j;
	}

	/**
	 * Each element is optional, and a missing one leaves its fields as they were. Any exception,
	 * such as a missing file or a non-numeric attribute, is printed and stops the parse, so the
	 * sections after it are never read.
	 */
	public void ParseXMLGetDBNameAndMinDelPer()
	{
		try 
		{	
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Turns off external entity expansion so that parsing does not fetch outside
			// resources.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			// item(0) returns null when the tag is absent, which is why each section is checked
			// for null.
			Element dbEle = (Element) doc.getElementsByTagName("StoreGrid").item(0);
			if(dbEle != null)
			{
				storeGridID = dbEle.getAttribute("ID");
				System.out.println("StoreGrid ID is " + storeGridID);
			}
			
			dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if(dbEle != null)
			{
				this.mySQLDBName = dbEle.getAttribute("DatabaseName");
				String dbTypeStr = dbEle.getAttribute("UseODBC");
				// An empty or non-numeric UseODBC value makes parseInt throw, and the outer catch
				// then skips the Vacuum, Log, S3Backup and Cluster sections.
				dbType = Integer.parseInt(dbTypeStr);
				System.out.println("DBValue is " + dbType);
			}
			
			dbEle = (Element) doc.getElementsByTagName("Vacuum").item(0);
			if(dbEle != null)
			{
				this.minDelPer = Integer.parseInt(dbEle.getAttribute("MinDelPercentage"));
			}
			
			dbEle = (Element) doc.getElementsByTagName("Log").item(0);
			if(dbEle != null)
			{
				confLogPath = dbEle.getAttribute("LogPath");
				System.out.println("$$$ Parsed logLoc "+confLogPath);
				// Hands the log path to VacuumLogger so the logger can use it.
				VacuumLogger.SetConfLogPath(confLogPath);
			}

			//fetching S3BackupDetails
			dbEle = (Element) doc.getElementsByTagName("S3Backup").item(0);
			if(dbEle!=null)
			{
				s3Enabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				if(s3Enabled == 1)
				{
					uploadCache = dbEle.getAttribute("UploadCache");
					downloadCache = dbEle.getAttribute("DownloadCache");
					
					// Credentials come from a second file, and are read only when S3 backup is
					// enabled.
					File xmlConfFileS3 = new File("/vembubdr/SGCloudConf/S3Conf.xml");
					DocumentBuilderFactory dbFactoryS3 = DocumentBuilderFactory.newInstance();
					dbFactoryS3.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactoryS3.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder dBuilderS3 = dbFactoryS3.newDocumentBuilder();
					Document docS3 = dBuilderS3.parse(xmlConfFileS3);
					
					// dbEle now points into the S3 document; the Cluster lookup below goes back to
					// the main document.
					dbEle = (Element) docS3.getElementsByTagName("S3Configuration").item(0); 
					if(dbEle != null)
					{
						//fetching S3Details
						this.accessKey= dbEle.getAttribute("AccessKey");
						this.secretKey= dbEle.getAttribute("SecretKey");
						this.bucketName= dbEle.getAttribute("BucketName");
					}
				}
			}
			
			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
			if(dbEle != null)
			{
				this.isClusterEnabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				// clusterName is read only when the cluster is enabled and stays null otherwise.
				if(isClusterEnabled == 1)
				{
					this.clusterName = dbEle.getAttribute("ClusterName");
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Parses the configuration, prepares the database and S3 handles, then for each collection and
	 * sub-level builds the list of chunk IDs and vacuums each chunk that passes the file checks.
	 * It releases the MySQL, Mongo and VacuumChunk resources at the end or on any early exit.
	 */
	public void DoVacuum()
	{
		ParseXMLGetDBNameAndMinDelPer();

		VacuumChunk chunkToVacuum = new VacuumChunk();

		// Start time for the total duration printed in the session-end log.
		long st = System.currentTimeMillis();

		/*MySQL initialize*/
		mySQL = new MySQLWrapper();
		mySQL.SetRepoID(this.repoID);
		mySQL.SetLoggerObject(this.log4j);
		mySQL.Initialize(this.mySQLDBName,this.minDelPer);
		
		AmazonS3Handler amazons3 = null;
		
		int repoType = mySQL.GetBackupRepositoryType(repoID);
		
		// True for repository types 11 and 12; such repositories take the S3 path even when S3
		// backup is disabled in the configuration.
		boolean isObjectRepo = repoType == VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue() || repoType == VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue();
		
		if(s3Enabled == 1 || isObjectRepo)
		{
			int l_globalRepoID = mySQL.GetGlobalRepoIDFromRepoID(this.repoID);
			// Cloud credentials are looked up through the global repository ID, but they are used
			// only when S3 backup is off, that is, for object repositories, which also get the
			// partner proxy settings.
			MySQLWrapper.CloudCredentials cloudCred = mySQL.GetCloudCredentials(l_globalRepoID);
			
			amazons3 = new AmazonS3Handler();
			amazons3.SetLoggerObject(this.log4j);
			
			if(s3Enabled == 1)
				amazons3.SetCredentials(accessKey,secretKey,bucketName,endPoint,s3Enabled,"", true);
			else
			{
				amazons3.SetCredentials(cloudCred.accessKey,cloudCred.secretKey, cloudCred.bucketName, cloudCred.endPoint, s3Enabled, cloudCred.region, cloudCred.useSSL);
				MySQLWrapper.PartnerProxyDetails proxyDetails = mySQL.GetPartnerProxyDetails();
				amazons3.SetProxyDetails(proxyDetails);
			}
			
			//Gets the list of storage paths configured on this node
			log4j.info("Going to initialize repoPathList");
			repoPathList = mySQL.GetConfiguredStorageRepoPaths();
			log4j.info("Size of repoPathList::"+repoPathList.size());
		}

		/*Get SessionID*/
		int sessionID = mySQL.GETSessionID();
		System.out.println("After getting session id:" +sessionID);

		/*set once any chunk file is picked for vacuum*/
		boolean vacOccured = false;

		boolean dedupeStatus = mySQL.GetVacuumStatus(repoID);
		/* MySQLSessionId,minDelPer set to chunkToVacuum  */
		log4j.info("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer+":dedupeStatus:"+dedupeStatus+":s3Enabled:"+s3Enabled);
		// VacuumChunk is set up before the early exits below, so each exit calls GlobalFinalize
		// and mySQL.Finalize to release what was opened.
		chunkToVacuum.GlobalInitialize(mySQLDBName,minDelPer,repoID,dedupeStatus,sessionID,dbType,log4j);
		/*get Backup Group ID */
		backupGroupID = mySQL.GetBackupGroupID(repoID);
		System.out.println("$$$ Backup Group "+backupGroupID);
		log4j.info("Backup GroupID "+backupGroupID);
		if(backupGroupID <= 0){
			System.out.println("$$$ Backup Group Id seems to be less than zero :"+ repoID);
			log4j.error("Backup Group Id seems to be less than or equal to zero "+backupGroupID);
			chunkToVacuum.GlobalFinalize();
			mySQL.Finalize();
			return;
		}
		// Mongo database name for the backup group; it is also passed to VacuumChunk as mongoIDs.
		String dbName = mySQL.GetDBNameForBlock(backupGroupID);
		log4j.info("Mongo dbName : "+dbName);
		if(dbName == null){
			System.out.println("$$$ Backup dbname seems to be null :"+ repoID + ": bkp grpid :"+backupGroupID);
			log4j.error("Mongo dbName seems to be null for bkp grp id :"+ backupGroupID);
			chunkToVacuum.GlobalFinalize();
			mySQL.Finalize();
			return;
		}
		int replEnabledStatus = mySQL.GetReplicationEnabledStatus(repoID);
		int pluginType = mySQL.GetPluginID(backupGroupID);
		// Plugin types 12, 14 and 16 ask for disk-level storage status; 47 and 67 switch on
		// sharding. Every other type keeps both flags at 0.
		if(pluginType == 12 || pluginType == 16 || pluginType == 14)
		{
			isDiskLevelDB = mySQL.GetDiskLevelDBStorageStatus(repoID);
		}
		else if(pluginType == 47 || pluginType == 67)
		{
			DBShardingOnChunkFileAndData = 1;
		}	

		log4j.info("Plugin Type ::"+pluginType+":Sharding info:"+DBShardingOnChunkFileAndData+"::"+isDiskLevelDB);
		Map<Integer,String> cFIDnPath = null;
		// Without sharding, the valid chunk-ID-to-path map is loaded once here. With sharding it
		// stays null until the pass loop loads it.
		if(DBShardingOnChunkFileAndData != 1) // chunk file details are not sharded
		{	
			/*get all valid chunk identifiers */
			cFIDnPath = mySQL.getValidCFIDsAndPath(repoID,replEnabledStatus);
			System.out.println("$$$ Valid cFIDnPath size ::"+ cFIDnPath.size()+"::isDiskLevelDB::"+isDiskLevelDB);
			log4j.info("cFIDnPath size ::"+ cFIDnPath.size()+"::replEnabledStatus::"+replEnabledStatus+":pluginType:"+pluginType+"::"+isDiskLevelDB);
		}
			// Defaults to 1. A GetCloudConnection result of 2 turns on the Mongo path even when
			// dbType is not MYSQL_AND_MONGO.
			int Backupdb_type=1;
			TreeMap<String, String> bckupClientmap = mySQL.GetBackupAndClientNameUsingRepoID(repoID);
			// With no backup mapped to this repository there is nothing to vacuum; the resources
			// are released as in the early exits above.
			if(bckupClientmap.isEmpty()){
				log4j.error("No backup is mapped to the repository :"+repoID);
				chunkToVacuum.GlobalFinalize();
				mySQL.Finalize();
				return;
			}
			// Only the first backup in key order of the TreeMap is used for the client and backup
			// names.
			String bckupName = bckupClientmap.firstKey();
			String clientName = bckupClientmap.get(bckupName);
			Backupdb_type = mySQL.GetCloudConnection(bckupName,clientName);
			
		if(dbType == StartVacuumProcess.MYSQL_AND_MONGO || Backupdb_type == 2)
		{
			/*MongoDB Initialize */
			mongoDB = new MongoDBWrapper();
			mongoDB.Initialize();
		}
		
		// block_seek_pos is always scanned. The two other collections are added only for plugin
		// types outside 12, 14, 16, 47 and 67.
		ArrayList<String> collSet = new ArrayList<String>();
		String collName = "block_seek_pos";
		collSet.add(collName);
		if(pluginType != 14 && pluginType != 12 && pluginType != 16 && pluginType != 47 && pluginType != 67){
			collName = "full_backup_chunk_details";
			collSet.add(collName);
			collName = "backup_directories_chunk_details";
			collSet.add(collName);
		}

		ArrayList<String> deletedchunks = new ArrayList<String>();
		ArrayList<Double> deletedBlockArray = new ArrayList<Double>();
		// An exception inside one collection is logged and the loop goes on to the next
		// collection.
		for (String cName : collSet) {
			try {
				/*Select collection from Mongo DB*/
				if(dbType == StartVacuumProcess.MYSQL_AND_MONGO || Backupdb_type == 2)
				{
					mongoDB.SetDBandCollectionName(dbName, cName);
				}
				ArrayList<String> bkpSubLevelNames = new ArrayList<String>();
				// Sub-level names are fetched only for PostgreSQL with disk-level or sharded
				// storage, and only for block_seek_pos. Otherwise the list stays empty and the
				// do-while below runs once.
				if(dbType == StartVacuumProcess.POSTGRESQL && (isDiskLevelDB == 1 || DBShardingOnChunkFileAndData == 1)){
					if(cName.compareTo("block_seek_pos") == 0)
						bkpSubLevelNames = mySQL.GetSubLevelNamesOfBackup(clientName, bckupName);
				}
				
				long stm = System.currentTimeMillis();
				/*Get Distinct deleted CFID list */
				ArrayList<Integer> chunkFileList = new ArrayList<Integer>();
				
				int i=0;
				// Runs at least once. With N sub-level names it runs N times, and i picks each
				// name in turn; for example, three names give the passes i = 0, 1 and 2.
				do{
				String subLevelName="";
				if(dbType == StartVacuumProcess.MYSQL_AND_MONGO || Backupdb_type == 2)
				{
					chunkFileList = mongoDB.GetDistinctDeletedCFIDs();
					// Sharded chunk-file layouts have no map loaded up front.
					if(DBShardingOnChunkFileAndData == 1)
						cFIDnPath = mySQL.getValidCFIDsAndPath(repoID,replEnabledStatus);
				}
				else
				{
					// With no sub-level names, subLevelName stays empty and the wrapper is given
					// an empty sub-level.
					if((isDiskLevelDB == 1 || DBShardingOnChunkFileAndData == 1) && bkpSubLevelNames.size() >0)
					{
						subLevelName = bkpSubLevelNames.get(i);
					}
					mySQL.SetSubLevelName(subLevelName);	
					boolean subLevelDBCon = true;
					// true opens the sub-level shard connection; false, used only for sharded
					// layouts, opens the shared DB connection.
					mySQL.CreateShardDBConnection(subLevelDBCon);
					if(DBShardingOnChunkFileAndData == 1) // also connect to the shared DB
					{
						boolean SharedDBCon = false;
						mySQL.CreateShardDBConnection(SharedDBCon);
					}
					chunkFileList = mySQL.GetDistinctDeletedCFIDs();
					if(DBShardingOnChunkFileAndData == 1){
						cFIDnPath = mySQL.getValidCFIDsAndPath(repoID,replEnabledStatus);
						log4j.info(" SubLevel DB Sharding, cFIDnPath size ::"+ cFIDnPath.size()+"::replEnabledStatus::"+replEnabledStatus+":pluginType:"+pluginType);
					}
						
				}
				// Chunks whose earlier vacuum was interrupted are added back when they still have
				// block entries, even though they were not reported as having deletions. Chunks
				// missing from cFIDnPath are ignored.
				Set<Integer> vacuumInterruptedChunks = mySQL.GetVacuumInterruptedCFIDs();
				for(Integer cFID: vacuumInterruptedChunks)
				{
					if(!chunkFileList.contains(cFID)) // interrupted chunk not yet in the list
					{
						long delBlockCount = 0;
						long totBlockCount = 0;
						String chunkName = "";
						// cFIDnPath is set by this point: it is loaded before the loop for
						// unsharded layouts and just above for sharded ones.
						if(cFIDnPath.containsKey(cFID))
						{
							chunkName = cFIDnPath.get(cFID);
							// The counts come from the store the chunk list came from.
							if(dbType == StartVacuumProcess.MYSQL_AND_MONGO || Backupdb_type == 2)
							{
								delBlockCount = mongoDB.GetDeletedBlockCount(chunkName,cFID);
								totBlockCount = mongoDB.GetTotalBlockCount(chunkName,cFID);
							}
							else
							{
								delBlockCount = mySQL.GetDeletedBlockCount(chunkName,cFID);
								totBlockCount = mySQL.GetTotalBlockCount(chunkName,cFID);
							}
						
							log4j.info("Deleted block count " +delBlockCount +" and total block count " +totBlockCount+" for vacuum interrupted cFID::"+cFID);
							// Both counts must be non-zero; for example, 0 deleted of 50 total
							// leaves the chunk out.
							if(delBlockCount != 0 && totBlockCount != 0) // chunk still has block entries
							{
								chunkFileList.add(cFID);
								log4j.info("Vacuum Interrupted Chunk File has been added to Chunk List:cFID:"+cFID);
							}
							else
							{
								log4j.info("There are no entries for the chunk file in either BLOCK_SEEK_POS or MERGED_CHUNK_DETAILS, this chunk might belongs to another disk cFID:"+cFID);
							}
							
							System.out.println("Backupdb_type Mongooo Endddd=============:::"+Backupdb_type);
							
						}
						
					}
					
					System.out.println("Backupdb_type Mysqllll=============:::"+Backupdb_type);
				}
				long etm = System.currentTimeMillis();
				// Adds this pass's list-building time, from stm to etm, into grpQueryTime.
				grpQueryTime += (etm-stm);
				
				log4j.info("Started Processing the table Name  "+cName+ " Chunk files to vacuum :: "+chunkFileList.size()+":Vacuum Allowable Chunks Size:"+cFIDnPath.size());

				if(chunkFileList.size()>0)
				{
					for (Integer cFID : chunkFileList) {
						log4j.info("cFID :"+cFID+" is having Deleted/InValid blocks");
						// IDs not present in the valid map are skipped and logged.
						if(cFIDnPath.containsKey(cFID)) // This chunk File is present and we need to vacuum it
						{
							String chunkName = cFIDnPath.get(cFID);
							/*renaming the file to itself fails while a handle on it is still open*/
							File file =new File(chunkName);
							File sameFileName = new File(chunkName);
							// Object and S3 chunks bypass the handle check, since their local copy
							// may appear only after the download below.
							if(file.renameTo(sameFileName)||s3Enabled==1||isObjectRepo)
							{
					         String mongoIDs = dbName;
						int status = mySQL.GetVacuumStatus(cFID);
						
						// reset previously marked chunks to the initial status
						if(status == chunkToVacuum.STATUS_VACUUM_COMPLETE || status == chunkToVacuum.STATUS_VAC_FLATFILE_DONE){
							mySQL.UpdateStatus(cFID,chunkToVacuum.STATUS_VACUUM_READY);
							status = chunkToVacuum.STATUS_VACUUM_READY;
						}
							
						log4j.info("cFID "+cFID+" is eligible for the vaccum:vacOccured:"+vacOccured);
						
						if(!vacOccured){
							vacOccured = true;
						}
						
						/*object storage downloading related changes*/
						boolean downloadStatus = false;
						if(s3Enabled == 1 || isObjectRepo)
						{
							// The one-element array lets the download helper swap in the local
							// download path, so chunkName refers to the local copy afterwards.
							String[] chunkFileNameAsReference = new String[1];
							chunkFileNameAsReference[0] = chunkName;
							downloadStatus = DownloadDependantFilesForChunk(chunkFileNameAsReference, amazons3);
							chunkName = chunkFileNameAsReference[0];
						}				
						/*object storage downloading end*/
						File chunkFile = new File(chunkName);
						// When every block is deleted, status -1 is passed both to VacuumChunk and
						// to the upload step, which then deletes from S3 instead of uploading.
						boolean validBlocksExists = CheckForValidBlockExistence(chunkName, cFID);
						if(!validBlocksExists)
						{
							status = -1; // entire chunk file can be deleted
						}
						
						log4j.info("chunk file exist status:chunkName:"+chunkName+" : "+chunkFile.exists()+": cName::"+cName);
						// A chunk is vacuumed only against its matching collection: .sgcf with
						// block_seek_pos, .bdm with backup_directories_chunk_details and .fbm with
						// full_backup_chunk_details.
						if(chunkFile.exists() && ((chunkName.contains(".sgcf") && cName.contains("block_seek_pos")) || (chunkName.contains(".bdm") && cName.contains("backup_directories_chunk_details")) || (chunkName.contains(".fbm") && cName.contains("full_backup_chunk_details"))))
						{
							
						log4j.info("chunk vacuum status :"+status+":before vacuum size of chunk file("+cFID+"):"+(int)chunkFile.length()+":mongoIDs:"+mongoIDs);
						chunkToVacuum.Initialize(0,(int)chunkFile.length(),cFID,chunkName,status,mongoIDs,subLevelName,DBShardingOnChunkFileAndData);
						chunkToVacuum.SetIsObjectRepo(isObjectRepo);
						
						try
						{
							log4j.info("DoVacuum started for cFID"+cFID);
							chunkToVacuum.DoVacuum(chunkFile);
						}
						catch(IllegalArgumentException e)
						{
							System.out.println("Vacuum for Chunk "+ cFID + "Failed : IllegalArgumentException : due to ::"+ e.getMessage());
							log4j.error(" VACUUM FAILED FOR CHUNK "+cFID+ " : IllegalArgumentException due to error :"+e.getMessage());
							chunkToVacuum.CloseFlatFile();
							chunkToVacuum.Finalize();
							e.printStackTrace();
						}
						
						catch(Exception e)
						{
							System.out.println("Vacuum for Chunk "+ cFID + "Failed, due to error :: "+ e.getMessage());
							log4j.error(" VACUUM FAILED FOR CHUNK "+cFID+ " : due to error :"+e.getMessage());
							chunkToVacuum.CloseFlatFile();
							chunkToVacuum.Finalize();
							e.printStackTrace();
						}
							}
						else if(!chunkFile.exists()){
							log4j.info("The chunk File Does not Exist :"+chunkName);
							System.out.println("The chunk File Does not Exist :"+chunkName);
						}
						else{
							log4j.info("The chunk File is invalid :"+chunkName+"::"+cName);
							System.out.println("The chunk File is invalid :"+chunkName+"::"+cName);
						}
						
						/*upload&delete the dependant files*/
						if(downloadStatus && (s3Enabled == 1 || isObjectRepo)) // DOWNLOAD SUCCESSFUL , NOW UPLOADING AND DELETING
						{
							UploadAndDeleteDependantFilesForChunk(chunkName, amazons3, status);
						}
						/*upload&delete the dependant files end*/
					}
							else
							{
								System.out.println("file handle is opened :"+chunkName);
								log4j.info("file handle check has been failed : "+chunkName);
							}
						}
					else
					{
						log4j.info("This chunk file id "+cFID+" is not present, may be CHUNK FILE is NOT FILLED UP,  so vaccum process got SKIPPED for this id  ");
					}

					}
				}
			else
				{
						log4j.info("Chunk File Id list is EMPTY..so vaccum process got skipped now  ");
					}
				i++;
				}while(i<bkpSubLevelNames.size());	
			}
			catch(Exception ex)
			{
				String error = "Exception thrown while doing vacuum :error:"+ex.getMessage();
				log4j.error(error);
				ex.printStackTrace();
			}
		}
		// The MySQL handle is closed only after every collection and sub-level pass has finished.
		mySQL.Finalize();

		// The same condition that created mongoDB, so it is non-null here.
		if(dbType == StartVacuumProcess.MYSQL_AND_MONGO || Backupdb_type == 2)
			mongoDB.Finalize();

		// Logs each name with the block count at the same index, so the two lists must be filled
		// together.
		if(deletedchunks.size() > 0){
			try {
				int index = 0;
				for (String delfileName : deletedchunks) {
					log4j.info("$$$ Entirely Deleted chunk file name :"+delfileName+": Deleted block count :"+deletedBlockArray.get(index));
					index++;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}	
		}	
		// Runs a GC before reading total heap; the value is in MB, for example 536870912 bytes
		// gives 512.
		System.gc();
		Runtime runtime = Runtime.getRuntime();
		long allocatedMemory = (runtime.totalMemory()) / (1024*1024);
		long et = System.currentTimeMillis();
		if(vacOccured){
			log4j.info("SESSION END, SESSION ID ="+sessionID
					+" Total Time Taken ="+ (et-st)+"ms"+",Mongo " +
					"Query Time="+chunkToVacuum.queryTime+"ms"+",File Write Time " +
					"="+chunkToVacuum.writeTime+"ms"+",Mongo " +
					"Bulk update Time ="+chunkToVacuum.updateTime+"ms"+",Mongo " +
					"Delete Time ="+chunkToVacuum.delTime+"ms"+",Aggregate Grop " +
					"Query time="+grpQueryTime+"ms"+",JVM Memory After Vacuum " +
					"="+allocatedMemory+"MB"+". Additional times Flat file creation :"+chunkToVacuum.updateTime+" : Read time :"+chunkToVacuum.readTime+": ProcessUniqueBlocks :"+chunkToVacuum.uniqueBlocksTime+": Mysql update :"+chunkToVacuum.mySQLUpdateTime+": WriteAndFinalize :"+chunkToVacuum.writeAndFinalizeTime+": SeriAndDeseri :"+chunkToVacuum.serializationTime+": MysqlQuery :"+chunkToVacuum.mySQLQueryTime+
					": vacumreadytime :"+chunkToVacuum.vacumreadytime+": flatupdatetime :"+chunkToVacuum.flatupdatetime+": mongodeltime :"+chunkToVacuum.mongodeltime+
					": total read count:"+chunkToVacuum.totalReadCount+": total read bytes:"+chunkToVacuum.totalReadBytes+": total write count:"+chunkToVacuum.totalWriteCount+": total written bytes:"+chunkToVacuum.totalWrittenBytes);
		}
		// Releases VacuumChunk's session-wide resources last, after its timing fields have been
		// read for the log.
		chunkToVacuum.GlobalFinalize();
	}
	
	/**
	 * For each repository whose name contains the cluster name, compares the count of full backups
	 * recorded in the database with the count of prefixes under the matching S3 path, and logs
	 * both lists when they differ. It expects mySQLDBName and clusterName from
	 * ParseXmlForS3DbCheck, and it uses the cloud credentials of this.repoID's global repository
	 * for every repository.
	 */
	public void CheckFullBackupCount()
	{
		MySQLWrapper mySQL = new MySQLWrapper();
		// A local wrapper with a minimum delete percentage of 0, separate from the field used by
		// DoVacuum.
		mySQL.Initialize(this.mySQLDBName, 0);
		mySQL.SetLoggerObject(this.log4j);
		
		TreeMap<Integer,String> repoIdNameMap = mySQL.GetAllRepoDetails();
		int l_globalRepoID = mySQL.GetGlobalRepoIDFromRepoID(this.repoID);
		MySQLWrapper.CloudCredentials cloudCred = mySQL.GetCloudCredentials(l_globalRepoID);
		
		AmazonS3Handler amazons3 = new AmazonS3Handler();
		amazons3.SetLoggerObject(this.log4j);
		
		if(s3Enabled == 1)
			amazons3.SetCredentials(accessKey,secretKey,bucketName,endPoint,s3Enabled,"", true);
		else
		{
			amazons3.SetCredentials(cloudCred.accessKey,cloudCred.secretKey, cloudCred.bucketName, cloudCred.endPoint, s3Enabled, cloudCred.region, cloudCred.useSSL);
			MySQLWrapper.PartnerProxyDetails proxyDetails = mySQL.GetPartnerProxyDetails();
			amazons3.SetProxyDetails(proxyDetails);
		}
		
		long fullBackupCountDb=0;
		long fullBackupCounts3=0;
	  for (Map.Entry<Integer, String> entry : repoIdNameMap.entrySet())
	  {
		  Integer repoId = entry.getKey();
		  String repoName = entry.getValue();
		  mySQL.SetRepoID(repoId);
		  // false opens the shared DB connection for the repository just selected.
		  mySQL.CreateShardDBConnection(false);
		  
		  // A repository whose path does not contain the cluster name has no backups under the
		  // cluster's prefix in S3, so it is skipped.
		  if(clusterName == null || repoName.indexOf(clusterName) < 0)
			  continue;
		  // Keeps the part from the cluster name onward. For example, "/data/c1/r" with cluster
		  // "c1" gives "c1/r", and then "c1/r/1/client/backup/".
		  String path = repoName.substring(repoName.indexOf(clusterName));
		  ArrayList<String> fullBkpIds;
		  TreeMap<String, String> bckupClientmap = mySQL.GetBackupAndClientNameUsingRepoID(repoId);
		  if(bckupClientmap.size()==0)
			  continue;
		  
		  String bckupName = bckupClientmap.firstKey();
		  String clientName = bckupClientmap.get(bckupName);
		  fullBkpIds = mySQL.GetFullBackupCountForRepoIds(repoId,clientName,bckupName);
		  fullBackupCountDb=fullBkpIds.size();
	  			path=path+"/1/"+clientName+"/"+bckupName+"/";
				  ObjectListing objects = amazons3.GetFullBackupCountS3(path);
				  // Each common prefix is counted as one full backup.
				  fullBackupCounts3 = objects.getCommonPrefixes().size();
				  // Checks the whole prefix list's string form, so any prefix containing "/conf"
				  // lowers the S3 count by one only; for example, 4 prefixes including conf give
				  // 3.
				  if(objects.getCommonPrefixes().toString().contains("/conf")){
					  fullBackupCounts3 = fullBackupCounts3-1;
				  }
				  if(fullBackupCountDb != fullBackupCounts3)
				  {
					  log4j.info("COUNT MISMATCHED :fullBackup count in database:"+fullBackupCountDb+":full backup count in s3 :"+fullBackupCounts3+":clientName:"+clientName+":backup name :"+bckupName);
					  log4j.info("DIRECTORY PATH IN DB ::");
					  for(int i=0;i<fullBkpIds.size();i++)
					  {
						  log4j.info(repoName+"/"+fullBkpIds.get(i));
					  }
					  log4j.info("Path in S3::");
					  for(int i=0;i<objects.getCommonPrefixes().size();i++){
						  String fullPath = objects.getCommonPrefixes().get(i);
						  // Conf prefixes are left out of the S3 listing so that it lines up with
						  // the database list.
						  if(!fullPath.contains("/conf"))
						  log4j.info(fullPath);
					  }
					  
				  }
				  else{
					  log4j.info("COUNT ARE EQUAL :fullBackup count in database:"+fullBackupCountDb+":full backup count in s3 :"+fullBackupCounts3+":clientName:"+clientName+":backup name :"+bckupName);
				  }
	  }
		mySQL.Finalize();	  
	}
	
	/**
	 * Reads only the database name and cluster name for CheckFullBackupCount. Here the cluster
	 * name is read whatever the Enabled attribute says, and parse errors are printed and leave the
	 * fields unset.
	 */
	public void ParseXmlForS3DbCheck()
	{
		try 
		{	
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if(dbEle != null)
			{
				this.mySQLDBName = dbEle.getAttribute("DatabaseName");
			}
			
			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
			if(dbEle != null)
			{
				this.clusterName = dbEle.getAttribute("ClusterName");
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false only when the deleted count is non-zero and equals the total: 10 of 10 gives
	 * false, while 3 of 10 and 0 of 10 give true. Counts come from Mongo only when dbType is
	 * MYSQL_AND_MONGO, and from MySQL otherwise.
	 */
	public boolean CheckForValidBlockExistence(String chunkName, Integer cFID)
	{
		long delBlockCount = 0;
		long totBlockCount = 0;
		if(dbType == StartVacuumProcess.MYSQL_AND_MONGO)
		{
			delBlockCount = mongoDB.GetDeletedBlockCount(chunkName, cFID);
			totBlockCount = mongoDB.GetTotalBlockCount(chunkName,cFID);
		}
		else
		{
			delBlockCount = mySQL.GetDeletedBlockCount(chunkName, cFID);
			totBlockCount = mySQL.GetTotalBlockCount(chunkName,cFID);
		}
		log4j.info("Deleted block count "+delBlockCount+" and total block count "+totBlockCount+"::cFID::"+cFID);
		if(delBlockCount!=0)
		{
			if(delBlockCount == totBlockCount)
			{
				log4j.info("Deleted block count "+delBlockCount+" and total block count "+totBlockCount+" are equal for cFID:"+cFID+": so, can delete the entire chunk file");
				return false;
			}
			else
			{
				log4j.info("cFID:"+cFID+":Deleted block count "+delBlockCount+" and total block count "+totBlockCount);
				return true;
			}
		}
		else
		{
			log4j.info("There are no deleted blocks present for cFID:"+cFID+": so proceeding for normal vacuum process");
			return true;
		}
	}
	
	/**
	 * Uses the first repository path that prefixes the chunk path and swaps that prefix for the
	 * cluster name or the StoreGrid ID. For example, path "/store", chunk "/store/a/b.sgcf" and
	 * cluster "c1" give "c1/a/b.sgcf". It returns "" when no path matches.
	 */
	public String GetS3ChunkFileName(String chunkName)
	{
		String s3LocalCache = "";
		String s3FileKey = "";
		
		int repoPathCount = repoPathList.size();
		System.out.println("VacuumThread.repoPathList.size() = " + repoPathCount);
		
		Iterator<String> iter = repoPathList.iterator();
		
	    while(iter.hasNext())
	    {
			s3LocalCache = iter.next();
			System.out.println("VacuumThread.repoPathList.get(iter)="+s3LocalCache);
			if(!chunkName.startsWith(s3LocalCache))
				continue;
			if(isClusterEnabled == 1)
				s3FileKey = clusterName;
			else
				s3FileKey = storeGridID;
				
			// The remainder keeps its leading separator because only the repository path's length
			// is cut off.
			s3FileKey = s3FileKey.concat(chunkName.substring(s3LocalCache.length(), chunkName.length()));	
			break;
	    }
	    
		return s3FileKey;
	}
	
	/**
	 * Cuts at the first ".sgcf" and appends ".blkinfo"; for example, "/x/42.sgcf" becomes
	 * "/x/42.blkinfo". A name without ".sgcf" gives "".
	 */
	public String GetBlockInfoFileNameFromChunkFileName(String chunkFileName)
	{
		String blockInfoFileName = "";
		int posOfSGCF = chunkFileName.indexOf(".sgcf");
		if(posOfSGCF != -1)
		{
			blockInfoFileName = chunkFileName.substring(0, posOfSGCF).concat(".blkinfo");
		}
		return blockInfoFileName;
	}
	
	/**
	 * Fetches the .blkinfo file first and then the chunk. A file that already exists at its local
	 * path is not downloaded, and the reference is repointed to the local path whenever the chunk
	 * is local or downloaded. The result is the outcome of the last download attempted, and false
	 * if none was attempted.
	 */
	public boolean DownloadDependantFilesForChunk(String[] chunkNameAsReference,AmazonS3Handler amazons3)
	{
		boolean downloadStatus = false;
		
		for(int iter = 0 ; iter<NO_OF_DEPENDENT_FILE_FOR_CHUNK ; iter++)
		{
			String chunkNameToDownload = "";
			if(iter == BLOCK_INFO_FILE)
			{
				chunkNameToDownload = GetBlockInfoFileNameFromChunkFileName(chunkNameAsReference[0]);
			}
			else if(iter == CHUNK_FILE)
			{
				chunkNameToDownload = chunkNameAsReference[0];
			}
			
			S3ChunkFileNameConstruction(chunkNameToDownload); // s3chunkName's value set here
			// check for the file existence in local
			
			File downloadfile = new File(s3DownloadPath);
			log4j.info("s3DownloadPath:"+s3DownloadPath+":is chunk file exists in local Upload cache"+downloadfile.exists());
			// Only a missing local file is fetched, and only after S3 confirms that the key
			// exists.
			if(!downloadfile.exists())
			{
				//check for file existence in S3
				if(amazons3.isFileAvailinS3(s3ChunkName))
				{
					log4j.info("s3ChunkName::"+s3ChunkName+"::is available in S3..So going to download the file");
					downloadStatus = amazons3.downloadFromS3(s3ChunkName, s3DownloadPath);
					log4j.info("S3 download status:"+downloadStatus);
					if(!downloadStatus)
					{
						log4j.error("Chunk file download failed from S3:"+s3ChunkName);
					}
					else
					{
						if(iter == CHUNK_FILE)
							chunkNameAsReference[0] = s3DownloadPath;
					}
				}
				else
				{
					log4j.error("Chunk file doesnot exist in S3:"+s3ChunkName);
				}
			}	
			else
			{
				if(iter == CHUNK_FILE)
					chunkNameAsReference[0] = s3DownloadPath;
			}
		}
		return downloadStatus;
	}
	
	/**
	 * When S3 backup is enabled, the key is the path after the upload cache plus one separator,
	 * and the file is downloaded into the download cache if one is set, otherwise in place. A path
	 * outside the upload cache, like any path of an object repository, is matched with the
	 * repository paths and the file stays at its own path.
	 */
	public void S3ChunkFileNameConstruction(String chunkFileName)
	{
		if(s3Enabled == 1)
		{
			log4j.info("Going to check if the chunkName starts with upload cache");
			if(chunkFileName.startsWith(uploadCache)) // check if chunkName file starts with cache
			{
				log4j.info("the chunkName starts with upload cache::true");
				// The +1 drops the separator after the cache; for example, cache "/cache" and
				// chunk "/cache/c1/x.sgcf" give "c1/x.sgcf".
				s3ChunkName = chunkFileName.substring(uploadCache.length()+1);
				//remove the initial "/" char in chunkFileName if any
				if(s3ChunkName.startsWith("/"))
					s3ChunkName = s3ChunkName.substring(1);
				if(downloadCache.length() > 0)
					s3DownloadPath = downloadCache+"/"+s3ChunkName;
				else
					s3DownloadPath = chunkFileName; // set same path for uploading and storing
			}
			else
			{
				s3ChunkName = GetS3ChunkFileName(chunkFileName);
				s3DownloadPath = chunkFileName;
			}
		}
		else
		{
			log4j.info("the chunkName not starts with upload cache.. So matching with repoPathList");
			//check with the storage path of each repo
			s3ChunkName = GetS3ChunkFileName(chunkFileName);
			log4j.info("the s3chunkName::"+s3ChunkName);
			s3DownloadPath = chunkFileName;
		}
	}
	
	/**
	 * Handles the .blkinfo file and then the chunk. With status -1 both keys are deleted from S3.
	 * Otherwise each file is uploaded and its local copy deleted only when the upload succeeds.
	 * The S3 key for the .blkinfo file is derived from s3ChunkName, which still holds the chunk
	 * key from the last name construction.
	 */
	public void UploadAndDeleteDependantFilesForChunk(String chunkName, AmazonS3Handler amazons3, int status)
	{
		for(int iterate = 0 ; iterate<NO_OF_DEPENDENT_FILE_FOR_CHUNK;iterate++)
		{
			String chunkNameToUpload = "";
			String s3ChunkNameToUpload = "";
			if(iterate == BLOCK_INFO_FILE)
			{
				chunkNameToUpload = GetBlockInfoFileNameFromChunkFileName(chunkName);
				s3ChunkNameToUpload = GetBlockInfoFileNameFromChunkFileName(s3ChunkName);
			}
			else if(iterate == CHUNK_FILE)
			{
				chunkNameToUpload = chunkName;
				s3ChunkNameToUpload = s3ChunkName;
			}
			File chunkFileToUpload = new File(chunkNameToUpload);
			// -1 is the status DoVacuum sets when every block of the chunk is deleted.
			if(status == -1)//delete the file in s3
			{
				boolean ret = amazons3.deleteFileinS3(s3ChunkNameToUpload);
				if(ret)
				{
					log4j.info("Chunk file :"+s3ChunkNameToUpload+" sucessfully deleted from s3");
					System.out.println("Chunk file :"+s3ChunkNameToUpload+" sucessfully deleted from s3");
				}
				else
				{
					log4j.info("Chunk file :"+s3ChunkNameToUpload+"Failed in deleted from s3");
					System.out.println("Chunk file :"+s3ChunkNameToUpload+"Failed in deleted from s3");
				}
			}
			else
			{//upload the chunk file to S3
				boolean ret = amazons3.uploadtoS3(chunkNameToUpload,s3ChunkNameToUpload);
				if(ret)
				{
					//delete the chunk file after uploading to S3
					boolean delstatus = chunkFileToUpload.delete();
					log4j.info("chunkName :"+chunkNameToUpload+" sucessfully uploaded to s3 :"+delstatus+":chunkFile.exists():"+chunkFileToUpload.exists());
					System.out.println("chunkName :"+chunkNameToUpload+" sucessfully uploaded to s3 :"+delstatus+":chunkFile.exists():"+chunkFileToUpload.exists());
				}
				else
				{
					log4j.info("chunkName :"+chunkNameToUpload+" Failed in uploading to s3");
					System.out.println("chunkName :"+chunkNameToUpload+" Failed in uploading to s3");
				}
			}
		}
	}
}
