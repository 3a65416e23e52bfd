/*
 * Wraps the legacy MongoDB Java driver for a block store. SetDBandCollectionName resolves a host
 * from a MySQL shard lookup or an XML config, reuses one cached client per host, and selects the
 * working database and collection. The Update/Clean methods either queue ordered bulk writes into
 * slots of bulkOp, looked up through mongoDBBulkMap, or write straight to the selected collection.
 * Most methods read or reassign the shared db and collection fields, so a query acts on whichever
 * collection was selected last. A bulk cycle is: connect, InitializeBulkOperation, queue updates,
 * ExecuteBulkOperations, then Reset; Finalize closes every cached client.
 */
package com.talvovik.BDRMongoDB;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteOperation;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MongoDBWrapper {
	public MongoClient mongoDB = null;
	public DB db;
	public DBCollection collection = null;
	/**
	 * Queued ordered batches, one per target collection; its length is fixed at three times the
	 * database count whenever it is allocated, enough for the three collections of each plain
	 * database.
	 */
	BulkWriteOperation bulkOp[];
	BulkWriteOperation bulkDel;
	BulkWriteOperation bulkDelDedupe;
	/**
	 * Maps a database name, or that name plus "_bdm" or "_fbm" for its two chunk-detail
	 * collections, to its slot in bulkOp.
	 */
	HashMap<String, Integer> mongoDBBulkMap;
	HashMap<String, Boolean> mongoDBIndexMap;

	/**
	 * Slots touched by UpdateBDMFBMSeekPos; cleared by Reset.
	 */
	TreeSet<Integer> usedMongoIDs = new TreeSet<>();
	int bulkDBSize;
	int bulkDelFlag = 0;
	int bulkDedupeFlag = 0;
	/**
	 * Next free slot in bulkOp; bulkDBSize keeps the count left by InitializeBulkOperation while
	 * this one keeps growing.
	 */
	int bulkDBCount = 0;
	String mongoDBName;
	/**
	 * One client per host name, so repeated SetDBandCollectionName calls for the same host share a
	 * connection.
	 */
	Map<String, MongoClient> mongoHostConn;

	public MongoDBWrapper() {
		mongoDBBulkMap = new HashMap<String, Integer>();
		mongoDBIndexMap = new HashMap<String, Boolean>();
		mongoHostConn = new TreeMap<>();
	}

	public void Initialize() {
	}

	/**
	 * Clears the slot map and counters but keeps the bulkOp array and cached clients, so later
	 * batches are created again from slot 0 by InitializeBulkOperationForDB.
	 */
	public void Reset() {
		mongoDBBulkMap.clear();
		usedMongoIDs.clear();
		bulkDBSize = 0;
		bulkDelFlag = 0;
		bulkDedupeFlag = 0;
		bulkDBCount = 0;
	}

	/**
	 * The mongoDB field still refers to a closed client after this until SetDBandCollectionName
	 * runs again.
	 */
	public void Finalize() {
		for (Map.Entry<String, MongoClient> iter : mongoHostConn.entrySet()) {
			iter.getValue().close();
		}
		mongoHostConn.clear();
	}

	public void AddIndexesToMongoDB() {
		// Field order matches the queries below: equality on cFID and isDel, then a range on sPos.
		collection.ensureIndex(new BasicDBObject("cFID", 1).append("isDel", 1).append("sPos", 1));
	}

	/**
	 * Returns the sPos of each document for the chunk and isDel value whose position lies in the
	 * inclusive range; for example, a range of 0 to 4096 includes both ends.
	 */
	public ArrayList<Double> getSeekPosSet(int cFID, int startOffset, int endOffset, int isDel, int isDup) {
		ArrayList<Double> SeekPosList = new ArrayList<Double>();

		BasicDBObject query = new BasicDBObject("cFID", cFID).append("isDel", isDel).append("sPos",
				new BasicDBObject("$gte", startOffset).append("$lte", endOffset));
		BasicDBObject toFind = new BasicDBObject("sPos", 1);
		DBCursor cursor = collection.find(query, toFind);
		Double seekPos = 0.0;
		while (cursor.hasNext()) {
			DBObject doc = cursor.next();
			// Parsing through toString yields a Double whether sPos was stored as an integer or a
			// double.
			seekPos = Double.valueOf(doc.get("sPos").toString());
			SeekPosList.add(seekPos);
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return SeekPosList;
	}

	/**
	 * Same query as getSeekPosSet, but hands back the open cursor, which the caller must close.
	 */
	public DBCursor getSeekPosSetFBMBDM(int sCFID, int startOffset, int endOffset, int isDel) {

		BasicDBObject query = new BasicDBObject("cFID", sCFID).append("isDel", isDel).append("sPos",
				new BasicDBObject("$gte", startOffset).append("$lte", endOffset));
		BasicDBObject toFind = new BasicDBObject("sPos", 1);
		DBCursor cursor = collection.find(query, toFind);
		return cursor;
	}

	public long GetTotalBlockCountForDB() {
		// Documents that have no sBID field do not match $gt, so only blocks with an sBID of at
		// least 0 are counted.
		BasicDBObject query = new BasicDBObject("sBID", new BasicDBObject("$gt", -1));
		return collection.count(query);
	}

	public String GetMongoDBName() {
		return mongoDBName;
	}

	public void SetDBandCollectionName(String dbN, String collN) {
		String mongohostName = "";
		MySQLWrapper mySQL = new MySQLWrapper();
		mySQL.SetRepoID(1);
		mySQL.Initialize("", 0);
		// The shard table of repository 1 is consulted first; an empty or null result falls
		// through to the config file.
		mongohostName = mySQL.GetShardMongoDBHostName(dbN);
		mySQL.Finalize();
		// The XML config and the "localhost" default are used only when the shard lookup finds no
		// host name; the database name falls back to "sgserver" either way.
		if (mongohostName == null || mongohostName.length() <= 0) {
			try {
				File xmlConfFile = new File("conf/SGFSConf.xml");
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities in the config file
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setXIncludeAware(false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(xmlConfFile);
				// The first NoSQL element supplies the server name and the second the database
				// name.
				Element dbEle = (Element) doc.getElementsByTagName("NoSQL").item(0);
				Element mongoDbEle = (Element) doc.getElementsByTagName("NoSQL").item(1);
				if (dbEle != null) {
					mongohostName = dbEle.getAttribute("ServerName");
				}
				if (mongoDbEle != null) {
					mongoDBName = mongoDbEle.getAttribute("DatabaseName");
				}
			} catch (Exception e) {
			}
			if (mongohostName.length() <= 0) {
				mongohostName = "localhost";
			}
		}
		// mongoDBName keeps any earlier value across calls, so the default applies only while it
		// is still unset.
		if (mongoDBName == null || mongoDBName.length() <= 0) {
			mongoDBName = "sgserver";
		}
		System.out.println("$$$ Mongo host name :" + mongohostName);
		System.out.println("$$$ Mongo DB name :" + mongoDBName);
		try {
			if (mongoHostConn.containsKey(mongohostName)) {
				mongoDB = mongoHostConn.get(mongohostName);
			} else {
				// Index map and bulk array are set up only when a new client is made; a cached
				// client keeps the bulkOp array from before.
				mongoDB = new MongoClient(mongohostName);

				InitializeIndexMap();
				List<String> mongoDBNames = mongoDB.getDatabaseNames();
				bulkOp = new BulkWriteOperation[mongoDBNames.size() * 3];
				mongoHostConn.put(mongohostName, mongoDB);
			}
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
			throw new RuntimeException("Error while connecting to the Mongo host :" + mongohostName + ":error:" + ex.getMessage());
		}
		// The database and collection are selected on every call, whether the client is new or
		// cached.
		db = mongoDB.getDB(dbN);
		collection = db.getCollection(collN);
	}

	public void InitializeIndexMap() {
		List<String> mongoDBNames = mongoDB.getDatabaseNames();
		for (String dbNm : mongoDBNames) {
			mongoDBIndexMap.put(dbNm, false);
		}
	}

	/**
	 * Rebuilds every batch from the current list of database names, and leaves db and collection
	 * pointing at the last collection it visited.
	 */
	public void InitializeBulkOperation() {
		List<String> mongoDBNames = mongoDB.getDatabaseNames();
		bulkOp = new BulkWriteOperation[mongoDBNames.size() * 3];
		int i = 0;
		for (String dbNm : mongoDBNames) {
			// The blockinfo and dedupedb tests must come first, since those names also contain
			// mongoDBName plus "_" and would otherwise get three seek-pos slots. For example, with
			// mongoDBName "sgserver", "sgserver_blockinfo_3" gets one block_info slot, while
			// "sgserver_7" gets slots keyed "sgserver_7", "sgserver_7_bdm" and "sgserver_7_fbm".
			if (dbNm.contains(mongoDBName + "_blockinfo_")) {
				db = mongoDB.getDB(dbNm);
				collection = db.getCollection("block_info");
				bulkOp[i] = collection.initializeOrderedBulkOperation();
				mongoDBBulkMap.put(dbNm, i);
				++i;
			} else if (dbNm.contains(mongoDBName + "_dedupedb_")) {
				db = mongoDB.getDB(dbNm);
				collection = db.getCollection("block_check_sum");
				bulkOp[i] = collection.initializeOrderedBulkOperation();
				mongoDBBulkMap.put(dbNm, i);
				++i;
			} else if (dbNm.contains(mongoDBName + "_")) {
				db = mongoDB.getDB(dbNm);
				collection = db.getCollection("block_seek_pos");
				bulkOp[i] = collection.initializeOrderedBulkOperation();
				mongoDBBulkMap.put(dbNm, i);
				++i;
				db = mongoDB.getDB(dbNm);
				collection = db.getCollection("backup_directories_chunk_details");
				bulkOp[i] = collection.initializeOrderedBulkOperation();
				mongoDBBulkMap.put(dbNm + "_bdm", i);
				++i;
				db = mongoDB.getDB(dbNm);
				collection = db.getCollection("full_backup_chunk_details");
				bulkOp[i] = collection.initializeOrderedBulkOperation();
				mongoDBBulkMap.put(dbNm + "_fbm", i);
				++i;
			}
		}
		// bulkDBSize counts only the batches created here; databases that match none of the
		// patterns get no slot. Later names go through InitializeBulkOperationForDB from the next
		// free slot.
		bulkDBSize = i;
		bulkDBCount = i;
	}

	/**
	 * Creates a batch only for a key not yet in the map; the suffix picks the collection and is
	 * removed to get the database name. For example, "sgserver_7_fbm" maps to database
	 * "sgserver_7" and collection full_backup_chunk_details, and any name without a suffix maps to
	 * block_seek_pos. The slot must lie within the current length of bulkOp.
	 */
	public void InitializeBulkOperationForDB(String dbName) {
		if (!mongoDBBulkMap.containsKey(dbName)) {
			if (dbName.contains("_fbm")) {
				db = mongoDB.getDB(dbName.substring(0, dbName.indexOf("_fbm")));
				collection = db.getCollection("full_backup_chunk_details");
				bulkOp[bulkDBCount] = collection.initializeOrderedBulkOperation();
			} else if (dbName.contains("_bdm")) {
				db = mongoDB.getDB(dbName.substring(0, dbName.indexOf("_bdm")));
				collection = db.getCollection("backup_directories_chunk_details");
				bulkOp[bulkDBCount] = collection.initializeOrderedBulkOperation();
			} else {
				db = mongoDB.getDB(dbName);
				collection = db.getCollection("block_seek_pos");
				bulkOp[bulkDBCount] = collection.initializeOrderedBulkOperation();
			}

			// The new slot is taken from bulkDBCount, which InitializeBulkOperation moves past
			// its own slots and only Reset sets back to zero.
			mongoDBBulkMap.put(dbName, bulkDBCount);
			bulkDBCount++;
		}
	}

	/**
	 * Queues one updateOne whose filter and new values depend on the database name pattern.
	 * Nothing is written until ExecuteBulkOperations runs.
	 */
	public void UpdateBulkForTheBlock(String dbNm, int isDel, double skPos, double newSkPos, int isDupl, int cFID) {
		InitializeBulkOperationForDB(dbNm);
		int i = mongoDBBulkMap.get(dbNm);
		if (dbNm.contains(mongoDBName + "_blockinfo_")) {

			if (isDupl == 0) {
				// Exact double comparison: sSpos is written only when the position actually
				// changes.
				if (skPos == newSkPos) {
					// Markers -1 (from isDup 0) and 2 (from other values) are what
					// RevertIsDupChanges maps back to 0 and 1.
					bulkOp[i]
							.find(new BasicDBObject("sCFID", cFID).append("sSpos", skPos).append("isDup", isDupl))
							.updateOne(new BasicDBObject("$set", new BasicDBObject("isDup", -1))); // isDup is set to -1
				} else {
					bulkOp[i].find(
							new BasicDBObject("sCFID", cFID).append("sSpos", skPos).append("isDup", isDupl)).updateOne(
									new BasicDBObject("$set", new BasicDBObject("isDup", -1).append("sSpos", newSkPos))); // isDup is set to -1
				}
			} else {
				if (skPos == newSkPos) {
					bulkOp[i]
							.find(new BasicDBObject("sCFID", cFID).append("sSpos", skPos).append("isDup", isDupl))
							.updateOne(new BasicDBObject("$set", new BasicDBObject("isDup", 2))); // isDup is set to 2
				} else {
					bulkOp[i].find(
							new BasicDBObject("sCFID", cFID).append("sSpos", skPos).append("isDup", isDupl)).updateOne(
									new BasicDBObject("$set", new BasicDBObject("isDup", 2).append("sSpos", newSkPos))); // isDup is set to 2
				}

			}
		} else if (dbNm.contains(mongoDBName + "_dedupedb_")) {
			// A live dedupe entry (isDel 0) is marked -1, which RevertIsDelChanges turns back to
			// 0.
			if (skPos != newSkPos) {
				bulkOp[i]
						.find(new BasicDBObject("cFID", cFID).append("sPos", skPos).append("isDel", 0))
						.updateOne(new BasicDBObject("$set", new BasicDBObject("isDel", -1).append("sPos", newSkPos))); // isDel is set to -1
			} else {
				bulkOp[i].find(new BasicDBObject("cFID", cFID).append("sPos", skPos).append("isDel", 0))
						.updateOne(new BasicDBObject("$set", new BasicDBObject("isDel", -1))); // isDel is set to -1
			}

		} else {
			// With isDupl 0, both sPos and sSpos move and isDel is kept; otherwise only sSpos
			// moves and the document is marked isDel -1.
			if (isDupl == 0) {
				bulkOp[i].find(new BasicDBObject("cFID", cFID).append("isDel", isDel).append("sPos", skPos))
						.updateOne(new BasicDBObject("$set", new BasicDBObject("sPos", newSkPos).append("sSpos", newSkPos)));
			} else {
				bulkOp[i]
						.find(new BasicDBObject("cFID", cFID).append("sPos", skPos).append("isDel", isDel))
						.updateOne(new BasicDBObject("$set", new BasicDBObject("isDel", -1).append("sSpos", newSkPos))); // isDel is set to -1
			}
		}
	}

	public void UpdateBulkForUniquesDup(String dbName, String chksm, double skPos, double newSkPos) {
	}

	public void UpdateBulkUniqueIsDel3(String dbName, int cFID, String chksm, int isDelf) {
	}

	/**
	 * Every batch named in the map is run in turn; the per-batch catch skips a batch that has no
	 * queued operations or has already run, instead of stopping the loop. A batch that fails to
	 * write does not stop the others either, but its error is thrown once all have run.
	 */
	public void ExecuteBulkOperations() {
		// Only the last MongoException is rethrown; earlier ones are just printed.
		MongoException failure = null;
		try {
			for (Map.Entry<String, Integer> entry : mongoDBBulkMap.entrySet()) {
				try {
					bulkOp[entry.getValue()].execute();
				} catch (IllegalStateException e) {
				} catch (MongoException me) {
					me.printStackTrace();
					failure = me;
				}
			}
		} catch (MongoException me) {
			me.printStackTrace();
			failure = me;
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Looks up the mID of the block at this chunk and position in the current collection; a
	 * matching document is expected.
	 */
	public String GetDBNameForBlock(int chunkFID, double seekPos) {
		BasicDBObject query = new BasicDBObject("cFID", chunkFID).append("sPos", seekPos);
		DBObject doc = collection.findOne(query);
		String mDBName = (String) doc.get("mID");

		System.out.println(mDBName);
		return mDBName;
	}

	public ArrayList<String> GetDBNamesForDuplicates(String cksm) {
		ArrayList<String> dbNameStr = new ArrayList<String>();
		BasicDBObject query = new BasicDBObject("chkSum", cksm).append("isDup", 1);

		// Each distinct mID of a duplicate entry becomes a database name; for example, mID 7 with
		// mongoDBName "sgserver" gives "sgserver_7".
		ArrayList<Integer> dbNamesList = (ArrayList<Integer>) collection.distinct("mID", query);
		for (int dbID : dbNamesList) {
			dbNameStr.add(mongoDBName + "_" + dbID);
		}
		return dbNameStr;

	}

	public void CleanAllDeletedBlocks(int sCFID, String dbName) {
		InitializeBulkOperationForDB(dbName);
		int i = mongoDBBulkMap.get(dbName);
		// Queued rather than immediate: every isDel 1 document of the chunk is removed when the
		// batch executes.
		bulkOp[i].find(new BasicDBObject("cFID", sCFID).append("isDel", 1)).remove();
	}

	public void CleanAllDeletedBlocksInDedupeDB(int sCFID) {
		// Runs at once on the current collection, without going through a batch.
		collection.remove(new BasicDBObject("cFID", sCFID).append("isDel", 0));
	}

	public void CleanAllDeletedBlocksInBlockInfo(int sCFID) {
		// Removes the chunk's isDup 1 and 0 entries at once; entries marked -1 or 2 by
		// UpdateBulkForTheBlock remain.
		collection.remove(new BasicDBObject("sCFID", sCFID).append("isDup", 1));
		collection.remove(new BasicDBObject("sCFID", sCFID).append("isDup", 0));
	}

	public void RevertIsDelChanges() {
		// Undoes the temporary markers across the whole current collection: -1 goes back to 0 and
		// 3 goes back to 1.
		collection.updateMulti(new BasicDBObject("isDel", -1), new BasicDBObject("$set", new BasicDBObject("isDel", 0)));
		collection.updateMulti(new BasicDBObject("isDel", 3), new BasicDBObject("$set", new BasicDBObject("isDel", 1)));
	}

	public void RevertIsDupChanges(int sCFID) {
		// Applies to every marked document in the current collection: -1 goes back to 0 and 2 goes
		// back to 1.
		collection.updateMulti(new BasicDBObject("isDup", -1),
				new BasicDBObject("$set", new BasicDBObject("isDup", 0)));
		collection.updateMulti(new BasicDBObject("isDup", 2),
				new BasicDBObject("$set", new BasicDBObject("isDup", 1)));
	}

	public void UpdateBDMFBMSeekPos(String dbName, int cFID, double skPos, double newSkPos) {
		InitializeBulkOperationForDB(dbName);
		int i = mongoDBBulkMap.get(dbName);
		// Records the slot so that it is known to hold queued writes.
		usedMongoIDs.add(i);
		bulkOp[i].find(new BasicDBObject("cFID", cFID).append("sPos", skPos).append("isDel", 0)).updateOne(
				new BasicDBObject("$set", new BasicDBObject("sPos", newSkPos).append("isDel", -1)));
	}

	/**
	 * Two steps: find the chunks that have any isDel 1 block, then group all blocks of those
	 * chunks by cFID with a total count and a sum of isDel. For example, isDel values 1, 1 and 0
	 * give totBlocks 3 and delBlocks 2; marker values such as -1 or 3 would also enter that sum.
	 * Returns null when no chunk has deletions.
	 */
	public Cursor getBlockCountsAndCFID() {
		System.out.println("Going to Fetch distinct chunkFileID with ISDEL = 1 :" );
		long startTime = System.currentTimeMillis();
		Vector<Integer> chunkIDVector = new Vector<Integer>();
		BasicDBObject query = new BasicDBObject("isDel", new BasicDBObject("$eq", 1));
		ArrayList<Integer> chunkNamesList = (ArrayList<Integer>) collection.distinct("cFID", query);
		long endTime = System.currentTimeMillis();
		long totalTimetaken = endTime - startTime;
		System.out.println("Time Taken to Fetch distinct chunkFileID with ISDEL = 1 :" + totalTimetaken + "::chunkNamesList.size()::"+ chunkNamesList.size());
		Cursor outVar = null;
		if(chunkNamesList.size() != 0 ) {
			for (int cID : chunkNamesList) {
				chunkIDVector.add(cID);
			}
			BasicDBList list = new BasicDBList();
			for (int i = 0; i < chunkIDVector.size(); i++) {
				// One equality per chunk id inside a single $or; the list grows with the number of
				// chunks.
				BasicDBObject matchvariable = new BasicDBObject("cFID", new BasicDBObject("$eq", chunkIDVector.get(i)));
				list.add(matchvariable);
			}
			
			long sTime = System.currentTimeMillis();
			DBObject matchStage  = new BasicDBObject("$match", new BasicDBObject("$or", list));			
			DBObject groupStage  = new BasicDBObject("$group", (new BasicDBObject("_id", "$cFID").append("totBlocks", new BasicDBObject("$sum", 1 )).append("delBlocks", new BasicDBObject("$sum", "$isDel"))));			
			List<DBObject> pipeList = Arrays.asList(matchStage, groupStage);
			// Cursor output with allowDiskUse lets the group stage work on results too large to
			// hold in memory.
			AggregationOptions aggregrationOptions = AggregationOptions.builder().outputMode(AggregationOptions.OutputMode.CURSOR).allowDiskUse(true).build();
			outVar = collection.aggregate(pipeList,aggregrationOptions);
			long eTime = System.currentTimeMillis();
			long totalTime = eTime - sTime;
			System.out.println("Time Taken to Fetch TotalBlocksCount with ISDel blocks::"+ totalTime );
			
			return outVar;
		}else {
			return outVar;
		}

	}

	/**
	 * Same distinct query as the first step of getBlockCountsAndCFID, returned as a list.
	 */
	public ArrayList<Integer> GetDistinctDeletedCFIDs() {
		System.out.println("Going to Fetch distinct chunkFileID with ISDEL = 1 :" );
		long startTime = System.currentTimeMillis();
		BasicDBObject query = new BasicDBObject("isDel", new BasicDBObject("$eq", 1));
		ArrayList<Integer> chunkNamesList = (ArrayList<Integer>) collection.distinct("cFID", query);
		long endTime = System.currentTimeMillis();
		long totalTimetaken = endTime - startTime;
		System.out.println("Time Taken to Fetch distinct chunkFileID with ISDEL = 1 :" + totalTimetaken + "::chunkNamesList.size()::"+ chunkNamesList.size());
		return chunkNamesList;
	}

	public String GetCorrespondingCollection(String chunkName) {
		String tableName = "";
		// The ".sgcf" test runs before ".fbm", and any other name, including one with neither
		// extension, maps to backup_directories_chunk_details; for example, "a.fbm" gives
		// full_backup_chunk_details.
		if (chunkName.contains(".sgcf")) {
			tableName = "block_seek_pos";

		}

		else if (chunkName.contains(".fbm")) {
			tableName = "full_backup_chunk_details";
		} else {
			tableName = "backup_directories_chunk_details";
		}
		return tableName;
	}

	public long GetDeletedBlockCount(String chunkName, Integer cFID) {
		String collN = GetCorrespondingCollection(chunkName);
		// Reassigns the shared collection field, so later calls that use collection act on this
		// one.
		collection = db.getCollection(collN);
		long deletedCount = 0;
		BasicDBObject query = new BasicDBObject("cFID", cFID).append("isDel", 1);
		deletedCount = collection.count(query);
		return deletedCount;

	}

	public long GetTotalBlockCount(String chunkName, Integer cFID) {
		String collN = GetCorrespondingCollection(chunkName);
		// Also reassigns the shared collection; the count includes blocks of any isDel value.
		collection = db.getCollection(collN);
		long totalCount = 0;
		BasicDBObject query = new BasicDBObject("cFID", cFID);
		totalCount = collection.count(query);
		return totalCount;
	}
	

}
