/*
 * Runs StartVacuumProcess for repository 3 in a separate JVM, against MariaDB main and shard
 * databases and the in-process MongoDB server (UseODBC 1). Each test writes chunk files in the
 * work folder, one Mongo document per record keyed by cFID and seek position with an isDel flag,
 * and the shard rows AddChunk adds. It then checks the compacted files, the documents left and the
 * CHUNK_STAT_INFO status. Deleted records are dropped, live ones move up, and their stored and
 * recorded seek positions are rewritten.
 */
package com.talvovik.VacuumProcess;

import static com.talvovik.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

/** The vacuum on the MySQL/MariaDB + MongoDB store (UseODBC="1"), with MongoDB's stand-in. */
public class VacuumMongoTest {

	Connection main, shard;
	DB mongo;
	File dir;

	@Before
	public void SetUp() throws Exception {
		StartStandIns();
		main = MySQL(false);
		shard = MySQL(true);
		Clear(main);
		Clear(shard);
		// The client's default port is 27017, where StartStandIns binds MongoDB; sgmongo is
		// dropped so each test starts with no documents.
		MongoClient client = new MongoClient("127.0.0.1");
		client.dropDatabase("sgmongo");
		mongo = client.getDB("sgmongo");
		dir = WorkDir("vacuum-mongo", "1");
		// Repository 3, type 1, in group 30 with client group 31; AddRepository also registers
		// sgmongo as the repository's Mongo database.
		AddRepository(main, 3, 1, "clientM", "backupM");
	}

	/** Writes the chunk and its records (one per offset, the ones in deleted marked isDel 1). */
	void AddChunkWithRecords(int cFID, String kind, String collection, int status, List<byte[]> records, List<Integer> deleted) throws Exception {
		// Records start right after the 100-byte header, and each position adds the record's
		// length. Sixteen-byte SGCF blocks are 98 + 16 = 114 bytes, giving positions 100, 214 and
		// 328; five-character FBM records are 76 + 5 = 81 bytes, giving 100, 181 and 262.
		int pos = 100;
		for (byte[] record : records) {
			// sPos and sSpos both hold the position as a double, which is why Records prints
			// values such as 100.0.
			mongo.getCollection(collection).insert(new BasicDBObject("cFID", cFID).append("sPos", (double) pos).append("sSpos", (double) pos)
					.append("isDel", deleted.contains(pos) ? 1 : 0));
			pos += record.length;
		}
		Files.write(new File(dir, cFID + kind).toPath(), Chunk(records.toArray(new byte[0][])));
		// The chunk's shard path is its absolute path in the work folder, and the given status
		// goes into CHUNK_STAT_INFO.
		AddChunk(shard, 3, cFID, dir + "/" + cFID + kind, status);
	}

	List<String> Records(String collection, int cFID) {
		List<String> rows = new ArrayList<>();
		// Documents are sorted by sPos ascending and rendered as "sPos:isDel".
		for (DBObject doc : mongo.getCollection(collection).find(new BasicDBObject("cFID", cFID)).sort(new BasicDBObject("sPos", 1)))
			rows.add(doc.get("sPos") + ":" + doc.get("isDel"));
		return rows;
	}

	@Test
	public void SgcfAndFbmChunksAreCompactedWhileAnInterruptedChunkWaits() throws Exception {
		// Only the first block, at 100, is marked deleted.
		AddChunkWithRecords(31, ".sgcf", "block_seek_pos", 0, List.of(SgcfBlock(31, 100, "aaaaaaaaaaaaaaaa"), SgcfBlock(31, 214, "bbbbbbbbbbbbbbbb"),
				SgcfBlock(31, 328, "cccccccccccccccc")), List.of(100));
		AddChunkWithRecords(32, ".fbm", "full_backup_chunk_details", 0, List.of(FbmRecord(32, 100, "full1"), FbmRecord(32, 181, "full2"), FbmRecord(32, 262, "full3")),
				List.of(100));
		// Left at status 2 by an interrupted run; its blocks are all live.
		AddChunkWithRecords(33, ".sgcf", "block_seek_pos", 2, List.of(SgcfBlock(33, 100, "dddddddddddddddd")), List.of());

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "3");

		byte[] sgcf = Files.readAllBytes(new File(dir, "31.sgcf").toPath());
		// 100 + 2 × 114 = 328: the header and the two live blocks.
		assertEquals(100 + 2 * 114, sgcf.length);
		// The block that was at 328 now sits at 214 and stores 214 as its seek position.
		assertEquals(214.0, StoredSeekPos(sgcf, 214, false), 0);
		// The deleted block's document is gone, and the moved block's document now reads 214.
		assertEquals(List.of("100.0:0", "214.0:0"), Records("block_seek_pos", 31));
		byte[] fbm = Files.readAllBytes(new File(dir, "32.fbm").toPath());
		assertEquals(100 + 2 * 81, fbm.length);
		// The record that was at 181 moved to 100; its directory name starts 24 bytes into the
		// record (six ints), at offset 124.
		assertEquals(100.0, StoredSeekPos(fbm, 100, true), 0);
		assertEquals("full2", new String(fbm, 124, 5));
		assertEquals(List.of("100.0:0", "181.0:0"), Records("full_backup_chunk_details", 32));
		// Both compacted chunks end at status 6; chunk 33 stays at 2, which confirms the
		// interrupted chunk is not taken.
		assertEquals(List.of("31,6", "32,6", "33,2"), Rows(shard, "select CHUNK_FILE_ID, STATUS from CHUNK_STAT_INFO order by 1"));

		// A record moved by the first vacuum is kept by the next one.
		mongo.getCollection("full_backup_chunk_details").update(new BasicDBObject("cFID", 32).append("sPos", 100.0),
				new BasicDBObject("$set", new BasicDBObject("isDel", 1)));
		// The record that now sits at 100 is marked deleted, so the second run moves the record at
		// 181 up to 100.
		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "3");

		fbm = Files.readAllBytes(new File(dir, "32.fbm").toPath());
		// One record is left: 100 + 81 bytes.
		assertEquals(100 + 81, fbm.length);
		assertEquals(100.0, StoredSeekPos(fbm, 100, true), 0);
		assertEquals("full3", new String(fbm, 124, 5));
		assertEquals(List.of("100.0:0"), Records("full_backup_chunk_details", 32));
	}

	@Test
	public void ABdmChunkFirstInTheRunIsCompacted() throws Exception {
		// Each four-character BDM record is 61 + 4 = 65 bytes, giving positions 100 and 165; the
		// first is deleted.
		AddChunkWithRecords(34, ".bdm", "backup_directories_chunk_details", 0, List.of(BdmRecord(34, 100, "dirA"), BdmRecord(34, 165, "dirB")),
				List.of(100));

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "3");

		byte[] bdm = Files.readAllBytes(new File(dir, "34.bdm").toPath());
		// The remaining record's name starts after five ints, at 100 + 20 = 120.
		assertEquals(100 + 65, bdm.length);
		assertEquals("dirB", new String(bdm, 120, 4));
		assertEquals(List.of("34,6"), Rows(shard, "select CHUNK_FILE_ID, STATUS from CHUNK_STAT_INFO"));
	}

	@Test
	public void AChunkWithEveryBlockDeletedIsRemoved() throws Exception {
		// The chunk's only block is deleted; the one-byte .blkinfo file must be removed along with
		// it.
		AddChunkWithRecords(35, ".sgcf", "block_seek_pos", 0, List.of(SgcfBlock(35, 100, "eeeeeeeeeeeeeeee")), List.of(100));
		Files.write(new File(dir, "35.blkinfo").toPath(), new byte[] { 1 });

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "3");

		assertFalse(new File(dir, "35.sgcf").exists());
		assertFalse(new File(dir, "35.blkinfo").exists());
		assertEquals(List.of(), Records("block_seek_pos", 35));
		// The chunk's SG_CHUNK_FILE_MASTER row is removed along with its file.
		assertEquals(List.of(), Rows(shard, "select * from SG_CHUNK_FILE_MASTER"));
	}

	/**
	 * A sharded backup (plugin types 47 and 67) of an object repository is vacuumed on this store
	 * too; a chunk already in the local cache is vacuumed where it is.
	 */
	@Test
	public void AShardedBackupOfAnObjectRepositoryIsCompacted() throws Exception {
		// Plugin type 47 with repository type 11; the chunk's path already points into the work
		// folder, so it is compacted where it is.
		Update(main, "update BACKUP_GROUP_DETAILS set BACKUP_PLUGIN_TYPE=47");
		Update(main, "update SG_CHUNK_REPOSITORY_DETAILS set REPOSITORY_TYPE=11");
		AddChunkWithRecords(36, ".sgcf", "block_seek_pos", 0, List.of(SgcfBlock(36, 100, "ffffffffffffffff"), SgcfBlock(36, 214, "gggggggggggggggg")),
				List.of(100));

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "3");

		// Header plus the one live block: 100 + 114.
		assertEquals(100 + 114, new File(dir, "36.sgcf").length());
		assertEquals(List.of("100.0:0"), Records("block_seek_pos", 36));
	}

	/** The main Mongo database name comes from the second NoSQL element, or defaults when the host is registered. */
	@Test
	public void TheMainMongoDatabaseNameComesFromTheSettings() throws Exception {
		// This replaces the copied settings with two NoSQL elements.
		Files.writeString(new File(dir, "conf/SGFSConf.xml").toPath(),
				"<SGFSConf><NoSQL ServerName=\"127.0.0.1\" DatabaseName=\"first\"/><NoSQL DatabaseName=\"second\"/></SGFSConf>");
		String out = Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "3");
		// With no MONGO_SERVERS row, the database name comes from the second NoSQL element.
		assertTrue(out, out.contains("$$$ Mongo DB name :second"));

		// Once a MONGO_SERVERS row exists, the name logged is sgserver instead, and never null.
		Update(main, "insert into MONGO_SERVERS values (1,'127.0.0.1')");
		out = Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "3");
		assertTrue(out, out.contains("$$$ Mongo DB name :sgserver"));
		assertFalse(out, out.contains("$$$ Mongo DB name :null"));
	}

	/** One .bdm record: 61 bytes plus the directory name. */
	static byte[] BdmRecord(int cFID, int seekPos, String dirName) {
		// The leading int is the record length without itself: 61 + n − 4 = 57 + n; the seek
		// position and cFID follow the name and its fixed fields.
		ByteBuffer b = ByteBuffer.allocate(61 + dirName.length()).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(57 + dirName.length()).putInt(1).putInt(2).putInt(3).putInt(dirName.length()).put(dirName.getBytes()).putInt(9).put((byte) 0)
				.putInt(0).putInt(4).put("STAT".getBytes()).putInt(0).putDouble(seekPos).putInt(cFID).putInt(1).putInt(1);
		return b.array();
	}
}
