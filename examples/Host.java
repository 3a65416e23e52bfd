// Does the backup server's part for the hosted code (the upload service and the S3 calls): the server itself loads this code
// over JNI and is not part of the project. It starts the upload service and answers the server's
// requests, or sets S3Api up as the server does before a call, makes that one call and prints the answer.
//
//   java -cp <runtime classpath> examples/Host.java UploadService
//       then, one request a line on standard input: Wait <globalRepoID> | CredUpdated <globalRepoID> | Notify <globalRepoID>
//   java -cp <runtime classpath> examples/Host.java <call> <globalRepoID> [arguments of the call]
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import com.talvovik.JavaS3Api.ObjectStorageFacade;
import com.talvovik.JavaS3Api.S3Api;

public class Host {
	public static void main(String[] args) throws Exception {
		// In this mode the upload service runs on its own thread while this thread reads requests;
		// the loop ends at the end of standard input.
		if (args[0].equals("UploadService")) {
			ObjectStorageFacade facade = new ObjectStorageFacade();
			new Thread(facade::ObjectStorageUpload).start();
			BufferedReader requests = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = requests.readLine()) != null;) {
				// A line without an ID after its request name fails here or at parseInt, before
				// any request is handled.
				String[] request = line.trim().split("\\s+");
				int globalRepoID = Integer.parseInt(request[1]);
				if (request[0].equals("Wait"))
					System.out.println("WaitStatusOfThreads: " + facade.WaitStatusOfThreads(globalRepoID));
				else if (request[0].equals("CredUpdated"))
					facade.SetIsCredUpdated(1, globalRepoID);
				else if (request[0].equals("Notify"))
					facade.NotifyThreadsToProceedUpload(globalRepoID);
			}
			return;
		}
		int globalRepoID = Integer.parseInt(args[1]);
		// Same order as the server before a call: logger, then proxy, then credentials from the
		// database. The call comes only after all three.
		S3Api s3api = new S3Api(globalRepoID);
		s3api.GetLoggerObject();
		S3Api.UpdateProxyDetails();
		s3api.GetCloudCredentials(globalRepoID);
		// A one-element array so ReadDataFromChunk can hand back an error code. It stays -1 unless
		// the call sets it.
		int[] errorCode = { -1 };
		Object answer = switch (args[0]) {
			case "UploadFile" -> s3api.UploadFile(args[2], args[3]);
			// The fifth argument is optional and is passed as "" when absent; listing's fourth
			// argument works the same way.
			case "DownloadFile" -> s3api.DownloadFile(args[2], args[3], args.length > 4 ? args[4] : "", globalRepoID);
			case "IsFileExists" -> s3api.IsFileExists(args[2]);
			case "GetFileSize" -> s3api.GetFileSize(args[2]);
			case "ReadDataFromChunk" -> {
				byte[] data = s3api.ReadDataFromChunk(args[2], Long.parseLong(args[3]), Long.parseLong(args[4]), errorCode);
				yield data == null ? "no data, error code " + errorCode[0] : new String(data);
			}
			case "ListBucketContents" -> Arrays.toString(s3api.ListBucketContents(args[2], "", args.length > 3 ? args[3] : "", 0, 0));
			case "GetKeyVersionsList" -> s3api.GetKeyVersionsList(args[2], "", "", 0, 0).stream().map(k -> k.getKey() + ":" + k.getVersion()).toList();
			case "DeleteObject" -> s3api.DeleteObject(args[2]);
			case "DeletePrefixObjects" -> s3api.DeletePrefixObjects(args[2], "");
			case "ValidateObjectStorage" -> s3api.ValidateObjectStorage();
			case "ListAllBucketsInRegion" -> s3api.ListAllBucketsInRegion();
			case "ListRegion" -> s3api.ListRegion(args[2]);
			case "SpecifyLifeCycleConfiguration" -> s3api.SpecifyLifeCycleConfiguration(args[2]);
			case "InitiateRestoreRequest" -> s3api.InitiateRestoreRequest(args[2]);
			default -> "unknown call " + args[0];
		};
		System.out.println(answer);
		// Ends the JVM even if non-daemon threads are still running after the call.
		System.exit(0);
	}
}
