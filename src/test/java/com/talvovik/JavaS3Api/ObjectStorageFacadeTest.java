/*
 * Runs the upload service the way Host does, on its own thread, against upload rows queued in the
 * PostgreSQL main database. It checks the results through those rows, the local files and the S3
 * client from TestSupport. Repository 5's stored credentials match the local S3 service, so its
 * rows are uploaded and removed. Repository 6 has a wrong access key, so its row stays queued and
 * its thread waits until the test corrects the stored key, sets the credential-updated flag and
 * notifies the facade.
 */
package com.talvovik.JavaS3Api;

import static com.talvovik.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/** The upload service as the host starts it, uploading queued rows to the S3 stand-in. */
public class ObjectStorageFacadeTest {

	@Test
	public void QueuedFilesAndFoldersAreUploadedAndAWrongKeyWaitsForTheUser() throws Exception {
		StartStandIns();
		Connection main = Postgres(false);
		Clear(main);
		File dir = WorkDir("upload", "2");
		// The nested folder lets the single folder row (upload type 2) prove that files one and
		// two levels down are both uploaded under its key.
		new File(dir, "folder/sub").mkdirs();
		for (String name : List.of("remove.txt", "keep.txt", "folder/a.txt", "folder/sub/b.txt", "later.txt"))
			Files.writeString(new File(dir, name).toPath(), name);
		// Global repository 5 has the right key, 6 a wrong one.
		Update(main, "insert into SG_CHUNK_REPOSITORY_DETAILS values (5,'objrepo5',12,0,0,0),(6,'objrepo6',12,0,0,0)");
		AddObjectStorage(main, 5, "upload-bucket", "local-identity", "local-credential");
		AddObjectStorage(main, 6, "upload-bucket", "wrong-identity", "local-credential");
		// Each row sets GLOBAL_REPO_ID, LOCAL_FILE_NAME, CLOUD_FILE_KEY, KEEP_LOCAL and
		// UPLOAD_TYPE; files use type 1, the folder type 2, and every row uses group 1, the group
		// the notification is checked against.
		String insert = "insert into CLOUD_UPLOAD_FILE_MASTER (GLOBAL_REPO_ID, LOCAL_FILE_NAME, CLOUD_FILE_KEY, KEEP_LOCAL, UPLOAD_TYPE, SG_GROUP_ID) values (?,?,?,?,?,1)";
		Update(main, insert, 5, dir + "/remove.txt", "up/remove.txt", 0, 1);
		Update(main, insert, 5, dir + "/keep.txt", "up/keep.txt", 1, 1);
		Update(main, insert, 5, dir + "/folder", "up/folder", 0, 2);
		Update(main, insert, 6, dir + "/later.txt", "up/later.txt", 0, 1);

		ObjectStorageFacade facade = new ObjectStorageFacade();
		Thread service = new Thread(facade::ObjectStorageUpload);
		// The test never stops the service, so a daemon thread keeps it from holding the test JVM
		// open.
		service.setDaemon(true);
		service.start();

		// WaitFor allows six minutes, because an upload thread that finds nothing queued sleeps
		// five minutes before it looks again.
		WaitFor("repository 5's rows to go", () -> Rows(main, "select ID from CLOUD_UPLOAD_FILE_MASTER where GLOBAL_REPO_ID=5").isEmpty());
		for (String key : List.of("up/remove.txt", "up/keep.txt", "up/folder/a.txt", "up/folder/sub/b.txt"))
			assertTrue(key, S3().doesObjectExist("upload-bucket", key));
		// KEEP_LOCAL 0 removes the local file after upload; the KEEP_LOCAL 1 file below stays.
		assertFalse(new File(dir, "remove.txt").exists());
		assertTrue(new File(dir, "keep.txt").exists());

		// WaitStatusOfThreads(6) turning true is the sign that repository 6's thread has stopped
		// to wait for new credentials.
		WaitFor("the wrong key to wait for the user", () -> facade.WaitStatusOfThreads(6));
		// One unread notification for group 1, with the same code S3ApiTest expects for a wrong
		// identity.
		assertEquals(List.of("1,190002,0"), Rows(main, "select SG_GROUP_ID, CODE, IS_READ from MENU_NOTIFICATION"));
		// The access key is stored in Base64, as AddObjectStorage stores it.
		Update(main, "update CREDENTIAL_MANAGER set AGENT_USERNAME=? where CRED_UNIQ_ID=6", Base64.getEncoder().encodeToString("local-identity".getBytes()));
		// The flag is set before the waiting thread is notified; these are the same two calls Host
		// offers as CredUpdated and Notify.
		facade.SetIsCredUpdated(1, 6);
		facade.NotifyThreadsToProceedUpload(6);

		// An empty table means both repositories' rows are done.
		WaitFor("repository 6's row to go", () -> Rows(main, "select ID from CLOUD_UPLOAD_FILE_MASTER").isEmpty());
		assertTrue(S3().doesObjectExist("upload-bucket", "up/later.txt"));
		// After the upload resumes, repository 6's thread no longer reports itself as waiting.
		assertFalse(facade.WaitStatusOfThreads(6));
	}
}
