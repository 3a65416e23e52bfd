/*
 * Runs StartVacuumProcess against the PostgreSQL main database and its sgshard schema, with
 * repository 2 from AddRepository. The tests check chunk files, BLOCK_SEEK_POS rows,
 * CHUNK_STAT_INFO status, VACUUM_REPORT rows and logs. The cases are a local chunk, a chunk
 * fetched from object storage and put back, a fully deleted chunk, resuming from saved statuses,
 * mixed block layouts, a rotated repository, runs that stop early, the full-backup comparison with
 * S3 and the direct MySQLWrapper query for valid chunks. SetUp does not start the local S3 and
 * MongoDB servers, so the tests that need S3 call StartStandIns themselves.
 */
package com.talvovik.VacuumProcess;

import static com.talvovik.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The vacuum on the PostgreSQL store (UseODBC="2"), run as the README runs StartVacuumProcess. */
public class VacuumPostgresTest {

	Connection main, shard;
	File dir;

	@Before
	public void SetUp() throws Exception {
		main = Postgres(false);
		shard = Postgres(true);
		Clear(main);
		Clear(shard);
		dir = WorkDir("vacuum-pg", "2");
		AddRepository(main, 2, 1, "clientA", "backupA");
	}

	/**
	 * Writes three 114-byte blocks (98 bytes of framing plus the 16-character data) at 100, 214
	 * and 328, for 442 bytes in all. It also writes a one-byte .blkinfo file and a status-0 chunk,
	 * and marks ISDEL 1 on the rows whose position is listed in deleted.
	 */
	byte[] WriteChunk(int cFID, int... deleted) throws Exception {
		byte[][] blocks = new byte[3][];
		for (int i = 0; i < 3; i++) {
			int pos = 100 + 114 * i;
			blocks[i] = SgcfBlock(cFID, pos, "block-data-" + i + "-abc");
			// Both position columns get pos; the last value is the ISDEL flag.
			Update(shard, "insert into BLOCK_SEEK_POS values (?,1,?,?,?,?)", cFID, i, pos, pos, Arrays.stream(deleted).anyMatch(d -> d == pos) ? 1 : 0);
		}
		byte[] chunk = Chunk(blocks);
		Files.write(new File(dir, cFID + ".sgcf").toPath(), chunk);
		Files.write(new File(dir, cFID + ".blkinfo").toPath(), new byte[] { 1 });
		AddChunk(shard, 2, cFID, dir + "/" + cFID + ".sgcf", 0);
		return chunk;
	}

	@Test
	public void LiveBlocksMoveUpAndTheDeletedOnesGo() throws Exception {
		// Only the middle block, at 214, is deleted.
		byte[] before = WriteChunk(21, 214);

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "2");

		byte[] after = Files.readAllBytes(new File(dir, "21.sgcf").toPath());
		assertEquals(100 + 2 * 114, after.length);
		// The header and the first block, bytes 0 to 214, are untouched.
		assertArrayEquals(Arrays.copyOfRange(before, 0, 214), Arrays.copyOfRange(after, 0, 214));
		// The last block moves from 328 to 214. Bytes 64 to 72 hold its seek position, which the
		// vacuum rewrites, so the comparison starts at 72.
		assertArrayEquals(Arrays.copyOfRange(before, 328 + 72, 442), Arrays.copyOfRange(after, 214 + 72, 328));
		assertEquals(214.0, StoredSeekPos(after, 214, false), 0);
		// The deleted row is gone, and the moved block's row is updated from 328 to 214.
		assertEquals(List.of("100,100,0", "214,214,0"), Rows(shard, "select SPOS, SSPOS, ISDEL from BLOCK_SEEK_POS order by SPOS"));
		assertEquals(List.of("6"), Rows(shard, "select STATUS from CHUNK_STAT_INFO"));
		// The report reads 442 bytes before, 328 after, and 442 − 328 = 114 saved.
		assertEquals(List.of("2,21,442,328,114"), Rows(main, "select REPOSITORY_ID, CHUNK_FILE_ID, SIZE_BEFORE, SIZE_AFTER, SPACE_SAVED from VACUUM_REPORT"));
		// The log goes under the client and backup group names that AddRepository created.
		assertTrue(new File(dir, "log/clientA/backupA/Vacuum.log").exists());
	}

	@Test
	public void AnObjectStorageChunkIsFetchedCompactedAndPutBack() throws Exception {
		StartStandIns();
		// Global repository 9 caches its chunks under <dir>/s3cache; chunk keys start with the StoreGrid ID.
		Update(main, "update SG_CHUNK_REPOSITORY_DETAILS set REPOSITORY_TYPE=11, GLOBAL_REPO_ID=9 where REPOSITORY_ID=2");
		Update(main, "insert into SG_CHUNK_REPOSITORY_DETAILS values (9,'objectrepo',11,0,0,0)");
		Update(main, "insert into SG_REPOSITORY_PATH_DETAILS values (9,?)", dir + "/s3cache/sgnode1");
		AddObjectStorage(main, 9, "vacuum-bucket", "local-identity", "local-credential");
		// The block at 100 is deleted; the chunk is then copied to S3 under sgnode1/r.
		byte[] before = WriteChunk(23, 100);
		new File(dir, "s3cache/r").mkdirs();
		S3().putObject("vacuum-bucket", "sgnode1/r/23.sgcf", new File(dir, "23.sgcf"));
		S3().putObject("vacuum-bucket", "sgnode1/r/23.blkinfo", new File(dir, "23.blkinfo"));
		// The shard path now points into the cache folder, where no copy of the chunk exists, so
		// the vacuum has to fetch it from S3.
		Update(shard, "update SG_CHUNK_FILE_MASTER set CHUNK_FILE_PATH=?", dir + "/s3cache/r/23.sgcf");

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "2");

		byte[] after = S3().getObject("vacuum-bucket", "sgnode1/r/23.sgcf").getObjectContent().readAllBytes();
		// The block that was at 214 now starts at 100; bytes 64 to 72 hold the rewritten seek
		// position and are skipped.
		assertArrayEquals(Arrays.copyOfRange(before, 214 + 72, 328), Arrays.copyOfRange(after, 100 + 72, 214));
		assertEquals(100.0, StoredSeekPos(after, 100, false), 0);
		assertTrue(S3().doesObjectExist("vacuum-bucket", "sgnode1/r/23.blkinfo"));
		// The vacuum removes the cache copies once the compacted chunk is back in S3.
		assertFalse(new File(dir, "s3cache/r/23.sgcf").exists());
		assertFalse(new File(dir, "s3cache/r/23.blkinfo").exists());
		assertEquals(List.of("6"), Rows(shard, "select STATUS from CHUNK_STAT_INFO"));
	}

	@Test
	public void AChunkWithEveryBlockDeletedIsRemoved() throws Exception {
		WriteChunk(22, 100, 214, 328);

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "2");

		assertFalse(new File(dir, "22.sgcf").exists());
		assertFalse(new File(dir, "22.blkinfo").exists());
		assertEquals(List.of(), Rows(shard, "select * from BLOCK_SEEK_POS"));
		assertEquals(List.of(), Rows(shard, "select * from SG_CHUNK_FILE_MASTER"));
		assertEquals(List.of(), Rows(shard, "select * from CHUNK_STAT_INFO"));
	}

	/** The full backup comparison with S3: one backup whose full backups agree with S3, one whose count differs. */
	@Test
	public void FullBackupCountsAreComparedWithS3() throws Exception {
		StartStandIns();
		// Repository row 0 (type 11) points at object storage 8; repositories 4 and 5 share the
		// /data/sgcluster path.
		AddObjectStorage(main, 8, "compare-bucket", "local-identity", "local-credential");
		Update(main, "insert into SG_CHUNK_REPOSITORY_DETAILS values (0,'compare',11,8,0,0)");
		AddRepository(main, 4, 11, "clientD", "backupD");
		AddRepository(main, 5, 11, "clientE", "backupE");
		Update(main, "insert into SG_REPOSITORY_PATH_DETAILS values (4,'/data/sgcluster'),(5,'/data/sgcluster')");
		// The database holds two full backups for backupD and one for backupE.
		Update(shard, "insert into FULL_BACKUP_DETAILS values (1,'clientD','backupD','full1'),(2,'clientD','backupD','full2'),(3,'clientE','backupE','full1')");
		// S3 holds two full-backup folders for each backup; clientD's conf folder is not counted
		// as a full backup, so only backupE's counts differ.
		for (String key : List.of("clientD/backupD/full1/a", "clientD/backupD/full2/a", "clientD/backupD/conf/a", "clientE/backupE/full1/a", "clientE/backupE/full2/a"))
			S3().putObject("compare-bucket", "sgcluster/1/" + key, "x");

		// The argument is the comparison's name instead of a repository ID.
		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "CompareFullBackupDbAndS3");

		String log = Files.readString(new File(dir, "log/Vacuum.log").toPath());
		assertTrue(log.contains("COUNT ARE EQUAL :fullBackup count in database:2:full backup count in s3 :2:clientName:clientD:backup name :backupD"));
		assertTrue(log.contains("COUNT MISMATCHED :fullBackup count in database:1:full backup count in s3 :2:clientName:clientE:backup name :backupE"));
		// For a mismatch, the log lists the S3 prefix that has no row in the database.
		assertTrue(log.contains("sgcluster/1/clientE/backupE/full2/"));
	}

	/** Status 4 resumes by swapping in the temp chunk left behind; status 3 starts over. */
	@Test
	public void AVacuumResumesFromItsSavedStatus() throws Exception {
		// Chunk 24 is left at status 4 with temp files beside it.
		WriteChunk(24, 100);
		Update(shard, "update CHUNK_STAT_INFO set STATUS=4");
		Files.writeString(new File(dir, "24_temp.sgcf").toPath(), "compacted before the interruption");
		Files.writeString(new File(dir, "24_temp.blkinfo").toPath(), "its block info");
		WriteChunk(25, 100);
		// Chunk 25 is set to status 3 and has no temp files.
		Update(shard, "update CHUNK_STAT_INFO set STATUS=3 where CHUNK_FILE_ID=25");

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "2");

		// At status 4 the temp files are taken over byte for byte and the chunk is not compacted
		// again.
		assertEquals("compacted before the interruption", Files.readString(new File(dir, "24.sgcf").toPath()));
		assertEquals("its block info", Files.readString(new File(dir, "24.blkinfo").toPath()));
		// Chunk 24's seek rows are left as they were; the deleted row at 100 is still there.
		assertEquals(List.of("100,1", "214,0", "328,0"), Rows(shard, "select SPOS, ISDEL from BLOCK_SEEK_POS where CFID=24 order by SPOS"));
		// At status 3 the chunk is compacted from its original file like a new one: 100 + 2 × 114.
		assertEquals(100 + 2 * 114, new File(dir, "25.sgcf").length());
		assertEquals(List.of("100,0", "214,0"), Rows(shard, "select SPOS, ISDEL from BLOCK_SEEK_POS where CFID=25 order by SPOS"));
		assertEquals(List.of("6"), Rows(shard, "select STATUS from CHUNK_STAT_INFO where CHUNK_FILE_ID=25"));
	}

	/** A block without a block checksum that follows one with it is copied in its own layout. */
	@Test
	public void ABlockWithoutABlockChecksumAfterOneWithItKeepsItsLayout() throws Exception {
		// Block sizes are 98 + 12 = 110 for blocks 0 and 2, and 98 + 12 + 12 = 122 for block 1
		// with its 8-byte checksum, giving positions 100, 210 and 332. Only block 0 is deleted.
		byte[][] blocks = new byte[3][];
		int pos = 100;
		for (int i = 0; i < 3; i++) {
			blocks[i] = SgcfBlock(26, pos, "block-data-" + i, i == 1 ? "BLOCKSUM" : "");
			Update(shard, "insert into BLOCK_SEEK_POS values (26,1,?,?,?,?)", i, pos, pos, i == 0 ? 1 : 0);
			pos += blocks[i].length;
		}
		Files.write(new File(dir, "26.sgcf").toPath(), Chunk(blocks));
		AddChunk(shard, 2, 26, dir + "/26.sgcf", 0);

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "2");

		byte[] after = Files.readAllBytes(new File(dir, "26.sgcf").toPath());
		// 100 + 122 + 110 = 332 bytes.
		assertEquals(100 + blocks[1].length + blocks[2].length, after.length);
		// Block 2 moves to 100 + 122 = 222; it has no checksum, so its seek position still sits in
		// bytes 64 to 72 and the comparison starts at 72.
		assertArrayEquals(Arrays.copyOfRange(blocks[2], 72, blocks[2].length), Arrays.copyOfRange(after, 100 + blocks[1].length + 72, after.length));
		// The block from 210 moves to 100, and the one from 332 moves to 222.
		assertEquals(List.of("100,0", 100 + blocks[1].length + ",0"), Rows(shard, "select SPOS, ISDEL from BLOCK_SEEK_POS order by SPOS"));
	}

	/** A rotated repository with no full backup on the current drive still vacuums its merged chunks. */
	@Test
	public void ARotatedRepositoryWithoutFullBackupsOnTheDriveVacuumsItsMergedChunks() throws Exception {
		// Type 2 makes repository 2 a rotated repository, with its drive under the work folder.
		Update(main, "update SG_CHUNK_REPOSITORY_DETAILS set REPOSITORY_TYPE=2");
		Update(main, "insert into SG_REPOSITORY_PATH_DETAILS values (2,?)", dir + "/sgstorage/r2");
		WriteChunk(27);
		// Chunk paths of a rotated repository are relative to its drive.
		Update(shard, "update SG_CHUNK_FILE_MASTER set CHUNK_FILE_PATH='27.sgcf'");
		// A merged-chunk row for chunk 27, which has no deleted blocks.
		Update(shard, "insert into MERGED_CHUNK_DETAILS values (27,1,1)");

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "2");

		// With nothing deleted, the chunk is still reported, with 442 bytes both before and after.
		assertEquals(List.of("2,27,442,442"), Rows(main, "select REPOSITORY_ID, CHUNK_FILE_ID, SIZE_BEFORE, SIZE_AFTER from VACUUM_REPORT"));
	}

	/** Runs that cannot go on end cleanly: no backup mapped to a sharded repository, or no database to log to. */
	@Test
	public void RunsThatCannotGoOnEndWithTheirOwnError() throws Exception {
		// Plugin type 47 together with the deleted client group (parent 0) leaves no backup mapped
		// to the sharded repository.
		Update(main, "update BACKUP_GROUP_DETAILS set BACKUP_PLUGIN_TYPE=47");
		Update(main, "delete from SG_GROUPS where PARENT_GROUP_ID=0");
		WriteChunk(28, 100);
		String out = Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "2");
		// The run ends reporting completion, and the chunk stays at its full 442 bytes.
		assertTrue(out, out.contains("Vacuum Completed"));
		assertEquals(442, new File(dir, "28.sgcf").length());

		File conf = new File(dir, "conf/SGConfiguration.conf");
		// Pointing the configuration at a database name that does not exist makes the connection
		// fail.
		Files.writeString(conf.toPath(), Files.readString(conf.toPath()).replace("sgdatabase", "nosuchdatabase"));
		out = Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "2");
		// The run ends with the connection error itself rather than a NullPointerException.
		assertTrue(out, out.contains("RuntimeException: Error occurred while establishing connection to the database"));
		assertFalse(out, out.contains("NullPointerException"));
	}

	/** Which locked chunks a vacuum may take, by replication status and repository type. */
	@Test
	public void ValidChunksFollowTheReplicationAndLockRules() throws Exception {
		// Five chunks in repository 2; chunk 5 differs from the others in its third value. Chunks
		// 2 to 5 get replication rows with last values 1, 4, 2 and 1.
		Update(shard, "insert into SG_CHUNK_FILE_MASTER values (1,'c1.sgcf',2,2,2),(2,'c2.sgcf',2,2,2),(3,'c3.sgcf',2,2,2),(4,'c4.sgcf',2,2,2),(5,'c5.sgcf',1,2,2)");
		Update(shard, "insert into REPLICATION_FILE_MASTER values (2,1,1),(3,1,4),(4,1,2),(5,1,1)");
		com.talvovik.BDRMySQL.MySQLWrapper mySQL = new com.talvovik.BDRMySQL.MySQLWrapper();
		// DBPort is static and is set to PostgreSQL's port before Initialize.
		com.talvovik.BDRMySQL.MySQLWrapper.DBPort = 32010;
		mySQL.SetRepoID(2);
		mySQL.SetLoggerObject(org.apache.log4j.Logger.getLogger("test"));
		mySQL.Initialize("", 0);

		// With second argument 0 the query returns chunks 1, 2 and 3. With 1 it returns 2 and 3,
		// and 1 comes back once the repository type is 12. Chunks 4 and 5 are never returned.
		assertEquals(List.of(1, 2, 3), List.copyOf(mySQL.getValidCFIDsAndPath(2, 0).keySet()));
		assertEquals(List.of(2, 3), List.copyOf(mySQL.getValidCFIDsAndPath(2, 1).keySet()));
		Update(main, "update SG_CHUNK_REPOSITORY_DETAILS set REPOSITORY_TYPE=12");
		assertEquals(List.of(1, 2, 3), List.copyOf(mySQL.getValidCFIDsAndPath(2, 1).keySet()));
		mySQL.Finalize();
	}
}
