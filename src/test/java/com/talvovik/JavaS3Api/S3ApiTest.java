/*
 * Tests S3Api against the local S3 service on port 9000, using repository 7's configuration in the
 * PostgreSQL main database. It runs S3Api as a separate program for a download, calls it directly
 * in the same setup order Host uses, and builds it with explicit credentials to check the error
 * codes. SetUp empties host-bucket before each test, so listings only see objects the test itself
 * wrote.
 */
package com.talvovik.JavaS3Api;

import static com.talvovik.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The command-line download and the S3 calls the host makes, answered by the S3 stand-in. */
public class S3ApiTest {

	/**
	 * Both fields are set again in SetUp before every test.
	 */
	Connection main;
	File dir;

	@Before
	public void SetUp() throws Exception {
		StartStandIns();
		main = Postgres(false);
		Clear(main);
		AddObjectStorage(main, 7, "host-bucket", "local-identity", "local-credential");
		// The key list is collected first and then each key is deleted, so the bucket starts
		// empty.
		for (String key : S3().listObjects("host-bucket").getObjectSummaries().stream().map(o -> o.getKey()).toList())
			S3().deleteObject("host-bucket", key);
		// WorkDir writes the given value into UseODBC; "2" keeps the PostgreSQL store that the
		// configuration already names.
		dir = WorkDir("s3api", "2");
	}

	@Test
	public void DownloadFromTheCommandLine() throws Exception {
		S3().putObject("host-bucket", "dl/object.bin", "downloaded bytes");

		// The arguments after the class are the mode, the local target, the object key, the
		// bucket, global repository 7, the endpoint and the region; the output is read back from
		// out.txt.
		String out = Run(dir, "com.talvovik.JavaS3Api.S3Api", "Download", dir + "/object.bin", "dl/object.bin", "host-bucket", "7", "127.0.0.1:9000", "us-east-1");

		// The program prints its answer as XML: Status 1 for success, and ErrorCode -1 when there
		// is no error.
		assertTrue(out.contains("Resultant XML::<StoreGrid><S3Download Status='1' ErrorCode='-1' ErrorMessage=''/></StoreGrid>"));
		assertEquals("downloaded bytes", Files.readString(new File(dir, "object.bin").toPath()));
	}

	/** The host's order: logger, proxy, credentials from the database, then its calls. */
	@Test
	public void HostCallsAnswerFromObjectStorage() throws Exception {
		// Ten bytes, so the size and range answers below have known values.
		File local = new File(dir, "a.txt");
		Files.writeString(local.toPath(), "0123456789");
		S3Api s3api = new S3Api(7);
		s3api.GetLoggerObject();
		// The proxy is set here directly; the static UpdateProxyDetails that Host calls is still
		// exercised once, at the end of the test.
		s3api.SetWebProxyDetails(false, 1, "", 0, 0, "", "");
		// The credentials come from the rows AddObjectStorage wrote for repository 7: a Base64
		// access key and an AES-encrypted secret.
		s3api.GetCloudCredentials(7);

		assertTrue(s3api.UploadFile(local.getPath(), "dir/a.txt").startsWith("<StoreGrid><S3Upload Status ='1'"));
		S3().putObject("host-bucket", "dir/b.txt", "b");
		assertTrue(s3api.IsFileExists("dir/a.txt").contains("<FileExistance Status ='1'"));
		// The size answer formats 10 bytes as 10.0.
		assertTrue(s3api.GetFileSize("dir/a.txt").contains("Status ='1' FileSize='10.0'"));
		// Offsets 2 to 6 of "0123456789" give "2345": four bytes, the end offset not included.
		assertEquals("2345", new String(s3api.ReadDataFromChunk("dir/a.txt", 2, 6, new int[1])));
		// The prefix listing returns the uploaded key and the one put directly, in key order.
		assertEquals(List.of("dir/a.txt", "dir/b.txt"), List.of(s3api.ListBucketContents("dir/", "", "", 0, 0)));
		assertTrue(s3api.DownloadFile(dir + "/copy.txt", "dir/a.txt", "", 7).contains("S3Download Status='1'"));
		assertEquals("0123456789", Files.readString(new File(dir, "copy.txt").toPath()));
		assertTrue(s3api.ValidateObjectStorage().contains("<ObjectStorageValidation Status='1'"));
		// ListAllBucketsInRegion is called twice, and its JSON answer must hold both a Bucket
		// array and host-bucket.
		assertTrue(s3api.ListAllBucketsInRegion().contains("\"Bucket\":[") && s3api.ListAllBucketsInRegion().contains("\"host-bucket\""));
		assertTrue(s3api.ListRegion("s3.amazonaws.com").contains("\"us-east-1\""));
		assertTrue(s3api.DeleteObject("dir/a.txt").contains("<ObjectDeletion Status ='1'"));
		// Once the object is deleted, the existence check reports Status 0 rather than failing.
		assertTrue(s3api.IsFileExists("dir/a.txt").contains("<FileExistance Status ='0'"));
		// The prefix delete removes what is left under dir/, so both listings below come back
		// empty.
		assertTrue(s3api.DeletePrefixObjects("dir/", "").contains("<ObjectDeletion Status ='1'"));
		assertEquals(0, s3api.ListBucketContents("dir/", "", "", 0, 0).length);
		assertEquals(0, s3api.GetKeyVersionsList("dir/", "", "", 0, 0).size());
		S3Api.UpdateProxyDetails();
	}

	/** The error code each failed call reports, from the service's own error. */
	@Test
	public void FailedCallsReportTheirErrorCodes() throws Exception {
		// Object k exists, so each call below fails only because of the one parameter it changes.
		S3().putObject("host-bucket", "k", "v");
		// Wrong identity gives 190002, wrong secret 190003, a missing bucket 190004 and a missing
		// key 190014.
		assertTrue(Call("wrong-identity", "local-credential", "host-bucket", "k").contains("ErrorCode = '190002'"));
		assertTrue(Call("local-identity", "wrong-credential", "host-bucket", "k").contains("ErrorCode = '190003'"));
		assertTrue(Call("local-identity", "local-credential", "no-such-bucket", "k").contains("ErrorCode = '190004'"));
		assertTrue(Call("local-identity", "local-credential", "host-bucket", "missing").contains("ErrorCode = '190014'"));
	}

	/**
	 * Builds S3Api with the access key, secret, bucket, endpoint and region passed in, so
	 * GetCloudCredentials and the database are not used; GetFileSize's answer carries the error
	 * code.
	 */
	static String Call(String accessKey, String secretKey, String bucket, String key) {
		S3Api s3api = new S3Api(7, accessKey, secretKey, bucket, "127.0.0.1:9000", "us-east-1", false, false);
		s3api.GetLoggerObject();
		s3api.SetWebProxyDetails(false, 1, "", 0, 0, "", "");
		return s3api.GetFileSize(key);
	}
}
