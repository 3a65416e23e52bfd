/*
 * Compacts chunk files. Blocks that the offset index (MongoDB or the SQL wrappers) still lists are
 * copied into a temp file, and each old-to-new offset becomes a line in a flat file. Those lines
 * are then applied to the index and the temp file replaces the original. .sgcf chunks take the
 * unique/duplicate path and also rebuild a .blkinfo metadata copy, while .bdm and .fbm chunks take
 * ProcessBlocks. Each deserializer fills metaDataInfo and blockLength for the serializer called
 * right after it. GlobalInitialize must precede Initialize, DoVacuum resumes from the chunk's
 * stored status, and GlobalFinalize reports totals and closes connections.
 */
package com.talvovik.VacuumProcess;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.talvovik.BDRMongoDB.MongoDBWrapper;
import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * One instance is reused for every chunk of a session. Initialize resets the per-chunk fields,
 * while the public timing fields, byte counters, totalReducedSize and fullyDeletedChunkSize carry
 * over between chunks. GlobalInitialize zeroes the timing fields and fullyDeletedChunkSize;
 * nothing here resets totalReducedSize.
 */
public class VacuumChunk {
        /**
         * Id passed to Initialize as chunkFID. It keys every offset query, flat-file record and
         * status update for the chunk.
         */
        int cFID;
        /**
         * Pass flag sent with seek-position queries and written into type-1 flat-file records. It
         * is 0 while live blocks are copied and 1 during the deleted-block pass of
         * ProcessUniqueBlocks.
         */
        int isDel;
        int startOffset;
        int endOffset;	
        /**
         * Besides filtering the query, this pass flag (not the block's own isDup field) tells
         * DeserializeAndUpdateMetaData whether validity, checksum, disk name and payload follow.
         */
        int isDup;    // isDup=1 (Duplicate_Block), isDup=0 (Unique_Block);
        /**
         * Current window of the source file. The read buffer starts at file offset sOff, so a
         * stored offset maps to buffer index seekPos - sOff, and queries ask only for offsets
         * between sOff and eOff.
         */
        int sOff,eOff;	 
        /**
         * Bytes the current block occupies in the source. The deserializers set it, and the
         * serializers use it both to check buffer room and to advance currentOffset.
         */
        int blockLength;	
        int blockMetaDataLength;
        /**
         * Offset in the temp chunk where the next block will start. FetchChunkHeader sets it to
         * 100 after copying the header, and each serializer adds blockLength.
         */
        int currentOffset;
        /**
         * Running size of the .blkinfo copy, 4 + metaDataLen per block, printed when the buffers
         * are flushed.
         */
        int currentBlockInfoOffset;
        int writePos;
        int blkOff;	//BlockOffset in chunk   
        int status; // chunk vacuum status
        int chunkRepoID; // chunk file's repository ID
        int sessionID; // vacuum session ID (Current vacuum process running)
        /**
         * Lengths of the chunk file when Initialize runs and after DoVacuum; a missing file reads
         * as 0.
         */
        int sizeBefore;
        int sizeAfter;
        int fullyDeletedChunkSize;
        /**
         * Compared with StartVacuumProcess.MYSQL_AND_MONGO to choose between the MongoDB and
         * SQL-wrapper calls at each branch that tests it.
         */
        int dbType;
        /**
         * A value of 1 makes Initialize reopen both SQL wrappers with
         * CreateShardDBConnection(false) after opening the shared connection.
         */
        int DBShardingOnChunkFileAndData;
    		int uniqueBlockCount;
    		int processedUniqueBlockCount;
    		
        /**
         * Epoch-second start and end passed to VacuumReport. The delVac pair spans the fully
         * deleted chunks that GlobalFinalize reports together.
         */
        long vacStartUT;
        long vacEndUT;
        long delVacStartUT;
        long delVacEndUT;
        /**
         * Expected length of the temp chunk. DoVacuum starts it at the 100-byte header, and the
         * .sgcf serializer and the .bdm/.fbm deserializers add each copied block.
         * STATUS_VAC_FLATFILE_DONE compares it with the temp file's real length.
         */
        long chunkFileValidblocksSize;
        
        public long queryTime;
    		public long delTime;
    		public long writeTime; 
    		public long updateTime;
    		public long readTime = 0;
    		public long uniqueBlocksTime = 0;
    		public long mySQLUpdateTime = 0;
    		public long writeAndFinalizeTime = 0;
    		public long serializationTime = 0;
    		public long mySQLQueryTime = 0;
    		public long vacumreadytime = 0;
    		public long flatupdatetime = 0;
    		public long mongodeltime = 0;
    		/**
    		 * Sum of sizeBefore - sizeAfter over .sgcf chunks; GlobalFinalize sends it as the
    		 * reclaimed space when positive.
    		 */
    		public long  totalReducedSize = 0;
    		public long  originalSize = 0;
    		public long  totalReadBytes = 0;
    		public long totalReadCount = 0;
    		public long totalWrittenBytes = 0;
    		public long totalBlkInfoWrittenBytes = 0;
    		public long totalWriteCount = 0;
    		public boolean  canUpdateDiskSpace = false;
    	  /**
    	   * Set per unique block when its metadata has bytes left for a disk name entry, so
    	   * SerializeAndCreateNewBlock writes that entry back.
    	   */
    	  public boolean isSharedDiskDetailAvailable = false;
      	
        Timestamp vacStart;
        Timestamp vacEnd;
        Timestamp delVacStart;
        Timestamp delVacEnd;
        
        /**
         * Becomes true once any block's new offset differs from the one it was read with. When it
         * stays false and the temp length matches the source, the chunk is marked complete without
         * the flat-file steps.
         */
        boolean changeFlag;
        boolean isDedupe; //Dedupe ON(true) or OFF(false);
        boolean m_isObjectRepo;//Object storage repository(true) or not(false);
	
        /**
         * readBuffer holds the current source window. writeBuffer collects the new chunk and
         * blockInfoWriteBuffer the .blkinfo copy until WriteTheBufferToFile flushes both.
         * blockData holds the current block's payload.
         */
        ByteBuffer readBuffer;
        ByteBuffer writeBuffer;
        ByteBuffer blockInfoWriteBuffer;
        ByteBuffer blockData;
        ByteBuffer wrapBuf;
        
        String dbName;
        String collectionName;
        String chunkName;
        String blockInfoName;
        String tempChunkName;
        String tempBlockInfoName;
        String copyChunkName;
        String flatFileName;               
        String chunkType;   
        String mainDBName;                  
        String seekPosCol;                   
        String blockInfoCol;                   
        String blockCksmCol;                   
        String fullBackupCol;
        String BackupDirCol;
        
        /**
         * intByte, shortByte and doubleByte are scratch arrays reused for every fixed-size field
         * read, so each read overwrites the previous value.
         */
        byte[] writeData;
        byte[] intByte;
        byte[] shortByte;
        byte[] doubleByte;
        byte[] fileGUID;
        byte[] resBytes;
        byte[] cksm;
        byte[] blkData;
        
       /**
        * mySQL serves queries, status updates and reports. mySQLTransObj is a second wrapper with
        * the same settings, used for the grouped offset updates and deletes between
        * BeginTransaction and EndTransaction.
        */
       MongoDBWrapper mongoDB;
       MySQLWrapper mySQL;
       MySQLWrapper mySQLTransObj;
        DBCursor seekPosSet;
        
        /**
         * Database names searched for offsets. Initialize clears the list and adds the single name
         * passed as mongoIDs, so the loops over it run once unless GetMongoDBNamesForChunk adds
         * more.
         */
        ArrayList<String> mongoDBNameSet;
				/**
				 * Records produced while blocks are copied; WriteUpdatesToFlatFile writes them as
				 * lines after the last window.
				 */
				ArrayList<String> flatFileUpdateStrings;
				ArrayList<String> dedupeDBList;
        ArrayList<String> blockInfoList;
        
        RandomAccessFile chunkFileWriteHandle;
        RandomAccessFile chunkFileReadHandle;
        RandomAccessFile blockInfoWriteHandle;
        
        FileChannel inChannel;
        FileChannel outChannel;
        FileChannel blockInfoOutChannel;
        BufferedWriter flatFileWriter;
        BufferedReader flatFileReader;
        ResultSet resultSet;
        
        /**
         * Holds the fields of the one block being processed. Each deserializer overwrites it and
         * the matching serializer reads it straight after.
         */
        MetaDataInfo metaDataInfo;
                
        /**
         * Decoded fields for all three chunk layouts; only the subset read by the current
         * deserializer is meaningful for a given block. The ByteBuffer fields are replaced with
         * fresh wraps for each block.
         */
        class MetaDataInfo{
        	public int isDup;
        	public int fullBackupID;
        	public int incrBackupID;
        	public int clientGroupID;
        	public int backupGroupID;
        	public int versionID;
        	public int fileGUIDLen;
        	public int backupPluginType;
        	public int filAckStatus;
        	public int StartBlockIndex;
        	public int indexID;
        	public int chunkFID;
        	public int sChunkFID;
        	public int cksmLen;
        	public int cryptoType;
        	public int actBlockLen;
        	public int blockID;
        	public int metaDataLen;
        	public int blockLen;
        	public int dirNameLen;
        	public int dirID;
        	public int delVer;
        	public int statLen;
        	public int delFlag;
        	public int clientDeviceID;
        	public int bkupStat;
        	public int totFilesGathered;
        	public int totFilesProtected;
        	public int blockCheckSumLen;
        	public int insrtType;
        	public int diskNameLen;
        	
        	
        	public double seekPos;
        	public double newSeekPos;
        	public double srcSeekPos;
        	public double strtTime;
        	public double endTime;
        	
        	public short isValid;
        	public short newValid;
        	
        	
        	ByteBuffer cksm = null;
        	ByteBuffer fileGUID = null;
        	ByteBuffer reservedBytes = null;
        	ByteBuffer dirName;
        	ByteBuffer isDelDir;
          String fGUID = null;
        	String chkSm = null;
        	String dskName;
        	
        	ByteBuffer blockCheckSum = null;
        	ByteBuffer statistics;
        	ByteBuffer diskName;
        	
        	public MetaDataInfo(){
        		blockCheckSumLen = 0;
            blockCheckSum= null;
        	} 
        	
        	
        }
        
         /**
          * Cap for each of the three direct buffers: 524,288,000 bytes. Chunks no larger than this
          * get buffers of sizeBefore + 1 instead.
          */
         final int MAX_BUFFER_SIZE = 500*1024*1024;
         final int MAX_BLOCK_SIZE = (256*1024) + 200;
	
	/**
	 * With these values a window advances 524,025,656 bytes while the read buffer holds
	 * 524,288,000. A block that starts just before eOff and is at most 262,344 bytes long is
	 * therefore still wholly in the buffer.
	 */
	final int BUFFER_SIZE_MASK = MAX_BUFFER_SIZE - MAX_BLOCK_SIZE; //Leaves room for one block at the end of the buffer
	
	final int SIZE_OF_INT = 4;
	final int SIZE_OF_SHORT = 2;
	final int SIZE_OF_DOUBLE = 8;
	/**
	 * filAckStatus values 2, 3, 4 and 27 mark blocks with no checksum, crypto or blockID section.
	 * Those four, plus -3 and -4, also get their payload copied into the .blkinfo file.
	 */
	final int FILE_START_BLOCK = 2;
        final int INCOMPLETE_FILE_START_BLOCK = 3;
        final int EOF_ACK = 4;
        final int WHERE_IT_LEFT_OFF_FILE_START_BLOCK = 27;
        final int VM_MACHINE_DATA_START = -3;
        final int VM_MACHINE_DATA_END = -4;
	/**
	 * Bytes at startOffset are copied unchanged to the front of the temp chunk, so block offsets
	 * in the new file begin at 100.
	 */
	final int CHUNK_HEADER_SIZE = 100;
	
	/**
	 * Chunk status values stored through UpdateStatus. DoVacuum starts at the stored value and
	 * falls through to later steps, so a stopped run resumes at the step it last recorded; -1
	 * means delete the whole chunk.
	 */
	final int STATUS_VACUUM_READY = 0;
	final int STATUS_VAC_FLATFILE_DONE = 3;
	final int STATUS_FLATFILE_UPDATE_DONE = 4;
	final int STATUS_MONGODELETE_DONE = 5;
	final int STATUS_VACUUM_COMPLETE = 6;
	
	/**
	 * Upper bound of 10,485,760 bytes for the GUID, checksum, directory name, statistics and
	 * payload lengths read from a record. Larger or negative values throw
	 * IllegalArgumentException.
	 */
	final int SIZE_10MB=1024*1024*10;
	
	Logger log4j;

	VacuumChunk(){
		DBShardingOnChunkFileAndData = 0;
	}
	
	
	/**
	 * Per-session setup: zeroes offsets, counters and timers, creates the MongoDB wrapper and two
	 * SQL wrappers for repository repoID, and loads the dedupe and block-info database lists. It
	 * must run before Initialize, which calls methods on these wrappers. The logger is stored
	 * before the wrappers are built so it can be handed to them.
	 */
	public void GlobalInitialize(String MYSQLDBName, int minDelPer, int repoID, boolean dedupeStatus, int sesID, int tempDBType, Logger log4j)
	{
		this.chunkFileReadHandle = null;
                this.flatFileWriter = null;
                blkOff = 0;
    		currentOffset = 0;
    		currentBlockInfoOffset = 0;
    		writePos = 0;
    		chunkRepoID = repoID;
    		isDedupe = dedupeStatus;
    		sessionID = sesID;
    		dbType = tempDBType;
    		fullyDeletedChunkSize = 0;
    		
    		queryTime = 0;
    		delTime = 0;
    		writeTime = 0; 
                updateTime = 0;
                readTime = 0;
                uniqueBlocksTime = 0;
                mySQLUpdateTime = 0;
                writeAndFinalizeTime = 0;
                serializationTime = 0;
                mySQLQueryTime = 0;
                vacumreadytime = 0;
                flatupdatetime = 0;
                mongodeltime = 0;
    		    		
    		// Scratch arrays of 4, 2 and 8 bytes, matching the int, short and double fields read
    		// from records.
    		intByte = new byte[SIZE_OF_INT];
    		shortByte = new byte[SIZE_OF_SHORT];
    		doubleByte = new byte[SIZE_OF_DOUBLE];
    		resBytes = new byte[8];

    		this.log4j = log4j;
    		
    		mongoDB = new MongoDBWrapper();
    		mongoDB.Initialize();
    		
    		mySQL = new MySQLWrapper();
    		mySQL.SetRepoID(chunkRepoID);
    		mySQL.SetLoggerObject(log4j);
    		mySQL.Initialize(MYSQLDBName,minDelPer); 
    		
    		mySQLTransObj = new MySQLWrapper();
    		mySQLTransObj.SetRepoID(chunkRepoID);
    		mySQLTransObj.SetLoggerObject(log4j);
    		mySQLTransObj.Initialize(MYSQLDBName,minDelPer); 
    				
    		
    		metaDataInfo = new MetaDataInfo();
    		mongoDBNameSet = new ArrayList<>();
    		flatFileUpdateStrings = new ArrayList<>();
    		dedupeDBList = new ArrayList<>();
    		blockInfoList = new ArrayList<>();
        
    		// Collection names used with SetDBandCollectionName: .sgcf uses block_seek_pos, .bdm
    		// the backup-directories collection and .fbm the full-backup collection.
    		mainDBName=mongoDB.GetMongoDBName();
    		seekPosCol = "block_seek_pos";
    		blockInfoCol = "block_info";
    		blockCksmCol = "block_check_sum";
    		fullBackupCol = "full_backup_chunk_details";
    		BackupDirCol = "backup_directories_chunk_details";
    		
    		// Fills dedupeDBList and blockInfoList in place.
    		mySQL.GetDedupeDBSAndBlockInfoDBs(repoID,mainDBName,dedupeDBList,blockInfoList);
	}
	
	/**
	 * Per-chunk setup. It records the byte range, status and id, derives the temp, blkinfo and
	 * flat-file names from cFName, and sizes the buffers from the file length. It also switches
	 * the SQL wrappers to the disk's sublevel and clears state left by the previous chunk. Must
	 * follow GlobalInitialize.
	 */
	public void Initialize(int sOffset, int eOffset,int chunkFID, String cFName, int stat, String mongoIDs, String diskName,int l_DBShardingOnChunkFileAndData)
	{
		DBShardingOnChunkFileAndData = l_DBShardingOnChunkFileAndData;
		startOffset = sOffset;
		chunkName = cFName;
		// Example: /d/c7.sgcf gives /d/c7.blkinfo here, and further down /d/c7_temp.sgcf,
		// /d/c7_temp.blkinfo and /d/c7_flatfile.txt. Other types get empty blkinfo names.
		if(cFName.contains(".sgcf")){
			blockInfoName = cFName.substring(0,cFName.indexOf(".sgcf")).concat(".blkinfo");
		}else{
			blockInfoName = "";
			tempBlockInfoName = "";
		}
		status = stat;
		endOffset = eOffset;
		cFID = chunkFID;
		writePos =0;
		changeFlag = false;
		
		processedUniqueBlockCount  = 0;
		uniqueBlockCount = 0;
		
		// sizeBefore must be set before AllocateBufferMemory, which sizes the buffers from it; a
		// missing file gives 0 and one-byte buffers.
		File chunk = new File(chunkName);
		sizeBefore = (int)chunk.length();
		
		AllocateBufferMemory();
		// Both wrappers get the disk's sublevel name before connecting. The shared connection
		// opens first and, with sharding on, a dedicated one after it.
		mySQL.SetSubLevelName(diskName);
		mySQL.CreateShardDBConnection(true);
		
		mySQLTransObj.SetSubLevelName(diskName);
		mySQLTransObj.CreateShardDBConnection(true);
		if(DBShardingOnChunkFileAndData ==1)
		{
			boolean SharedDBCon = false;
			mySQL.CreateShardDBConnection(SharedDBCon);
			mySQLTransObj.CreateShardDBConnection(SharedDBCon);
			log4j.info("Switching DB connection for this sublevel name :: "+diskName);
		}
		
		// Clears every per-chunk buffer and list so nothing from the previous chunk leaks in;
		// writeBuffer is refilled with the header later.
		mongoDB.Reset();
		mongoDBNameSet.clear();
		readBuffer.clear();
		writeBuffer.clear();
		blockInfoWriteBuffer.clear();
		flatFileUpdateStrings.clear();
		mongoDBNameSet.add(mongoIDs);
		
		// Leaves dbName as the last name in the set, which after the add above is mongoIDs.
		for( String dbn : mongoDBNameSet){
			dbName = dbn;
		}

		if(chunkName.contains(".sgcf"))
		{
			String tempString = chunkName.substring(0,chunkName.indexOf(".sgcf"));
			tempChunkName = tempString + "_temp" + ".sgcf";
			tempBlockInfoName = tempString + "_temp" + ".blkinfo";
			flatFileName = tempString + "_" + "flatfile" + ".txt";
			chunkType = ".sgcf";
			
			// Only the MongoDB path selects and indexes the collection here.
			if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
				mongoDB.SetDBandCollectionName(dbName,seekPosCol);
				mongoDB.AddIndexesToMongoDB();
			}
			
		}
		else if(chunkName.contains(".bdm"))
		{
			String tempString = chunkName.substring(0,chunkName.indexOf(".bdm"));
			tempChunkName = tempString + "_temp" + ".bdm";
			flatFileName = tempString + "_" + "flatfile" + ".txt";
			chunkType = ".bdm";
			if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
				mongoDB.SetDBandCollectionName(dbName,BackupDirCol);
				mongoDB.AddIndexesToMongoDB();
			}
		}
		else if(chunkName.contains(".fbm"))
		{
			String tempString = chunkName.substring(0,chunkName.indexOf(".fbm"));
			tempChunkName = tempString + "_temp" + ".fbm";
			flatFileName = tempString + "_" + "flatfile" + ".txt";
			chunkType = ".fbm";
			if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){	
				mongoDB.SetDBandCollectionName(dbName,fullBackupCol);
				mongoDB.AddIndexesToMongoDB();
			}
		}
         }
	
         /**
          * Checked by the two delete paths, which also remove the file's cloud file master entry
          * through mySQL when this is set.
          */
         public void SetIsObjectRepo(boolean isObjectStorageRepo) {
            m_isObjectRepo = isObjectStorageRepo;
         }
	
         /**
          * A chunk of at most 524,288,000 bytes gets buffers of sizeBefore + 1 bytes, for example
          * 1,001 for a 1,000-byte file, so one read takes the whole file. Larger chunks are
          * processed in windows. Each call allocates three new direct buffers.
          */
         public void AllocateBufferMemory()
	{
		if(sizeBefore > MAX_BUFFER_SIZE)
		{
			readBuffer = ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);
			writeBuffer = ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);
			blockInfoWriteBuffer = ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);
		}else{
			readBuffer = ByteBuffer.allocateDirect(sizeBefore+1);
			writeBuffer = ByteBuffer.allocateDirect(sizeBefore+1);
			blockInfoWriteBuffer = ByteBuffer.allocateDirect(sizeBefore+1);
			
		}
	}
	
	/**
	 * Creates an empty flat file for this chunk's offset records, deleting and logging any earlier
	 * one. On IOException it only logs, leaving flatFileWriter null.
	 */
	public void OpenFlatFileForWrite()
        {
        	try {
            		File fFile = new File(flatFileName);
	        	if(fFile.exists())
	        	{
	            	int flatFileSize = (int)fFile.length();
	            	boolean status = fFile.delete();
                    log4j.info("Flatfile going to delete:" + flatFileName + ":delete status:" + status + ":size:"+ flatFileSize);
	        	}
            		FileWriter flatFile = new FileWriter(fFile);
            		flatFileWriter = new BufferedWriter(flatFile);
        	}catch(IOException e)
        	{
          		e.printStackTrace();
            		log4j.error("Exception while opening the flat file for read :" + flatFileName);
        	}
		
	}
	/**
	 * Opens the source chunk read-only. Failure is rethrown as RuntimeException, so DoVacuum stops
	 * before any status change.
	 */
	public void OpenChunkFileForRead(File chunkFile)
	{
		try {
			chunkFileReadHandle = new RandomAccessFile(chunkFile, "r");
			inChannel = chunkFileReadHandle.getChannel();
		} catch (IOException e) {
			e.printStackTrace();
		 	log4j.error("Exception while opening the chunk file for read :"+chunkFile.getName());
			throw new RuntimeException("Exception while opening the chunk file for read :"+chunkFile.getName());
		}
	}
		
	/**
	 * Creates the temp chunk, and for .sgcf the temp .blkinfo, deleting leftovers first.
	 * RandomAccessFile in rw mode does not truncate, so stale bytes past the new data would
	 * otherwise remain. IOException is only logged.
	 */
	public void OpenChunkFileToWrite()
        {
            try {
                File tempChunkFile = new File(tempChunkName);
                if(tempChunkFile.exists())
                {
                    int tempChunkSize = (int)tempChunkFile.length();
                    boolean status = tempChunkFile.delete();
                    log4j.info("Temp chunk file going to delete:" + tempChunkName + ":delete status:" + status + ":size:"+ tempChunkSize);
                }
                chunkFileWriteHandle = new RandomAccessFile(tempChunkFile, "rw");
                outChannel = chunkFileWriteHandle.getChannel();
			
                if(chunkType.equals(".sgcf")){

                    File tempBlockInfoFile = new File(tempBlockInfoName);				
                    if(tempBlockInfoFile.exists())
                    {
                        int tempBlockInfoSize = (int)tempBlockInfoFile.length();
                        boolean status = tempBlockInfoFile.delete();
                        log4j.info("Temp chunk file going to delete:" + tempBlockInfoName + ":delete status:" + status + ":size:"+ tempBlockInfoSize);
                    }
                    blockInfoWriteHandle = new RandomAccessFile(tempBlockInfoFile, "rw");
                    blockInfoOutChannel = blockInfoWriteHandle.getChannel();
                }	
            } catch (IOException e) {
                e.printStackTrace();
                log4j.error("Exception while opening the chunk file for write :"+tempChunkName);
            }
		
	}
	
	/**
	 * Closes each open handle and nulls it, so a second call, as made by DoVacuum and
	 * GlobalFinalize, skips the handles already closed. The write channels close with their
	 * RandomAccessFile.
	 */
	public void Finalize()
	{
		try 
		{
            System.out.println("Before closing all the handles");
			if(chunkFileReadHandle != null)
			{
				chunkFileReadHandle.close();
				chunkFileReadHandle = null;
			}
			if(chunkFileWriteHandle != null)
			{
				chunkFileWriteHandle.close();
				chunkFileWriteHandle = null;
			}
			if(blockInfoWriteHandle != null)
			{
				blockInfoWriteHandle.close();
				blockInfoWriteHandle = null;
			}
			if(inChannel != null)
			{
				inChannel.close();
				inChannel = null;
			}
			if(flatFileWriter != null)
			{
				flatFileWriter.close();
				flatFileWriter = null;
			}
			System.out.println("Closed all the handles");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
        
        /**
         * Copies this window's live unique blocks. For each offset from the index it deserializes
         * the block from readBuffer, marks it valid, appends it to the write buffers at
         * currentOffset and queues a type-1 record. A block that fails to deserialize is logged
         * and skipped, leaving processedUniqueBlockCount below uniqueBlockCount, which later stops
         * the swap.
         */
        public void ProcessUniqueBlocks()
        {
                ArrayList<Double> SeekPosList = new ArrayList<>();
		
                isDup = 0;
		isDel = 0;
		boolean status;
		
		for(String dbName : mongoDBNameSet)
		{			
			long st = System.currentTimeMillis();
			if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
				mongoDB.SetDBandCollectionName(dbName,seekPosCol);
				SeekPosList = mongoDB.getSeekPosSet(cFID,sOff,eOff,isDel,isDup);
			}else{
				SeekPosList = mySQL.GetSeekPosSet(cFID,sOff,eOff,isDel,isDup);
			}
			
			Iterator<Double> itr = SeekPosList.iterator();
			long et = System.currentTimeMillis();
			queryTime += (et - st);
			
			// Overwritten for each database name and each window, so the later count check
			// compares only the last query's totals.
			uniqueBlockCount = SeekPosList.size();
			
			processedUniqueBlockCount = 0;
			while(itr.hasNext())
			{
				metaDataInfo.cksm = null;
				double seekPos = itr.next();
				blockLength=0;
				blockMetaDataLength=0;
                                this.isSharedDiskDetailAvailable = false;
				long t1 = System.currentTimeMillis();
				// Timed into serializationTime. Returns false when the block's metadata or payload
				// would run past readBuffer.
				status = DeserializeAndUpdateMetaData(seekPos);
				long t2 = System.currentTimeMillis();
				serializationTime += (t2-t1);
				if(status)
				{	
                                        // Every copied live block is written back with validity 1,
                                        // whatever isValid held.
                                        metaDataInfo.newValid = 1;
					t1 = System.currentTimeMillis();
					status = SerializeAndCreateNewBlock();
					t2 = System.currentTimeMillis();
					serializationTime += (t2-t1);
					UpdateBlockSeekPosToFlatFile();
					processedUniqueBlockCount++;
				}else
				{
				    log4j.error("Error while deserializing data from cFID:" +cFID + " :in offset :"+seekPos);
				}
			}
		}
	
		// Second pass, only with dedupe on: deleted unique blocks are deserialized but never
		// serialized, so they are dropped from the new chunk. They are read from the same store as
		// the first pass.
		isDel=1;
		SeekPosList.clear();
		if(isDedupe==true)
		{
			for(String dbName : mongoDBNameSet)
			{
				if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
					mongoDB.SetDBandCollectionName(dbName,seekPosCol);
					SeekPosList = mongoDB.getSeekPosSet(cFID,sOff,eOff,isDel,isDup);
				}else{
					SeekPosList = mySQL.GetSeekPosSet(cFID,sOff,eOff,isDel,isDup);
				}
				Iterator<Double> itr = SeekPosList.iterator();	
				double seekPos=0;
				while(itr.hasNext())
				{
					metaDataInfo.cksm = null;
					seekPos = itr.next();
					blockLength = 0;
					status = DeserializeAndUpdateMetaData(seekPos);
				}
			}
		}
	}
	
	/**
	 * Copies this window's duplicate entries, queried from MongoDB whatever dbType is. With the
	 * pass flag isDup set to 1 only metadata is read, so blockLength is 4 + metaDataLen. The
	 * serializer then writes the record without a payload when the block's own isDup is nonzero.
	 */
	public void ProcessDuplicateBlocks()
	{
		
	      	ArrayList<Double> SeekPosList = new ArrayList<>();
		
		isDup=1;
		isDel=0;
		boolean status;
		for(String dbName : mongoDBNameSet)
		{
			mongoDB.SetDBandCollectionName(dbName,seekPosCol);
			isDup = 1;
			
			SeekPosList = mongoDB.getSeekPosSet(cFID,sOff,eOff,isDel,isDup);			
			Iterator<Double> itr = SeekPosList.iterator();			
			
			double seekPos=0;
			
			while(itr.hasNext())
			{
				metaDataInfo.cksm = null;
				seekPos = itr.next();
				blockLength = 0;
				
				status = DeserializeAndUpdateMetaData(seekPos);
				
				if(status)
				{	
					status = SerializeAndCreateNewBlock();
					UpdateBlockSeekPosToFlatFile();
				}
			}
		}
	}
	 /**
	  * Decodes the .sgcf block at file offset seekPos from readBuffer into metaDataInfo and
	  * blockData, and sets blockLength to its source size. Fields are little-endian, read in
	  * record order with absolute positioning. Returns false when the metadata or payload would
	  * pass the buffer end, and throws IllegalArgumentException on out-of-range lengths.
	  */
	 public boolean DeserializeAndUpdateMetaData(double seekPos)
        {
		int metaDataPosition = 0;
		// Index in readBuffer. Example: seekPos 600,000,000 in a window with sOff 524,025,656
		// gives 75,974,344.
		blkOff = (int)seekPos - sOff;
                metaDataInfo.chkSm = "";
		
		// Flips only when the last read filled the buffer. Every get below is preceded by an
		// absolute position(), so reads do not depend on earlier positions.
		if(readBuffer.position() == readBuffer.limit())
			readBuffer.flip();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.metaDataLen = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
					
		// The source size starts as the 4-byte length prefix plus metaDataLen; the payload length
		// field and payload are added further down.
		blockLength += SIZE_OF_INT;
		blockLength += metaDataInfo.metaDataLen;
		blockMetaDataLength += SIZE_OF_INT;
		blockMetaDataLength += metaDataInfo.metaDataLen;
	
		// Rejects a record whose metadata would run past readBuffer's limit, such as one
		// straddling the end of the data read; the caller logs it.
		if((blkOff+metaDataInfo.metaDataLen) > readBuffer.limit())
                {
			return false;
		}
				
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.isDup = wrapBuf.getInt();			
		blkOff += SIZE_OF_INT;
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.fullBackupID= wrapBuf.getInt();
		blkOff += SIZE_OF_INT;		
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
				
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.incrBackupID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;			
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
			
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.clientGroupID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;	
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.backupGroupID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;		
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.versionID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;			
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
					
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.fileGUIDLen = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;			
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();		
		
		
		if(metaDataInfo.fileGUID != null)
		{
			metaDataInfo.fileGUID.clear();			
		}
		// Guards the allocation below against corrupt lengths. A length outside 0..10,485,760
		// aborts the whole vacuum with IllegalArgumentException.
		if((metaDataInfo.fileGUIDLen < 0) || (metaDataInfo.fileGUIDLen > SIZE_10MB))
		{
			System.out.println("Deserialize failing  fileGUIDLen = "+metaDataInfo.fileGUIDLen+":"+seekPos+":");
			throw new IllegalArgumentException("fileGUIDLen must be greater than zero or less than 10 MB, fileGUIDLen is:: "+metaDataInfo.fileGUIDLen+":"+seekPos+":");
		}
		
		metaDataInfo.fileGUID = ByteBuffer.allocate(metaDataInfo.fileGUIDLen);
		byte[] fileGUID = new byte[metaDataInfo.fileGUIDLen];
					
		readBuffer.position(blkOff);
		readBuffer.get(fileGUID);
		// fGUID is built one char per byte.
		metaDataInfo.fGUID = "";
		for(int i=0;i<metaDataInfo.fileGUIDLen;i++)
		{
			metaDataInfo.fGUID= metaDataInfo.fGUID + ((char)fileGUID[i]);
		}			
		// The get below moves the wrap's position to its end; SerializeAndCreateNewBlock flips it
		// back before each put.
		metaDataInfo.fileGUID = ByteBuffer.wrap(fileGUID);
		metaDataInfo.fileGUID.get(fileGUID);
		blkOff += metaDataInfo.fileGUIDLen;	
                metaDataPosition += metaDataInfo.fileGUIDLen;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.backupPluginType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();	
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.filAckStatus = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();	
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.StartBlockIndex= wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();

		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.indexID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;	
                metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();			
		
		if(metaDataInfo.reservedBytes != null)
		{
			metaDataInfo.reservedBytes.clear();			
		}
		// Eight reserved bytes are carried through unchanged.
		metaDataInfo.reservedBytes = ByteBuffer.allocate(8);
		byte[] resBytes = new byte[8];
					
		readBuffer.position(blkOff);
		readBuffer.get(resBytes);
		metaDataInfo.reservedBytes = ByteBuffer.wrap(resBytes);
		blkOff += 8;	
                metaDataPosition += 8;

            // The block's own isDup field picks the layout. A unique block stores its chunk id and
            // its own offset, kept in both seekPos and srcSeekPos. A duplicate stores the source
            // chunk id and the source block's offset, kept only in srcSeekPos.
            if(metaDataInfo.isDup == 0) 
            {
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                metaDataInfo.chunkFID = wrapBuf.getInt();
                blkOff += SIZE_OF_INT;			
                metaDataPosition += SIZE_OF_INT;
                wrapBuf.clear();
                readBuffer.position(blkOff);
                readBuffer.get(doubleByte);
                wrapBuf = ByteBuffer.wrap(doubleByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                metaDataInfo.seekPos = wrapBuf.getDouble();
                metaDataInfo.srcSeekPos = metaDataInfo.seekPos;
                blkOff += SIZE_OF_DOUBLE;
                metaDataPosition += SIZE_OF_DOUBLE;
                wrapBuf.clear();
            }
            else 
            {
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                metaDataInfo.sChunkFID = wrapBuf.getInt();
                blkOff += SIZE_OF_INT;			
                metaDataPosition += SIZE_OF_INT;
                wrapBuf.clear();
                readBuffer.position(blkOff);
                readBuffer.get(doubleByte);
                wrapBuf = ByteBuffer.wrap(doubleByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                metaDataInfo.srcSeekPos = wrapBuf.getDouble();
                blkOff += SIZE_OF_DOUBLE;
                metaDataPosition += SIZE_OF_DOUBLE;
                wrapBuf.clear();	
            }
                        
            // Marker blocks (filAckStatus 2, 3, 4 or 27) have no checksum, crypto or blockID
            // fields.
            if((metaDataInfo.filAckStatus!=FILE_START_BLOCK) && (metaDataInfo.filAckStatus!= INCOMPLETE_FILE_START_BLOCK ) && (metaDataInfo.filAckStatus!=EOF_ACK) && (metaDataInfo.filAckStatus!=WHERE_IT_LEFT_OFF_FILE_START_BLOCK))
            {    	
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
                metaDataInfo.cksmLen = wrapBuf.getInt();
                blkOff += SIZE_OF_INT;			
                metaDataPosition += SIZE_OF_INT;
                wrapBuf.clear();		
				
		if(metaDataInfo.cksm != null)
		{
                    metaDataInfo.cksm.clear();			
		}	
                if((metaDataInfo.cksmLen < 0) || (metaDataInfo.cksmLen > SIZE_10MB))
                {
                    System.out.println("Deserialize failing  cksmLen = "+metaDataInfo.cksmLen+":"+seekPos+":");
                    throw new IllegalArgumentException("cksmLen must be greater than zero or less than 10 MB, cksmLen is:: "+metaDataInfo.cksmLen+":"+seekPos+":");
                }					
                metaDataInfo.cksm = ByteBuffer.allocate(metaDataInfo.cksmLen);
                byte[] cksm = new byte[metaDataInfo.cksmLen];
					
                readBuffer.position(blkOff);
                readBuffer.get(cksm);
				
                // chkSm is the checksum text, one char per byte, built on the empty string set on
                // entry.
                for(int i=0;i<metaDataInfo.cksmLen;i++)
                {
                    metaDataInfo.chkSm = metaDataInfo.chkSm + (char)cksm[i];
                }			
                metaDataInfo.cksm = ByteBuffer.wrap(cksm);
                blkOff += metaDataInfo.cksmLen;	
                metaDataPosition += metaDataInfo.cksmLen;
				
                // Only unique records carry cryptoType and actBlockLen.
                if(metaDataInfo.isDup == 0) 
                {
                    readBuffer.position(blkOff);
                    readBuffer.get(intByte);
                    wrapBuf = ByteBuffer.wrap(intByte);
                    wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
                    metaDataInfo.cryptoType = wrapBuf.getInt();
                    blkOff += SIZE_OF_INT;
                    metaDataPosition += SIZE_OF_INT;
                    wrapBuf.clear();
                    readBuffer.position(blkOff);
                    readBuffer.get(intByte);
                    wrapBuf = ByteBuffer.wrap(intByte);
                    wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
                    metaDataInfo.actBlockLen = wrapBuf.getInt();
                    blkOff += SIZE_OF_INT;
                    metaDataPosition += SIZE_OF_INT;
                    wrapBuf.clear();
                }				
				
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
                metaDataInfo.blockID = wrapBuf.getInt();
                blkOff += SIZE_OF_INT;
                metaDataPosition += SIZE_OF_INT;
                wrapBuf.clear();
            }
				
            // Uses the pass flag, so in the duplicate pass none of the fields below are read and
            // blockLength stays at 4 + metaDataLen.
            if(isDup == 0) 
            {
                readBuffer.position(blkOff);
                readBuffer.get(shortByte);
                wrapBuf = ByteBuffer.wrap(shortByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
                metaDataInfo.isValid = wrapBuf.getShort();
                blkOff += SIZE_OF_SHORT;
                metaDataPosition += SIZE_OF_SHORT;
                wrapBuf.clear();
                // The block checksum is present only when metaDataLen leaves room for it after the
                // fields read so far plus a 4-byte length. A block without one writes none back.
                metaDataInfo.blockCheckSumLen = 0;
                if(metaDataInfo.metaDataLen > (metaDataPosition + SIZE_OF_INT)){
                    readBuffer.position(blkOff);
                    readBuffer.get(intByte);
                    wrapBuf = ByteBuffer.wrap(intByte);
                    wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
                    // Example: with a 36-byte GUID and a 32-byte checksum, metaDataPosition
                    // reaches 154 after isValid. This length is then read only when metaDataLen
                    // exceeds 158.
                    metaDataInfo.blockCheckSumLen = wrapBuf.getInt();
                    blkOff += SIZE_OF_INT;
                    wrapBuf.clear();

                    if(metaDataInfo.blockCheckSum!=null)
                    {
                        metaDataInfo.blockCheckSum.clear();
                    }
                    metaDataInfo.blockCheckSum = ByteBuffer.allocate(metaDataInfo.blockCheckSumLen);
                    byte[] cksm = new byte[metaDataInfo.blockCheckSumLen];					
                    readBuffer.position(blkOff);
                    readBuffer.get(cksm);
                    metaDataInfo.blockCheckSum = ByteBuffer.wrap(cksm);
                    blkOff += metaDataInfo.blockCheckSumLen;	
                }
                
                // The right side counts metadata bytes consumed after the length prefix; if
                // metaDataLen is larger, a disk name entry follows. Example: seekPos 1,000, sOff 0
                // and blkOff 1,160 give 156, so metaDataLen 170 means one is present.
                if(metaDataInfo.metaDataLen > ((blkOff+sOff-SIZE_OF_INT) - (int)seekPos))
                {
                    this.isSharedDiskDetailAvailable = true;
                    readBuffer.position(blkOff);
                    readBuffer.get(intByte);
                    wrapBuf = ByteBuffer.wrap(intByte);
                    wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
                    metaDataInfo.diskNameLen = wrapBuf.getInt();
                    blkOff += SIZE_OF_INT;
                    wrapBuf.clear();
                    
                    if(metaDataInfo.diskName!=null)
                    {
                        metaDataInfo.diskName.clear();
                    }
                    // A zero length is written back as the length field with no name bytes.
                    if(metaDataInfo.diskNameLen > 0){
                        metaDataInfo.diskName = ByteBuffer.allocate(metaDataInfo.diskNameLen);
                        byte[] diskNameBytes = new byte[metaDataInfo.diskNameLen];					
                        readBuffer.position(blkOff);
                        readBuffer.get(diskNameBytes);
                        metaDataInfo.dskName = "";
                        
                        for(int i=0; i< metaDataInfo.diskNameLen; i++)
                        {
                                metaDataInfo.dskName = metaDataInfo.dskName + (char)diskNameBytes[i];
                        }														
                        metaDataInfo.diskName = ByteBuffer.wrap(diskNameBytes);
                        blkOff += metaDataInfo.diskNameLen;	
                    }
                }
                
                // Payload length and payload follow the metadata, so a full unique record is 4 +
                // metaDataLen + 4 + blockLen bytes.
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                metaDataInfo.blockLen = wrapBuf.getInt();
                blkOff += SIZE_OF_INT;
                wrapBuf.clear();					
                blockLength += SIZE_OF_INT;
				
                // Checks the payload against the buffer's capacity, starting from the position
                // just past the length field.
                if((readBuffer.position() + metaDataInfo.blockLen) > readBuffer.capacity())
                {
                    return false;
                }
                if(blockData != null){
                    blockData.clear();
		}
		if((metaDataInfo.blockLen < 0) || (metaDataInfo.blockLen > SIZE_10MB))
		{
                    System.out.println("Deserialize failing  blockLen = "+metaDataInfo.blockLen+":"+seekPos+":");
                    throw new IllegalArgumentException("blockLen must be greater than zero or less than 10 MB, blockLen is::" +metaDataInfo.blockLen+":"+seekPos+":");
		}	
		blockData = ByteBuffer.allocate(metaDataInfo.blockLen);
		byte[] blkData = new byte[metaDataInfo.blockLen];
					
		readBuffer.position(blkOff);
		readBuffer.get(blkData);
		blockData = ByteBuffer.wrap(blkData);
		blkOff += metaDataInfo.blockLen;
                 blockLength += metaDataInfo.blockLen;
	     }
	     return true;
	}

        /**
         * Appends the block held in metaDataInfo to writeBuffer at currentOffset, and its metadata
         * field by field to blockInfoWriteBuffer. Both are little-endian and follow the order the
         * deserializer read. It relies on the blockLength and wrapped buffers left by the
         * deserialize call just before it.
         */
        public boolean SerializeAndCreateNewBlock()
        {	    
            writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
            blockInfoWriteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The new offset is where this block starts in the temp chunk, for example 100 for the
            // first block after the header.
            metaDataInfo.newSeekPos = currentOffset;				
            // Flushes both buffers to disk before a block that would not fit in writeBuffer.
            if((writeBuffer.position() +  blockLength) > writeBuffer.capacity()){
                System.out.println("Inside");
                WriteTheBufferToFile();
            } 
            writeBuffer.putInt(metaDataInfo.metaDataLen);	
            blockInfoWriteBuffer.putInt(metaDataInfo.metaDataLen);
            
            writeBuffer.putInt(metaDataInfo.isDup);
            blockInfoWriteBuffer.putInt(metaDataInfo.isDup);
            
            writeBuffer.putInt(metaDataInfo.fullBackupID);	
            blockInfoWriteBuffer.putInt(metaDataInfo.fullBackupID);
            
            writeBuffer.putInt(metaDataInfo.incrBackupID);
            blockInfoWriteBuffer.putInt(metaDataInfo.incrBackupID);
            
            writeBuffer.putInt(metaDataInfo.clientGroupID);	
            blockInfoWriteBuffer.putInt(metaDataInfo.clientGroupID);
            
            writeBuffer.putInt(metaDataInfo.backupGroupID);
            blockInfoWriteBuffer.putInt(metaDataInfo.backupGroupID);
            
            writeBuffer.putInt(metaDataInfo.versionID);
            blockInfoWriteBuffer.putInt(metaDataInfo.versionID);
            
            writeBuffer.putInt(metaDataInfo.fileGUIDLen);
            blockInfoWriteBuffer.putInt(metaDataInfo.fileGUIDLen);
            
            // fileGUID enters with its position at the end. The first flip rewinds it for the put,
            // which consumes it, and the second flip rewinds it again for the .blkinfo copy. The
            // same put-then-flip pattern repeats for the other byte fields.
            metaDataInfo.fileGUID.flip();
            writeBuffer.put(metaDataInfo.fileGUID);
            metaDataInfo.fileGUID.flip(); 
            blockInfoWriteBuffer.put(metaDataInfo.fileGUID);
            
            writeBuffer.putInt(metaDataInfo.backupPluginType);
            blockInfoWriteBuffer.putInt(metaDataInfo.backupPluginType);
            
            writeBuffer.putInt(metaDataInfo.filAckStatus);
            blockInfoWriteBuffer.putInt(metaDataInfo.filAckStatus);
            
            writeBuffer.putInt(metaDataInfo.StartBlockIndex);	
            blockInfoWriteBuffer.putInt(metaDataInfo.StartBlockIndex);
            
            writeBuffer.putInt(metaDataInfo.indexID);
            blockInfoWriteBuffer.putInt(metaDataInfo.indexID);
            
            // reservedBytes is a fresh wrap at position 0, so it needs a flip only between the two
            // puts.
            writeBuffer.put(metaDataInfo.reservedBytes);
            metaDataInfo.reservedBytes.flip();
            blockInfoWriteBuffer.put(metaDataInfo.reservedBytes);
             	
            if(metaDataInfo.isDup == 0) //Unique blocks
            {
		writeBuffer.putInt(metaDataInfo.chunkFID);	
                blockInfoWriteBuffer.putInt(metaDataInfo.chunkFID);	
		
		// A unique block stores its own new position; a duplicate keeps the offset of the block
		// it points to.
		writeBuffer.putDouble(metaDataInfo.newSeekPos);
                blockInfoWriteBuffer.putDouble(metaDataInfo.newSeekPos);
            }
            else
            {
                writeBuffer.putInt(metaDataInfo.sChunkFID);	
                blockInfoWriteBuffer.putInt(metaDataInfo.sChunkFID);	
		
                writeBuffer.putDouble(metaDataInfo.srcSeekPos);
                blockInfoWriteBuffer.putDouble(metaDataInfo.srcSeekPos);
            }
            if((metaDataInfo.filAckStatus!=FILE_START_BLOCK) && (metaDataInfo.filAckStatus!= INCOMPLETE_FILE_START_BLOCK ) && (metaDataInfo.filAckStatus!=EOF_ACK) && (metaDataInfo.filAckStatus!=WHERE_IT_LEFT_OFF_FILE_START_BLOCK))
            {
                writeBuffer.putInt(metaDataInfo.cksmLen);
                blockInfoWriteBuffer.putInt(metaDataInfo.cksmLen);
			
                writeBuffer.put(metaDataInfo.cksm);
                metaDataInfo.cksm.flip();
                blockInfoWriteBuffer.put(metaDataInfo.cksm);
				
		if(metaDataInfo.isDup == 0)
		{
                    writeBuffer.putInt(metaDataInfo.cryptoType);
                    blockInfoWriteBuffer.putInt(metaDataInfo.cryptoType);
                    writeBuffer.putInt(metaDataInfo.actBlockLen);
                    blockInfoWriteBuffer.putInt(metaDataInfo.actBlockLen);
		}
				
		writeBuffer.putInt(metaDataInfo.blockID);	
                blockInfoWriteBuffer.putInt(metaDataInfo.blockID);
            }
            // Validity, the optional checksum and disk name, and the payload exist only in unique
            // records.
            if(metaDataInfo.isDup == 0)
            {
                writeBuffer.putShort(metaDataInfo.newValid);
                blockInfoWriteBuffer.putShort(metaDataInfo.newValid);
                if(metaDataInfo.blockCheckSumLen>0){
                    writeBuffer.putInt(metaDataInfo.blockCheckSumLen);	
                    blockInfoWriteBuffer.putInt(metaDataInfo.blockCheckSumLen);
                    
                    writeBuffer.put(metaDataInfo.blockCheckSum);
                    metaDataInfo.blockCheckSum.flip();
                    blockInfoWriteBuffer.put(metaDataInfo.blockCheckSum);
                }
                if(this.isSharedDiskDetailAvailable)
                {
                    writeBuffer.putInt(metaDataInfo.diskNameLen);
                    blockInfoWriteBuffer.putInt(metaDataInfo.diskNameLen);
                    if(metaDataInfo.diskNameLen > 0)
                    {
                        writeBuffer.put(metaDataInfo.diskName);
                        metaDataInfo.diskName.flip();
                        blockInfoWriteBuffer.put(metaDataInfo.diskName);
                    }
                }		
		// Marker and VM marker blocks also get their payload into the .blkinfo copy; other blocks
		// contribute metadata only.
		if((metaDataInfo.filAckStatus==FILE_START_BLOCK) || (metaDataInfo.filAckStatus== INCOMPLETE_FILE_START_BLOCK ) || (metaDataInfo.filAckStatus==EOF_ACK) || (metaDataInfo.filAckStatus==WHERE_IT_LEFT_OFF_FILE_START_BLOCK) || (metaDataInfo.filAckStatus == VM_MACHINE_DATA_START) || (metaDataInfo.filAckStatus == VM_MACHINE_DATA_END) )
		{
                    blockInfoWriteBuffer.putInt(metaDataInfo.blockLen);
				
                    blockInfoWriteBuffer.put(blockData);
                    blockData.flip();
		}
			
                writeBuffer.putInt(metaDataInfo.blockLen);

                writeBuffer.put(blockData);
            }

            // Example: metaDataLen 160 and blockLen 4,096 give blockLength 4 + 160 + 4 + 4,096 =
            // 4,264, so a block placed at 100 moves currentOffset to 4,364.
            currentOffset += blockLength;
            chunkFileValidblocksSize += blockLength;
            // The .blkinfo offset grows by the metadata size only, 164 in that example.
            currentBlockInfoOffset += SIZE_OF_INT;
            currentBlockInfoOffset += metaDataInfo.metaDataLen;

            return true;
	}
    
        /**
         * Writes writeBuffer's contents to the temp chunk and, for .sgcf, blockInfoWriteBuffer's
         * contents to the temp .blkinfo, then clears both and adds the time to writeTime. A write
         * failure becomes RuntimeException, stopping the vacuum before any status change.
         */
        public void WriteTheBufferToFile()
        {
            long st = System.currentTimeMillis();
            try
            {
                writeBuffer.flip();
                int bytes = outChannel.write(writeBuffer);
                totalWrittenBytes += bytes;
                totalWriteCount++;
                writeBuffer.clear();
				
                // Only .sgcf chunks have a .blkinfo channel open.
                if(chunkType.equals(".sgcf")){
                    System.out.println("Writing Block Info :"+blockInfoWriteBuffer.position());
                    System.out.println("CurrentBlockInfoOffset :"+currentBlockInfoOffset);
                    blockInfoWriteBuffer.flip();
                    int blkinfoBytesWritten = blockInfoOutChannel.write(blockInfoWriteBuffer);
                    totalBlkInfoWrittenBytes += blkinfoBytesWritten;
					
                    blockInfoWriteBuffer.clear();
					
                    if(blkinfoBytesWritten != (metaDataInfo.metaDataLen + SIZE_OF_INT)){
                        System.out.println("info Written failed");
                        log4j.info("Write failure for blkInfo File:" + this.cFID + ":metaDataLen:" + metaDataInfo.metaDataLen + ":bytesWritten:" +blkinfoBytesWritten);
                    }
                }
            } catch (IOException ex) {
                String error = "Error while writing data into cFID:"+ this.cFID +":error:"+ex.getMessage();
                log4j.error(error);
                ex.printStackTrace();
                throw new RuntimeException(error);
            }
            long et = System.currentTimeMillis();
            writeTime += et - st;
        }
        
        /**
         * Runs the MongoDB wrapper's bulk operations and is called after ProcessFlatFile and
         * CleanMongoDB. Does nothing on the SQL path.
         */
        public void DoFlatFileUpdates()
	{	
		if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
			mongoDB.ExecuteBulkOperations();	
		}
	}
	
	/**
	 * Adds one database name per positive id in a comma-separated list. Example: "3,0,7" adds
	 * <main>_3 and <main>_7 and skips 0. A non-numeric token throws NumberFormatException.
	 */
	public void GetMongoDBNamesForChunk(String mongoIDStr)
	{
		StringTokenizer mongoIDStrings = new StringTokenizer(mongoIDStr,",");
		
		while(mongoIDStrings.hasMoreElements())
		{
			String tempStr =(String) mongoIDStrings.nextElement();
			
			if(Integer.parseInt(tempStr) > 0)
			{
				String tempMongoDBNameStr = mainDBName + "_" + tempStr;
				mongoDBNameSet.add(tempMongoDBNameStr);
			}			
		}		
	}
	
	
	/**
	 * Copy loop for .bdm and .fbm chunks. It walks a MongoDB cursor of live records between sOff
	 * and eOff and copies each record that deserializes into writeBuffer, queuing a type-4 record.
	 * A false result skips the record silently.
	 */
	public void ProcessBlocks()
	{
		isDel = 0;
		boolean status;
		
		if(chunkType.equals(".bdm")){
			
			for(String dbName : mongoDBNameSet)
			{
				mongoDB.SetDBandCollectionName(dbName,BackupDirCol);
				seekPosSet = mongoDB.getSeekPosSetFBMBDM(cFID,sOff,eOff,isDel);
				
				while(seekPosSet.hasNext())
				{
					metaDataInfo.cksm = null;
					DBObject doc = seekPosSet.next();
					// Each cursor document's sPos field must hold a Double for this cast.
					double seekPos = (Double) doc.get("sPos");
					blockLength = 0;
								
					status = DeserializeBDMAndUpdateMetaData(seekPos);
					
					if(status)
					{
						SerializeBDMAndCopyToTempChunk();	
						UpdateBDMSeekPos();
					}
				}
			}	
		}else if(chunkType.equals(".fbm")){

			for(String dbName : mongoDBNameSet)
			{
				mongoDB.SetDBandCollectionName(dbName,fullBackupCol);
				seekPosSet = mongoDB.getSeekPosSetFBMBDM(cFID,sOff,eOff,isDel);
				
				while(seekPosSet.hasNext())
				{
					metaDataInfo.cksm = null;
					DBObject doc = seekPosSet.next();
					double seekPos = (Double) doc.get("sPos");
					blockLength = 0;
					
					status = DeserializeFBMAndUpdateMetaData(seekPos);
					
					if(status)
					{
						SerializeFBMAndCopyToTempChunk();	
						UpdateFBMSeekPos();
					}
				}
			}	
		}
	}
	
	/**
	 * Decodes a .fbm record at seekPos. Layout: length, four ints, dirNameLen and name, two
	 * doubles, five ints, offset double, chunk id, plugin type. The length field only bounds the
	 * check; blockLength is the number of bytes actually consumed, and that size is added to
	 * chunkFileValidblocksSize here.
	 */
	public boolean DeserializeFBMAndUpdateMetaData(double seekPos)
	{
		blkOff = (int)seekPos - sOff;
		
		if(readBuffer.position() == readBuffer.limit())
			readBuffer.flip();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.metaDataLen = wrapBuf.getInt();
		wrapBuf.clear();
					
		blkOff += SIZE_OF_INT;
	
		if((blkOff+metaDataInfo.metaDataLen) > readBuffer.limit())
                {
			return false;
                }
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.clientGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.backupGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.fullBackupID = wrapBuf.getInt();
		wrapBuf.clear();

		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.incrBackupID = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.dirNameLen = wrapBuf.getInt();
		wrapBuf.clear();

		blkOff += SIZE_OF_INT;
		
		if(metaDataInfo.dirName != null)
		{
			metaDataInfo.dirName.clear();			
		}
		
		if((metaDataInfo.dirNameLen < 0) || (metaDataInfo.dirNameLen > SIZE_10MB))
		{
			System.out.println("Deserialize failing  dirNameLen = "+metaDataInfo.dirNameLen+":"+seekPos+":");
			throw new IllegalArgumentException("dirNameLen must be greater than zero or less than 10 MB, dirNameLen is:: "+metaDataInfo.dirNameLen+":"+seekPos+":");
		}
		
		metaDataInfo.dirName = ByteBuffer.allocate(metaDataInfo.dirNameLen);
		byte[] dirName = new byte[metaDataInfo.dirNameLen];
					
		readBuffer.position(blkOff);
		readBuffer.get(dirName);
		
		metaDataInfo.dirName = ByteBuffer.wrap(dirName);
		blkOff += metaDataInfo.dirNameLen;	
		
		readBuffer.position(blkOff);
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.strtTime = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.endTime = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.bkupStat = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;
		
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.totFilesProtected = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;
		
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.totFilesGathered = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.insrtType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;		
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.delFlag = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;		
		wrapBuf.clear();	
		
		readBuffer.position(blkOff);
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.seekPos = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();
				
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.chunkFID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;		
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.backupPluginType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;		
		wrapBuf.clear();
		
		
		// Example: a record at 1,000 with a 20-byte directory name consumes 96 bytes, so blkOff
		// ends at 1,096 - sOff and blockLength is 96.
		blockLength = (blkOff+sOff) - (int)seekPos;
		chunkFileValidblocksSize += blockLength;
		return true;
	}
	
	/**
	 * Decodes a .bdm record at seekPos. Layout: length, three ints, dirNameLen and name, dirID, a
	 * one-byte delete flag, delVer, statLen and statistics, delFlag, offset double, chunk id,
	 * device id, plugin type. As in the .fbm reader, blockLength is the consumed size and is added
	 * to chunkFileValidblocksSize.
	 */
	public boolean DeserializeBDMAndUpdateMetaData(double seekPos)
	{
		blkOff = (int)seekPos - sOff;
		
		if(readBuffer.position() == readBuffer.limit())
			readBuffer.flip();
		int delFlagLen = 1;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.metaDataLen = wrapBuf.getInt();
		wrapBuf.clear();
				
		blkOff += SIZE_OF_INT;
	
		
		if((blkOff+metaDataInfo.metaDataLen) > readBuffer.limit())
                {
			return false;
                }
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.clientGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.backupGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.fullBackupID = wrapBuf.getInt();
		wrapBuf.clear();

		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.dirNameLen = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;
		
		
		if(metaDataInfo.dirName != null)
		{
			metaDataInfo.dirName.clear();			
		}
		
		if((metaDataInfo.dirNameLen < 0) || (metaDataInfo.dirNameLen > SIZE_10MB))
		{
			System.out.println("Deserialize failing  11dirNameLen = "+metaDataInfo.dirNameLen);
			throw new IllegalArgumentException("DeserializeBDMAndUpdateMetaData dirNameLen must be greater than zero or less than 10 MB, dirNameLen is:: "+metaDataInfo.dirNameLen+":"+seekPos+":");
		}
		
		metaDataInfo.dirName = ByteBuffer.allocate(metaDataInfo.dirNameLen);
		byte[] dirName = new byte[metaDataInfo.dirNameLen];
					
		readBuffer.position(blkOff);
		readBuffer.get(dirName);
		
		metaDataInfo.dirName = ByteBuffer.wrap(dirName);
		blkOff += metaDataInfo.dirNameLen;	
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.dirID = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;	
		
		
		readBuffer.position(blkOff);
		byte[] isDelDir = new byte[delFlagLen];
		readBuffer.get(isDelDir);
		metaDataInfo.isDelDir = ByteBuffer.wrap(isDelDir);
		blkOff += delFlagLen;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.delVer = wrapBuf.getInt();
		wrapBuf.clear();
		
		blkOff += SIZE_OF_INT;	
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.statLen = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;	
		wrapBuf.clear();
		
		if(metaDataInfo.statistics != null)
		{
			metaDataInfo.statistics.clear();			
		}
		
		if((metaDataInfo.statLen < 0) || (metaDataInfo.statLen > SIZE_10MB))
		{
			System.out.println("Deserialize failing  statLen = "+metaDataInfo.statLen);
			throw new IllegalArgumentException("DeserializeBDMAndUpdateMetaData statLen must be greater than zero or less than 10 MB, statLen is:: "+metaDataInfo.statLen+":"+seekPos+":");
		}
		
		metaDataInfo.statistics = ByteBuffer.allocate(metaDataInfo.statLen);
		byte[] stats = new byte[metaDataInfo.statLen];
					
		readBuffer.position(blkOff);
		readBuffer.get(stats);
		
		metaDataInfo.statistics = ByteBuffer.wrap(stats);
		blkOff += metaDataInfo.statLen;	
		
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.delFlag = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;		
		wrapBuf.clear();
		
		
		readBuffer.position(blkOff);
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.seekPos = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();
				
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.chunkFID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;		
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.clientDeviceID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;		
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);	
		metaDataInfo.backupPluginType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;		
		wrapBuf.clear();
										
		// Example: dirNameLen 10 and statLen 12 consume 79 bytes.
		blockLength = (blkOff + sOff) - (int)seekPos;
		chunkFileValidblocksSize += blockLength;
		
		return true;
	}
	
	
	/**
	 * Writes the .bdm record back in the order read, with the new offset replacing the stored one.
	 * Its size therefore equals blockLength and currentOffset stays in step with the file. Nothing
	 * goes to the .blkinfo buffer.
	 */
	public void SerializeBDMAndCopyToTempChunk()
	{	
		writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.newSeekPos = currentOffset;				
		
		if((writeBuffer.position() +  blockLength) > writeBuffer.capacity()){
			
			long sTime = System.currentTimeMillis();
			WriteTheBufferToFile();
			long eTime = System.currentTimeMillis();
			long tTaken = eTime-sTime;
			System.out.println("Time taken to write in file = "+tTaken);
		}
			
		writeBuffer.putInt(metaDataInfo.metaDataLen);		
		writeBuffer.putInt(metaDataInfo.clientGroupID);	
		writeBuffer.putInt(metaDataInfo.backupGroupID);
		writeBuffer.putInt(metaDataInfo.fullBackupID);
		writeBuffer.putInt(metaDataInfo.dirNameLen);
		writeBuffer.put(metaDataInfo.dirName);
		writeBuffer.putInt(metaDataInfo.dirID);
		writeBuffer.put(metaDataInfo.isDelDir);
		writeBuffer.putInt(metaDataInfo.delVer);
		writeBuffer.putInt(metaDataInfo.statLen);
		writeBuffer.put(metaDataInfo.statistics);
		writeBuffer.putInt(metaDataInfo.delFlag);
		writeBuffer.putDouble(metaDataInfo.newSeekPos);
		writeBuffer.putInt(metaDataInfo.chunkFID);
		writeBuffer.putInt(metaDataInfo.clientDeviceID);
		writeBuffer.putInt(metaDataInfo.backupPluginType);
		
		currentOffset += blockLength;
	}
	
	/**
	 * Same as the .bdm writer, for the .fbm layout.
	 */
	public void SerializeFBMAndCopyToTempChunk()
	{	
		writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.newSeekPos = currentOffset;				
		
		if((writeBuffer.position() +  blockLength) > writeBuffer.capacity()){
			
			long sTime = System.currentTimeMillis();
			WriteTheBufferToFile();
			long eTime = System.currentTimeMillis();
			long tTaken = eTime-sTime;
			System.out.println("Time taken to write in file = "+tTaken);
		}
			
		writeBuffer.putInt(metaDataInfo.metaDataLen);
		
		writeBuffer.putInt(metaDataInfo.clientGroupID);			
		writeBuffer.putInt(metaDataInfo.backupGroupID);
		writeBuffer.putInt(metaDataInfo.fullBackupID);
		writeBuffer.putInt(metaDataInfo.incrBackupID);
		
		writeBuffer.putInt(metaDataInfo.dirNameLen);
		writeBuffer.put(metaDataInfo.dirName);
		
		writeBuffer.putDouble(metaDataInfo.strtTime);		
		writeBuffer.putDouble(metaDataInfo.endTime);		
		writeBuffer.putInt(metaDataInfo.bkupStat);		
		writeBuffer.putInt(metaDataInfo.totFilesProtected);	
		writeBuffer.putInt(metaDataInfo.totFilesGathered);		
		writeBuffer.putInt(metaDataInfo.insrtType);	
		writeBuffer.putInt(metaDataInfo.delFlag);	
		
		writeBuffer.putDouble(metaDataInfo.newSeekPos);	
				
		writeBuffer.putInt(metaDataInfo.chunkFID);
				
		writeBuffer.putInt(metaDataInfo.backupPluginType);
		
		currentOffset += blockLength;
	}
	


	/**
	 * Deletes the chunk's .blkinfo file if it has one, and on success removes its cloud file
	 * master entry for object repositories. A failed delete is only logged.
	 */
	public void DeleteEntireChunkBlockInfo()
	{		
		if(!blockInfoName.isEmpty())
		{
			File blkInfo = new File(blockInfoName);

			if(blkInfo.exists()){
				boolean blkInfoDeleteStatus = blkInfo.delete();
				log4j.info("Entire Chunk Block Info Deleted status:" + blkInfoDeleteStatus + ":cFID:" +cFID);
				if(!blkInfoDeleteStatus)
				{
					log4j.error("Unable to delete the chunk blkInfo :"+cFID);
				}
				else{

                                    if (m_isObjectRepo)
                                    {
                                        int delStatus = mySQL.DeleteFromCloudFileMaster(blockInfoName);
                                        log4j.info("Del status of blockInfoFile:"+blockInfoName+"::"+delStatus);
                                    }
				}
			
			}
		}	

	}
	
	/**
	 * Runs the vacuum for the chunk set up by Initialize, starting at its stored status. Status -1
	 * deletes the chunk outright. Otherwise the cases fall through from copying, to applying
	 * offsets, to swapping files, each recording its status; a break leaves the chunk at the last
	 * status recorded. Afterwards leftovers are cleaned and the new size is reported.
	 */
	public void DoVacuum(File chunkFile) throws IOException
	{
		long startTime = System.currentTimeMillis();
		boolean deleteFilesStatus = false;
		File chunk = new File(chunkName);
		vacStart = new Timestamp(startTime);
		vacStartUT = startTime/1000;
		
		// When no deleted size has accumulated, this chunk marks the start of the deleted-chunk
		// period that GlobalFinalize reports.
		if(fullyDeletedChunkSize==0)
		{
			delVacStart = new Timestamp(startTime);
			delVacStartUT = startTime/1000;
		}
		// The header counts toward the expected temp size from the start.
		chunkFileValidblocksSize = CHUNK_HEADER_SIZE;
		// Status -1 skips the switch. The chunk, its .blkinfo and its database records are
		// removed, and the size check below then finds length 0.
		if(status == -1)
		{
			log4j.info("Deleting entire chunk because of status received as -1:"+chunkName);
			DeleteEntireChunkFile();
		}	
		else
		{		
			switch(status)
			{
				case STATUS_VACUUM_READY:
					{
                                            log4j.info("STATUS_VACUUM_READY for CFID:"+cFID);
                                                long st1 = System.currentTimeMillis();
                                            /***
                                             * opening chunk file to read, and temp chunk file and flat file to write
                                             */        
                                            OpenChunkFileForRead(chunkFile);
                                            OpenChunkFileToWrite();		
                                            OpenFlatFileForWrite();
                                            // Windows step by BUFFER_SIZE_MASK. Example: with
                                            // startOffset 0 and endOffset 1,000,000,000 they are
                                            // 0..524,025,656 and 524,025,656..1,000,000,000.
                                            sOff = startOffset;
                                            eOff = sOff + BUFFER_SIZE_MASK;
					
                                            // eOff < 0 catches int overflow of the addition; both
                                            // cases clamp to endOffset.
                                            if(eOff > endOffset || eOff < 0)
                                            {
                                                    eOff = endOffset;
                                            }
 
                                            // Must run before the first window: it clears
                                            // writeBuffer, puts the header there and sets
                                            // currentOffset to 100.
                                            FetchChunkHeader();					
					
                                            // Each pass loads one window and copies the blocks
                                            // whose offsets fall in it. .sgcf runs the unique pass
                                            // and, with dedupe on, the duplicate pass.
                                            while(sOff < endOffset)
                                            {
                                                long t1 = System.currentTimeMillis();
                                                ReadChunkData();
                                                long t2 = System.currentTimeMillis();
								readTime += (t2-t1);
                                                if(chunkType.equals(".sgcf"))
                                                {
                                                        t1 = System.currentTimeMillis();
                                                        ProcessUniqueBlocks();
                                                         t2 = System.currentTimeMillis();
								uniqueBlocksTime += (t2-t1);
                                                        if(isDedupe==true)
                                                        {
                                                                ProcessDuplicateBlocks();
                                                        }
                                                }
                                                else
                                                {
                                                        ProcessBlocks();
                                                }
					
                                                // The next window starts at the previous eOff, not
                                                // at the end of the last block read.
                                                sOff = eOff;
                                                eOff = sOff + BUFFER_SIZE_MASK;
                                                if(eOff > endOffset || eOff < 0)
                                                {
                                                        eOff = endOffset;
                                                }	
                                            }
					// The final flush writes whatever remains in the buffers; the flat file then
					// gets all queued records at once and is closed.
					long t5 = System.currentTimeMillis();
					WriteTheBufferToFile();
					WriteUpdatesToFlatFile();
					
					CloseFlatFile();
					
					Finalize();
					long t6 = System.currentTimeMillis();
					writeAndFinalizeTime += (t6-t5);
					System.out.println("changeFlag::"+changeFlag);
					// No block moved. If the temp length still differs from the source, the
					// flat-file steps run anyway. If the lengths are equal, the flat file is
					// dropped, the chunk is marked complete and the break skips the rest of the
					// switch.
					if(!changeFlag)
					{
						File tempChunk = new File(tempChunkName);
						File curChunk = new File(chunkName);

						if(tempChunk.length() != chunkFile.length())
						{
							long sql1 = System.currentTimeMillis();
							mySQL.UpdateStatus(cFID,STATUS_VAC_FLATFILE_DONE);
							log4j.info("Updating the chunkstat info status as STATUS_VAC_FLATFILE_DONE CFID:"+cFID);	
							long sql2 = System.currentTimeMillis();
								mySQLUpdateTime += (sql2-sql1);
							long st2 = System.currentTimeMillis();
								vacumreadytime += (st2-st1);								
						}
						else
						{
							File flatFile = new File(flatFileName);
											
							if(flatFile.exists())
							{	
								flatFile.delete();
							}
						
							long sql1 = System.currentTimeMillis();
							mySQL.UpdateStatus(cFID,STATUS_VACUUM_COMPLETE);
							log4j.info("Updating the chunkstat info status as STATUS_VACUUM_COMPLETE CFID:"+cFID);	
							long sql2 = System.currentTimeMillis();
								mySQLUpdateTime += (sql2-sql1);
							break;
						}
					}
					else
					{
						long sql1 = System.currentTimeMillis();
						mySQL.UpdateStatus(cFID,STATUS_VAC_FLATFILE_DONE);
						log4j.info("Updating the chunkstat info status as STATUS_VAC_FLATFILE_DONE CFID:"+cFID);	
						long sql2 = System.currentTimeMillis();
							mySQLUpdateTime += (sql2-sql1);
						long st2 = System.currentTimeMillis();
							vacumreadytime += (st2-st1);															
					}					
				}
				// Entered directly when a run resumes at this status. Both block counts are then
				// still 0 from Initialize, so the count check passes.
				case STATUS_VAC_FLATFILE_DONE:
					{
						log4j.info("STATUS_VAC_FLATFILE_DONE for CFID:"+cFID);
						long st = System.currentTimeMillis();
						File tempChunk = new File(tempChunkName);
						long tempChunkSize = tempChunk.length();
						
						// A skipped unique block leaves the counts unequal. Breaking here keeps
						// the status at STATUS_VAC_FLATFILE_DONE, and this run leaves the original
						// chunk in place.
						if(processedUniqueBlockCount != uniqueBlockCount){
								log4j.error("Total block count and processed block count are not equal :blockCount:"+uniqueBlockCount+":processedBlockCount:"+processedUniqueBlockCount);
								break;
						}
						
						// A size mismatch means the temp chunk is not a faithful copy. It is
						// renamed aside with a millisecond suffix and logged, and the original
						// chunk is left untouched. A run resumed at this status made no copy, so
						// it has no size to compare.
						if(status == STATUS_VACUUM_READY && chunkFileValidblocksSize != tempChunkSize)
						{
								FileWriter logFile = new FileWriter("Vacuum_Err.log", true);
								String errchunkFileName = tempChunkName + "_" + System.currentTimeMillis();
								File errChunk = new File(errchunkFileName);
								tempChunk.renameTo(errChunk);
								String logInfo = "Vacuum failed for chunkFileValidblocksSize:"+chunkFileValidblocksSize+":tempChunkSize:"+tempChunkSize+":tempChunkName:"+tempChunkName+":errchunkFileName"+errchunkFileName;
								System.out.println(logInfo);
								PrintWriter logFileWriter = new PrintWriter(logFile);
								logFileWriter.println(logInfo);
								logFileWriter.flush();
								logFileWriter.close();
								logFile.close();
								log4j.error(logInfo);
								break;
      
							
						}
						// MongoDB path: apply the flat file, remove deleted blocks, run the bulk
						// operations and revert isDel changes, then record
						// STATUS_FLATFILE_UPDATE_DONE.
						if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
							ProcessFlatFile();
							CleanMongoDB();
							DoFlatFileUpdates();
							mongoDB.RevertIsDelChanges();
							mySQL.UpdateStatus(cFID,STATUS_FLATFILE_UPDATE_DONE);
                                                }else
                                                {
                                                    // The SQL path applies offset updates, deletes and
                                                    // the status change in one transaction. On failure
                                                    // everything rolls back, the status stays at
                                                    // STATUS_VAC_FLATFILE_DONE and the chunk is not swapped.
                                                    try{
                    	log4j.info("Starting Transaction:"+cFID);
                    	mySQLTransObj.BeginTransaction();
                                                ProcessFlatFile();
												mySQLTransObj.CleanAllDeletedBlocks(cFID, chunkType);
											
												mySQLTransObj.DeleteMergedChunkEntry(cFID);
												mySQLTransObj.UpdateStatus(cFID,STATUS_FLATFILE_UPDATE_DONE);
		
												mySQLTransObj.EndTransaction();
												log4j.info("End Transaction:"+cFID);
                                                    }
                                                    catch (Exception e) {
                                                            log4j.info("RollBack Transaction:"+cFID);                                        
                                                            mySQLTransObj.RollBackTransaction();
                                                            break;

                                                     }                    	
			
                                                }
						long sql1 = System.currentTimeMillis();
                            log4j.info("Done updating the chunkstat info status as STATUS_FLATFILE_UPDATE_DONE CFID:"+cFID);	
						long sql2 = System.currentTimeMillis();
							mySQLUpdateTime += (sql2-sql1);
						long et = System.currentTimeMillis();
						updateTime += (et - st);
					}
				// Closes handles before DeleteCopyAndFlatFile deletes the original and moves the
				// temp files into place. The chunk is marked complete only if that call returns
				// true.
				case STATUS_FLATFILE_UPDATE_DONE:
					{
                        log4j.info("STATUS_FLATFILE_UPDATE_DONE for CFID:"+cFID);
						long st1 = System.currentTimeMillis();
						Finalize();
						deleteFilesStatus = DeleteCopyAndFlatFile();
						
						long sql1 = System.currentTimeMillis();
						if(deleteFilesStatus)
						{
							mySQL.UpdateStatus(cFID,STATUS_VACUUM_COMPLETE);
							log4j.info("Updating the chunkstat info status as STATUS_VACUUM_COMPLETE CFID:"+cFID);	
						}
						long sql2 = System.currentTimeMillis();
							mySQLUpdateTime += (sql2-sql1);
						
						long et1 = System.currentTimeMillis();
						mongodeltime += (et1-st1);
					}
				}
		}
		// Cleans leftovers after a successful swap. The flat file is removed, and a temp chunk
		// still present is deleted if the original exists or renamed into place if not. The rename
		// case arises, for example, when an earlier DeleteCopyAndFlatFile deleted the original but
		// failed to move the temp file.
		if(deleteFilesStatus)
		{
			File flatFile = new File(flatFileName);
									
			if(flatFile.exists())
			{
				int flatFileSize = (int)flatFile.length();
				boolean delStatus = flatFile.delete();
                                log4j.info("Flat file to delete:" + flatFileName + ":delete status:" + delStatus + ":size:"+ flatFileSize);
			}
			
			File tempChunk = new File(tempChunkName);
			if (tempChunk.exists()) {
				if(chunk.exists())
				{
					int tempChunkSize = (int)tempChunk.length();
					boolean tempChunkDelStatus = tempChunk.delete();
                                log4j.info("Temp Chunk file to delete:" + tempChunkName + ":delete status:" + tempChunkDelStatus + ":size:"+ tempChunkSize);		
				}
				else
				{
					int tempChunkSize = (int)tempChunk.length();
					boolean renameStatus = tempChunk.renameTo(chunk);
                                log4j.info("Temp Chunk file to rename:" + tempChunkName + ":rename status:" +  renameStatus+ ":size:"+ tempChunkSize);	
				}
			}
		}	

		long endTime = System.currentTimeMillis();
		long timeTaken = endTime-startTime;
		log4j.info("Time taken in millisec to Vacuum chunk = "+cFID+" is ="+timeTaken+"ms");	
		// A missing chunk reads as length 0, which is how a fully deleted chunk is recognised; its
		// original size joins fullyDeletedChunkSize.
		sizeAfter = (int)chunk.length();
		if(sizeAfter==0)
		{
			fullyDeletedChunkSize+=sizeBefore;
			delVacEnd = new Timestamp(endTime);
			delVacEndUT = endTime/1000;
			log4j.info(" DELETED CHUNK INFO: CHUNK FILE ID = "+cFID+", Full Chunk File Path =" + chunkName + ", " + "Size=" + sizeBefore + "bytes");
		}
		vacEnd = new Timestamp(endTime);
		vacEndUT = endTime/1000;
		
		// Reports one row per chunk with the session id and epoch-second start and end.
		mySQL.VacuumReport(cFID,chunkRepoID,sizeBefore,sizeAfter,sessionID,vacStartUT,vacEndUT);
		String logString = "VacuumReport:cFID:"+cFID+":chunkRepoID:"+chunkRepoID+":sessionID:"+sessionID+":sizeBefore:"+sizeBefore+":sizeAfter:"+sizeAfter;
		System.out.println(logString);
		log4j.info(logString);	
		// Only .sgcf chunks count toward the reclaimed space that GlobalFinalize sends.
		if(chunkType.equals(".sgcf"))
		{
			totalReducedSize += (sizeBefore - sizeAfter);
		}		
	}

	/**
	 * End-of-session work. It reports all fully deleted chunks as one row with cFID -1. When .sgcf
	 * space was reclaimed, dbName is set and the group's plugin type is 12, 14 or 16, it works out
	 * the original size and sends it with totalReducedSize. Finally it closes both SQL wrappers,
	 * the MongoDB wrapper and any open file handles.
	 */
	public void GlobalFinalize()
	{
		if(fullyDeletedChunkSize>0)
		{
			mySQL.VacuumReport(-1,chunkRepoID,fullyDeletedChunkSize,0,sessionID,delVacStartUT,delVacEndUT);
			// Reset so the next chunk starts a new deleted-chunk period.
			fullyDeletedChunkSize = 0;
			String logString = "VacuumReport:cFID:"+cFID+":chunkRepoID:"+chunkRepoID+":sessionID:"+sessionID+":sizeBefore:"+sizeBefore+":sizeAfter:"+sizeAfter;
			System.out.println(logString);
			log4j.info(logString);			
		}
		if( totalReducedSize > 0)
		{
			int pluginType = mySQL.GetPluginID( VacuumThread.backupGroupID);
			int isDiskLevelDB = mySQL.GetDiskLevelDBStorageStatus( chunkRepoID);
			
			if ((pluginType == 14 || pluginType == 12|| pluginType == 16) && (dbName !=null))
			{
				if(dbType == StartVacuumProcess.MYSQL_AND_MONGO)
				{
					mongoDB.SetDBandCollectionName(dbName,seekPosCol);
					// Original size is the block count times 524,288 bytes; for example, 1,000
					// blocks give 524,288,000.
					originalSize=mongoDB.GetTotalBlockCountForDB()*(512L*1024);
					log4j.info("DBType 1 : Original Size : " + originalSize);
                    		}
				else
				{
                        ArrayList<String> bkpSubLevelNames = new ArrayList<>();
                        String bckupName;
                        String clientName;
                        // For disk-level storage, the first backup/client pair for the repository
                        // supplies the sublevel names.
                        if(isDiskLevelDB >0){
                            TreeMap<String,String> bckupClientmap = mySQL.GetBackupAndClientNameUsingRepoID(chunkRepoID);
                            bckupName = bckupClientmap.firstKey();
                            clientName = bckupClientmap.get(bckupName);
                            bkpSubLevelNames = mySQL.GetSubLevelNamesOfBackup(clientName, bckupName);
                        }
                        
                        int i=0;
                        // A do-while, so the count runs at least once, with the empty sublevel
                        // name when no names were found; each sublevel's count is added to
                        // originalSize.
                        do{
                            String subLevelName = "";
                            if(isDiskLevelDB==1 && bkpSubLevelNames.size() >0)
                            {
                                subLevelName = bkpSubLevelNames.get(i);
                            }
                            
                            mySQL.SetSubLevelName(subLevelName);
                            mySQL.CreateShardDBConnection(true);
                            
                            originalSize += mySQL.GetTotalBlockCountForDB()*(512L*1024);
                            i++;
                        }while(i<bkpSubLevelNames.size());
                        
                        log4j.info("DBType 2 : Original Size : " + originalSize);
				}
				canUpdateDiskSpace = true;
				
				log4j.info(" can update " + canUpdateDiskSpace+ " chunkToVacuum.originalSize "+originalSize+ " chunkToVacuum.totalReducedSize "+ totalReducedSize + " groupID :"+VacuumThread.backupGroupID);
				// Sent once per session for the backup group held in VacuumThread.backupGroupID.
				mySQL.UpdateDiskSpaceDetails(VacuumThread.backupGroupID, originalSize, totalReducedSize);
			}			
		}
		mySQL.Finalize();
		mySQLTransObj.Finalize();
		mongoDB.Finalize();
		Finalize();
	}	
	


	/**
	 * Writes each queued record on its own line and closes the writer. An IOException becomes
	 * RuntimeException, so DoVacuum stops before updating the status.
	 */
	public void WriteUpdatesToFlatFile()
	{
            try {
                for (String record : flatFileUpdateStrings) {
                    flatFileWriter.write(record);
                    flatFileWriter.newLine();                                                                                                            
                }
                flatFileWriter.close();
            } catch (IOException ex) {
                String error = "Error while writing records to flat file :error:"+ex.getMessage();
                log4j.error(error);
                ex.printStackTrace();
                throw new RuntimeException(error);
            }
				
	}
	
	/**
	 * Swaps the new files in. It needs the original chunk and a non-empty temp chunk, deletes the
	 * original, moves the temp over it, then replaces the .blkinfo the same way. Returns false if
	 * the original's delete or the chunk move fails, leaving the flat file in place; a failed
	 * .blkinfo move is only logged. Otherwise it returns the flat file's delete result, or true if
	 * none exists.
	 */
	public boolean DeleteCopyAndFlatFile()
	{
            File chunk = new File(chunkName);
            File tempChunk = new File(tempChunkName);
            File blockInfo = new File(blockInfoName);
            File tempBlockInfo = new File(tempBlockInfoName);
            File flatFile = new File(flatFileName);
				
            if(chunk.exists() && tempChunk.exists() && tempChunk.length() > 0)
            {
                int oriChunkSize = (int)chunk.length();
                // The original must go first because MoveFile uses Files.move without
                // REPLACE_EXISTING, which fails when the target exists.
                boolean chunkDelStatus = chunk.delete();
                
                log4j.info("Original Chunk file to delete:" + chunkName + ":delete status:" + chunkDelStatus + ":size:"+ oriChunkSize);
                if(!chunkDelStatus)
                {
                    log4j.info("Original Chunk file delete failed:" + chunkName + ":delete status:" + chunkDelStatus + ":size:"+ oriChunkSize);
                    return chunkDelStatus;
                }

                int tempChunkSize = (int)tempChunk.length();

                boolean renameStatus = MoveFile(tempChunk, chunk);
                log4j.info("Temp Chunk file to rename:" + tempChunkName + ":rename status:" + renameStatus + ":size:"+ tempChunkSize);
                if(!renameStatus)
                {
                    log4j.info("Temp Chunk file rename failed:" + tempChunkName + ":rename status:" + renameStatus + ":size:"+ tempChunkSize);
                    return renameStatus;
                }	
                // Reached only after the chunk swap; the temp .blkinfo is moved in only if the old
                // one was deleted.
                int oriBlockInfoSize = (int)blockInfo.length();
                boolean blkinfoDelStatus = blockInfo.delete();
                log4j.info("Original blkinfo file to delete:" + blockInfoName + ":delete status:" + blkinfoDelStatus + ":size:"+ oriBlockInfoSize);

                if(blkinfoDelStatus)
                {
                    int tempBlkinfoSize = (int)tempBlockInfo.length();
                    boolean blkinfoRenameStatus = MoveFile(tempBlockInfo, blockInfo);
                    log4j.info("Temp blkinfo file to rename:" + tempBlockInfoName + ":rename status:" + blkinfoRenameStatus+ ":size:"+ tempBlkinfoSize);	
                    if(!blkinfoRenameStatus)
                    {
                        log4j.error("Temp blkinfo file rename failed:" + tempBlockInfoName + ":rename status:" + blkinfoRenameStatus+ ":size:"+ tempBlkinfoSize);
                    }
                }
            }
            else
            {
                System.out.println("Failed to delete :"+chunk.exists()+":"+tempChunk.exists()+":"+tempChunk.length()+": $$$");
            }				
            // Removed only after the chunk swap, so a failed swap keeps it for the next run.
            if(flatFile.exists())
            {
                int flatFileSize = (int)flatFile.length();
                boolean deleteStatus = flatFile.delete();
                log4j.info("Flat file to delete:" + flatFileName + ":delete status:" + deleteStatus + ":size:"+ flatFileSize);
                return deleteStatus;
            }
	    return true;
	}
	
	/**
	 * Removes deleted-block entries for this chunk from the MongoDB database chosen by chunk type,
	 * using the same _bdm/_fbm suffixes as the type-4 records.
	 */
	public void CleanMongoDB()
        {
        	if(chunkType.equals(".bdm")){
            		mongoDB.CleanAllDeletedBlocks(this.cFID, dbName+"_bdm");
        	}else if(chunkType.equals(".fbm")){
            		mongoDB.CleanAllDeletedBlocks(this.cFID, dbName+"_fbm");
        	}else{
			mongoDB.CleanAllDeletedBlocks(this.cFID, dbName);
        	}
        }

	/**
	 * Deletes this chunk's deleted-block records through the transactional wrapper, passing the
	 * chunk type.
	 */
	public void CleanPostgreSQLDB()
        {   
                    mySQLTransObj.CleanAllDeletedBlocks(this.cFID,chunkType);
                
        }
	
	/**
	 * Loads the current window. Seeking the RandomAccessFile also moves its channel, so the read
	 * starts at sOff and fills readBuffer up to its capacity or the end of file. Failure becomes
	 * RuntimeException.
	 */
	public void ReadChunkData()
	{	 
		try 
		{
			chunkFileReadHandle.seek(this.sOff);
			this.inChannel = chunkFileReadHandle.getChannel();
			readBuffer.clear();
			int bytes = this.inChannel.read(readBuffer);
			totalReadBytes += bytes;
			totalReadCount++;
		} catch (IOException e) {
			e.printStackTrace();
			String error = "Error while reading data from cFID:"+ this.cFID +":error:"+e.getMessage();
			log4j.error(error);
			throw new RuntimeException(error);
		}
	}
	
	/**
	 * Copies the 100-byte header at startOffset into a cleared writeBuffer and sets currentOffset
	 * to 100, so the first copied block lands right after it. An IOException is only printed.
	 */
	public void FetchChunkHeader()
	{
		byte[] tempData= new byte[CHUNK_HEADER_SIZE];
		
		try {
				chunkFileReadHandle.seek(this.startOffset);
                            
                                chunkFileReadHandle.read(tempData, 0, CHUNK_HEADER_SIZE);
				writeBuffer.clear();
				writeBuffer.put(tempData);
				currentOffset = CHUNK_HEADER_SIZE;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
	}
	
	/**
	 * Queues a type-1 record per database name and sets changeFlag when the block's new offset
	 * differs from srcSeekPos. Example record: 1,dbA,42,5000.0,100.0,0,0 moves the live unique
	 * block of chunk 42 from 5000 to 100.
	 */
	public void UpdateBlockSeekPosToFlatFile()
	{
		int updateType=1;
		
		if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos){
			changeFlag = true;
		}
                
		 for(String dbName : mongoDBNameSet)
		 {
                        String temp =String.valueOf(updateType)+","+dbName+","+String.valueOf(this.cFID)+","+String.valueOf(metaDataInfo.srcSeekPos)+","+String.valueOf(metaDataInfo.newSeekPos)+","+
				String.valueOf(metaDataInfo.isDup)+","+String.valueOf(this.isDel);
		
			boolean ok = flatFileUpdateStrings.add(temp);
			
			if(!ok)
			{	
                            String error = "Error while adding new offset in memory:values:"+temp;
                            log4j.error(error);
			}
		 }                
	}
	
	public void UpdateItsDuplicateBlocksSeekPosToFlatFile()
	{
		if((metaDataInfo.chkSm == "")||(metaDataInfo.chkSm == null))
			return;
		
		int updateType=2;
		ArrayList<String> mongoDBNames = new ArrayList<>();
			for(String dbName : mongoDBNames)
			{
				// Type-2 layout: 2,<db>,<checksum text>,<seekPos>,<newSeekPos>, matching case 2 of
				// ProcessFlatFile.
				String temp =String.valueOf(updateType)+","+dbName+","+metaDataInfo.chkSm+","+String.valueOf(metaDataInfo.seekPos)+","+String.valueOf(metaDataInfo.newSeekPos);
				flatFileUpdateStrings.add(temp);
			}	
	}
	
	/**
	 * Queues a type-3 record whose database name comes from the block's backup group and whose
	 * last field is the fixed value 3; case 3 of ProcessFlatFile reads it back.
	 */
	public void UpdateIsDelTo3()
	{									
		int updateType=3;
		
		String mDbName = mySQL.GetDBNameForBlock(metaDataInfo.backupGroupID);
		
		String temp = String.valueOf(updateType)+","+ mDbName +","+String.valueOf(this.cFID)+","+metaDataInfo.chkSm+","+String.valueOf(3);
		flatFileUpdateStrings.add(temp);
	}
	
	/**
	 * Queues a type-4 record per database name with the _bdm suffix:
	 * 4,<db>_bdm,cFID,seekPos,newSeekPos, where seekPos is the offset stored inside the record.
	 */
	public void UpdateBDMSeekPos()
	{
		int updateType=4;
				
		if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos){
			changeFlag = true;
		}
		
		 for(String dbName : mongoDBNameSet)
		 {
			 dbName = dbName + "_bdm";
			 String temp =String.valueOf(updateType)+","+dbName+","+String.valueOf(this.cFID)+","+metaDataInfo.seekPos+","+metaDataInfo.newSeekPos;		
			 flatFileUpdateStrings.add(temp);
		 }
	}
	
	/**
	 * Same as UpdateBDMSeekPos, with the _fbm suffix.
	 */
	public void UpdateFBMSeekPos()
	{
		int updateType=4;
				
		if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos){
			changeFlag = true;
		}
		
		 for(String dbName : mongoDBNameSet)
		 {
			 dbName = dbName + "_fbm";
			 String temp =String.valueOf(updateType)+","+dbName+","+String.valueOf(this.cFID)+","+metaDataInfo.seekPos+","+metaDataInfo.newSeekPos;		
			 flatFileUpdateStrings.add(temp);
		 }
	}

	
	/**
	 * WriteUpdatesToFlatFile has usually closed the writer already, and a second close has no
	 * effect. Nulling it stops Finalize from closing it again.
	 */
	public void CloseFlatFile()
	{		
		try {
               if(flatFileWriter!=null)
               {
                    flatFileWriter.close();
                    flatFileWriter = null;
               }
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
        
        
        /**
         * Reads the flat file line by line and applies each record by its leading type. Type 1
         * covers block offsets, 2 duplicate offsets by checksum, 3 isDel by checksum and 4
         * .bdm/.fbm offsets, sent to MongoDB or the transactional wrapper by dbType. On the SQL
         * path types 2 and 3 only print a message, and unknown types are skipped. Read errors
         * become RuntimeException, which DoVacuum's SQL path catches to roll back.
         */
        public void ProcessFlatFile()
        {
            try {

                FileReader flatFile = new FileReader(flatFileName);
                flatFileReader = new BufferedReader(flatFile);

                String record; //will hold the line
                int rowCount=0;
                int uType;

                while((record = flatFileReader.readLine()) != null)
                {	
                    StringTokenizer fields = new StringTokenizer(record, ",");

                    // The first comma-separated field selects the record type; the rest are
                    // consumed in the order the queuing methods write them.
                    uType = Integer.parseInt((String)fields.nextElement());

                    switch(uType)
                    {
                        case 1: //updateType : dbName, cFID, seekPos, newSeekPos, isDup, isDel
                                    {	
                                    String dbName = (String) fields.nextElement();
                                    int sCFID = Integer.parseInt((String) fields.nextElement());
                                    double skPos = Double.parseDouble((String) fields.nextElement());
                                    double newSkPos = Double.parseDouble((String) fields.nextElement());
                                    int isDupl = Integer.parseInt((String)fields.nextElement());
                                    int isDel = Integer.parseInt((String)fields.nextElement());
                                    if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
                                        mongoDB.UpdateBulkForTheBlock(dbName, isDel, skPos, newSkPos, isDupl, sCFID);
                                    }else{
                                        mySQLTransObj.UpdateBulkForTheBlock(dbName, isDel, skPos, newSkPos, isDupl, sCFID);
                                    }
									// rowCount counts type-1 records only.
									rowCount++;
                            }
                            break;
                        case 2: {
									String dbName = (String) fields.nextElement();
                                    String chksm = (String) fields.nextElement();
                                    double skPos = Double.parseDouble((String) fields.nextElement());
                                    double newSkPos = Double.parseDouble((String) fields.nextElement());
                                    if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
                                        mongoDB.UpdateBulkForUniquesDup(dbName, chksm, skPos, newSkPos);
                                    }else{
                                    	System.out.println(" Case 2: Have to call the equivalent PostGresql Query ");
                                    }
                            break;
                        }
                        case 3: {
                                    String dbName = (String) fields.nextElement();
                                    int cFID = Integer.parseInt((String) fields.nextElement());
                                    String chksm = (String) fields.nextElement();
                                    int isDelf = Integer.parseInt((String)fields.nextElement());
                                    if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
                                        mongoDB.UpdateBulkUniqueIsDel3(dbName, cFID, chksm, isDelf);
                                    }else{
                                    	System.out.println(" Case 2: Have to call the equivalent PostGresql Query "); 
                                    }
                            break;
                        }
                        case 4:
                            {
                            String dbName = (String) fields.nextElement();
                            int cFID = Integer.parseInt((String) fields.nextElement());
                            double skPos = Double.parseDouble((String) fields.nextElement());
                            double newSkPos = Double.parseDouble((String) fields.nextElement());
                            if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
                                mongoDB.UpdateBDMFBMSeekPos(dbName,cFID,skPos,newSkPos);
                            }else{
                                mySQLTransObj.UpdateBDMFBMSeekPos(dbName,cFID,skPos,newSkPos);
                            }

                            break;
                            }
                        default:
                            break;
                    }

                }
                log4j.info("Updated row count for cFID:"+this.cFID +":rowCount:" +rowCount);
                if(flatFileReader!=null)
                {
                    flatFileReader.close();
                    flatFile.close();
                }
            }catch (IOException ex) {
                String error = "Error while reading flat file for db update process :cFID:"+this.cFID +":error:"+ex.getMessage();
                log4j.error(error);
                ex.printStackTrace();
                throw new RuntimeException(error);
            }finally {
                try {
                    if(flatFileReader!=null)
                        flatFileReader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
       }  	
    
	/**
	 * Deletes a chunk whose status is -1. Only after the file delete succeeds are the cloud entry,
	 * the .blkinfo and the database records removed, with the database cleanup run as one
	 * transaction on mySQLTransObj. A missing chunk is only logged.
	 */
	public void DeleteEntireChunkFile() 
	{
		long sql1 = System.currentTimeMillis();
		File chunk = new File(this.chunkName);
				
		if(chunk.exists()){
			
			boolean chunkDeleteStatus = chunk.delete();
			log4j.info("Entire Chunk Deleted status:" + chunkDeleteStatus + ":cFID:" +cFID);
			
			if(chunkDeleteStatus)
			{
                             if (this.m_isObjectRepo)
                             {
                                 int delStatus = mySQL.DeleteFromCloudFileMaster(this.chunkName);
                                 log4j.info("Del status of chunkFile:"+this.chunkName+"::"+delStatus);
                             }
                             DeleteEntireChunkBlockInfo();
                             // All database cleanup for the deleted chunk runs between
                             // BeginTransaction and EndTransaction.
                             mySQLTransObj.BeginTransaction();
                             if(dbType == StartVacuumProcess.MYSQL_AND_MONGO){
				CleanMongoDB();
                             }else{
                                CleanPostgreSQLDB();
                             }
                             DoFlatFileUpdates();
                             mySQLTransObj.DeleteChunk(cFID,chunkRepoID);
                             mySQLTransObj.DeleteMergedChunkEntry(cFID);
                             mySQLTransObj.EndTransaction();
				
				fullyDeletedChunkSize+=chunk.length();
				log4j.info("Done deleting entire CFID:"+cFID+":size:"+chunk.length());
			}
			else
			{
				log4j.error("Unable to delete the chunk :"+cFID);
			}
			
			if(chunkType.equals(".sgcf")){
				blockInfoWriteBuffer = ByteBuffer.allocateDirect(blockMetaDataLength);
				blockInfoWriteBuffer.flip();
				blockInfoWriteBuffer.clear();
				
			}
		}		
		else
		{
		    log4j.error("Chunk File not exists:"+cFID);
		}
		long sql2 = System.currentTimeMillis();
			mySQLUpdateTime += (sql2-sql1);
	}
        
        /**
         * Moves a file with up to five attempts, waiting 20 seconds after each failed one,
         * including the last, so five failures cost 100 seconds. Returns true as soon as a move
         * succeeds.
         */
        public boolean MoveFile(File sourceFile, File targetFile) 
        {
            boolean renameStatus = false;
            int sReAttemptCount = 0;
            int sMaxAttemptCount= 5;
            while(sReAttemptCount < sMaxAttemptCount)
            {
                try
                {    
                   // Fails if the target exists, which is why the callers delete the target first.
                   Files.move(sourceFile.toPath(), targetFile.toPath());
                   renameStatus = true;
                }
                catch(IOException e)
                {
                   e.printStackTrace();
                   log4j.info("Error while renaming the file: cFID:"+ cFID + ": Error:"+e.toString());
                }
                sReAttemptCount++;
                log4j.info("Attempt of File rename from:"+sourceFile.getAbsolutePath() + " to:" + targetFile.getAbsolutePath() + " :status:"+renameStatus + " :: AttemptCount : " +sReAttemptCount);
                if(renameStatus)
                    break;
                try 
                {
                   Thread.sleep(20000); // sleep 20 sec before retry
                } catch (InterruptedException e) 
                {
                   e.printStackTrace();
                }
            }
            return renameStatus;
        }
	
}
