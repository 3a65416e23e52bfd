package com.talvovik;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * What the tests share: the stand-ins of stubs/ started in this JVM, connections to the servers
 * that scripts/start-servers.sh runs, the programs run from a working folder of their own, and
 * chunk records written in the layout VacuumChunk reads.
 */
public class TestSupport {

	/**
	 * Set once per JVM. Started servers are never stopped, so later tests reuse them.
	 */
	static boolean standInsStarted;

	public static synchronized void StartStandIns() throws Exception {
		// Stand-ins already started from the README's commands are used as they are.
		if (!standInsStarted && !Listening(9000)) {
			new File("target/s3proxy-data").mkdirs();
			org.gaul.s3proxy.Main.main(new String[] { "--properties", "stubs/s3proxy.properties" });
		}
		if (!standInsStarted && !Listening(27017))
			new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);
		standInsStarted = true;
	}

	static boolean Listening(int port) {
		// Any connection that opens counts as listening; a refusal or other I/O error counts as
		// not.
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** A client of the S3 stand-in, with the identity of stubs/s3proxy.properties. */
	public static AmazonS3 S3() {
		// Path-style access puts the bucket in the path, since a bucket name cannot go in front of
		// 127.0.0.1. Endpoint and region match what AddObjectStorage stores.
		return AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local-identity", "local-credential")))
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:9000", "us-east-1")).build();
	}

	/**
	 * An object-storage configuration on the S3 stand-in for globalRepoID, with the given bucket,
	 * and its credentials stored as the host stores them: the access key in Base64, the secret as
	 * a 4-byte little-endian length and then its AES cipher text.
	 */
	public static void AddObjectStorage(Connection main, int globalRepoID, String bucket, String accessKey, String secret) throws Exception {
		// Several repositories may share one bucket, so it is created only on first use.
		if (!S3().doesBucketExistV2(bucket))
			S3().createBucket(bucket);
		// globalRepoID fills both of the first two columns.
		Update(main, "insert into OBJECT_STORAGE_REPO_CONFIG values (?,?,?,'http://127.0.0.1:9000','us-east-1',0)", globalRepoID, globalRepoID, bucket);
		Update(main, "insert into CREDENTIAL_MANAGER values (?,?,?)", globalRepoID,
				java.util.Base64.getEncoder().encodeToString(accessKey.getBytes(StandardCharsets.UTF_8)), StoredSecret(secret));
	}

	public static byte[] StoredSecret(String secret) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		// The same cipher and 16-byte key rule that EncryptionAPI decrypts with.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf("ENCRYPTION_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 16), "AES"));
		// NoPadding needs whole 16-byte blocks, so the secret is zero-filled up: 16 characters
		// stay 16 bytes, 17 become 32. The count holds only for ASCII secrets.
		byte[] cipherText = cipher.doFinal(Arrays.copyOf(secret.getBytes(StandardCharsets.UTF_8), (secret.length() + 15) / 16 * 16));
		// "local-credential" is 16 characters: length field 16 followed by 16 bytes of cipher
		// text, 20 bytes in all.
		return ByteBuffer.allocate(4 + cipherText.length).order(ByteOrder.LITTLE_ENDIAN).putInt(secret.length()).put(cipherText).array();
	}

	/** PostgreSQL on 32010: the main database, or its shard schema. */
	public static Connection Postgres(boolean shard) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:32010/sgdatabase", "sguser", "sgpass");
		// The shard is the same database, reached through the sgshard search path.
		if (shard)
			conn.createStatement().execute("set search_path to sgshard");
		return conn;
	}

	/** MariaDB on 3306: the main database, or the shard database. */
	public static Connection MySQL(boolean shard) throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + (shard ? "sgshard" : "sgdatabase"), "sguser", "sgpass");
	}

	/** Empties every table of the connection's schema. */
	public static void Clear(Connection conn) throws Exception {
		// Each product names its current schema in its own way.
		String schema = conn.getMetaData().getDatabaseProductName().startsWith("PostgreSQL") ? "current_schema()" : "database()";
		List<String> tables = new ArrayList<>();
		ResultSet rs = conn.createStatement().executeQuery("select table_name from information_schema.tables where table_schema = " + schema);
		while (rs.next())
			tables.add(rs.getString(1));
		for (String table : tables)
			conn.createStatement().executeUpdate("delete from " + table);
	}

	static PreparedStatement Prepare(Connection conn, String sql, Object... values) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}

	public static int Update(Connection conn, String sql, Object... values) throws Exception {
		return Prepare(conn, sql, values).executeUpdate();
	}

	/** Every row of the query, its columns joined with ",". */
	public static List<String> Rows(Connection conn, String sql, Object... values) throws Exception {
		ResultSet rs = Prepare(conn, sql, values).executeQuery();
		List<String> rows = new ArrayList<>();
		while (rs.next()) {
			List<String> cols = new ArrayList<>();
			for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
				cols.add(rs.getString(c));
			// A NULL column is joined as the text "null".
			rows.add(String.join(",", cols));
		}
		return rows;
	}

	/**
	 * The rows a vacuum of repository repoID needs in the main database: the client and backup
	 * groups, the repository, its Mongo database name (on the server conf/SGFSConf.xml names), and
	 * its shard (sgshard on this machine).
	 */
	public static void AddRepository(Connection main, int repoID, int repoType, String client, String backup) throws Exception {
		// Repository 2 gives backup group 20 and client group 21. The client group has parent 0
		// and the backup group's parent is the client group.
		int backupGroup = repoID * 10, clientGroup = repoID * 10 + 1;
		Update(main, "insert into SG_GROUPS values (?,?,0),(?,?,?)", clientGroup, client, backupGroup, backup, clientGroup);
		Update(main, "insert into SG_GROUP_REPOSITORY_DETAILS values (?,?)", backupGroup, repoID);
		Update(main, "insert into BACKUP_GROUP_DETAILS values (?,1,0,0,0)", backupGroup);
		Update(main, "insert into SG_CHUNK_REPOSITORY_DETAILS values (?,?,?,1,0,0)", repoID, "repo" + repoID, repoType);
		Update(main, "insert into SG_MONGO_MASTER values ('sgmongo',?,?,0,1)", backupGroup, repoID);
		Update(main, "insert into GROUP_SHARD_DATABASES values ('sgshard',1,?,?,'')", client, backup);
		// Repositories share the server and datasource rows, so only the first call adds them.
		if (Rows(main, "select 1 from DATABASE_SERVERS").isEmpty()) {
			Update(main, "insert into DATABASE_SERVERS values (1,'127.0.0.1')");
			Update(main, "insert into SHARD_DATASOURCE_CONFIG values (1,'sguser','sgpass')");
		}
	}

	/** A chunk of the shard: its file master row and its stat row at the given status. */
	public static void AddChunk(Connection shard, int repoID, int cFID, String path, int status) throws Exception {
		Update(shard, "insert into SG_CHUNK_FILE_MASTER values (?,?,2,?,?)", cFID, path, repoID, repoID);
		Update(shard, "insert into CHUNK_STAT_INFO values (?,?,50,?,'')", cFID, repoID, status);
	}

	/** A working folder holding conf/ with the given store, as the programs are run from. */
	public static File WorkDir(String name, String useODBC) throws Exception {
		File dir = new File("target/work/" + name).getAbsoluteFile();
		if (dir.exists())
			try (var paths = Files.walk(dir.toPath())) {
				// Reverse path order deletes children before their folder, so the folder itself
				// goes last.
				paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		new File(dir, "conf").mkdirs();
		String conf = Files.readString(new File("conf/SGConfiguration.conf").toPath());
		// Only the text UseODBC="2" is replaced. If the source file has any other value, the copy
		// keeps it.
		Files.writeString(new File(dir, "conf/SGConfiguration.conf").toPath(), conf.replace("UseODBC=\"2\"", "UseODBC=\"" + useODBC + "\""));
		Files.copy(new File("conf/SGFSConf.xml").toPath(), new File(dir, "conf/SGFSConf.xml").toPath());
		return dir;
	}

	/** Runs a program's main in its own JVM from dir, and returns what it printed. */
	public static String Run(File dir, String... mainAndArgs) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dlogback.configurationFile=" + new File("stubs/logback.xml").getAbsolutePath(), "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(mainAndArgs));
		File out = new File(dir, "out.txt");
		// Standard error goes to out.txt as well, so the returned text includes exception traces.
		Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue("the program did not end", process.waitFor(5, TimeUnit.MINUTES));
		return Files.readString(out.toPath());
	}

	/**
	 * Waits for the condition, and fails when it does not come. Six minutes: an upload thread that
	 * finds its queue empty sleeps five before it looks again.
	 */
	public static void WaitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// 360000 ms is six minutes, checked every 250 ms.
		long end = System.currentTimeMillis() + 360000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(250);
		}
	}

	/** A 100-byte chunk header followed by the given records. */
	public static byte[] Chunk(byte[]... records) {
		ByteBuffer chunk = ByteBuffer.allocate(100 + Arrays.stream(records).mapToInt(r -> r.length).sum());
		// The marker is followed by zeros up to byte 100, where the first record starts.
		chunk.put("CHUNKHEADER".getBytes(StandardCharsets.US_ASCII)).position(100);
		for (byte[] record : records)
			chunk.put(record);
		return chunk.array();
	}

	/** One unique data block of a .sgcf chunk: 4 + 90 bytes of metadata, then 4 + data.length bytes of data. */
	public static byte[] SgcfBlock(int cFID, int seekPos, String data) {
		return SgcfBlock(cFID, seekPos, data, "");
	}

	/** The same block, its metadata ending in 4 + blockCheckSum.length bytes of block checksum when one is given. */
	public static byte[] SgcfBlock(int cFID, int seekPos, String data, String blockCheckSum) {
		byte[] bytes = data.getBytes(StandardCharsets.US_ASCII), sum = blockCheckSum.getBytes(StandardCharsets.US_ASCII);
		int sumLength = sum.length > 0 ? 4 + sum.length : 0;
		// With 16 data bytes and no checksum, a block is 98 + 16 = 114 bytes: the stride the
		// vacuum tests use.
		ByteBuffer b = ByteBuffer.allocate(98 + sumLength + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
		// The first int is the metadata length: 90, or 90 + 4 + checksum length.
		b.putInt(90 + sumLength).putInt(0).putInt(1).putInt(0).putInt(1).putInt(2).putInt(1).putInt(4).put("GUID".getBytes(StandardCharsets.US_ASCII));
		// The seek position is the double at bytes 64 to 72 of the block. The tests compare moved
		// blocks only from byte 72 on, since the vacuum rewrites that double.
		b.putInt(1).putInt(1).putInt(0).putInt(0).put(new byte[8]).putInt(cFID).putDouble(seekPos);
		// These 22 bytes end the fixed metadata at byte 94 (4 + 90). The data length int follows,
		// then the data at 98.
		b.putInt(4).put("CKSM".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(bytes.length).putInt(7).putShort((short) 1);
		if (sumLength > 0)
			b.putInt(sum.length).put(sum);
		b.putInt(bytes.length).put(bytes);
		return b.array();
	}

	/** One .fbm record: 76 bytes plus the directory name. */
	public static byte[] FbmRecord(int cFID, int seekPos, String dirName) {
		byte[] dir = dirName.getBytes(StandardCharsets.US_ASCII);
		ByteBuffer b = ByteBuffer.allocate(76 + dir.length).order(ByteOrder.LITTLE_ENDIAN);
		// The first int is 72 + name length; with "full1" a record is 81 bytes.
		b.putInt(72 + dir.length).putInt(1).putInt(2).putInt(3).putInt(0).putInt(dir.length).put(dir);
		b.putDouble(1.0).putDouble(2.0).putInt(1).putInt(5).putInt(5).putInt(0).putInt(0).putDouble(seekPos).putInt(cFID).putInt(1);
		return b.array();
	}

	/** The seek position a block or record stores about itself, read back from the chunk at offset. */
	public static double StoredSeekPos(byte[] chunk, int offset, boolean fbm) {
		ByteBuffer b = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
		if (fbm)
			return b.getDouble(offset + 4 + 16 + 4 + b.getInt(offset + 20) + 16 + 20);
		return b.getDouble(offset + 4 + 28 + 4 + 16 + 8 + 4);
	}
}
