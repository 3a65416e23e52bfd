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

/** Job 1 on the PostgreSQL store (UseODBC="2"), run as the README runs StartVacuumProcess. */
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

	byte[] WriteChunk(int cFID, int... deleted) throws Exception {
		byte[][] blocks = new byte[3][];
		for (int i = 0; i < 3; i++) {
			int pos = 100 + 114 * i;
			blocks[i] = SgcfBlock(cFID, pos, "block-data-" + i + "-abc");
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
		byte[] before = WriteChunk(21, 214);

		Run(dir, "com.talvovik.VacuumProcess.StartVacuumProcess", "2");

		byte[] after = Files.readAllBytes(new File(dir, "21.sgcf").toPath());
		assertEquals(100 + 2 * 114, after.length);
		assertArrayEquals(Arrays.copyOfRange(before, 0, 214), Arrays.copyOfRange(after, 0, 214));
		assertArrayEquals(Arrays.copyOfRange(before, 328 + 72, 442), Arrays.copyOfRange(after, 214 + 72, 328));
		assertEquals(214.0, StoredSeekPos(after, 214, false), 0);
		assertEquals(List.of("100,100,0", "214,214,0"), Rows(shard, "select SPOS, SSPOS, ISDEL from BLOCK_SEEK_POS order by SPOS"));
		assertEquals(List.of("6"), Rows(shard, "select STATUS from CHUNK_STAT_INFO"));
		assertEquals(List.of("2,21,442,328,114"), Rows(main, "select REPOSITORY_ID, CHUNK_FILE_ID, SIZE_BEFORE, SIZE_AFTER, SPACE_SAVED from VACUUM_REPORT"));
		assertTrue(new File(dir, "log/clientA/backupA/Vacuum.log").exists());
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
}
