/*
 * Wraps an S3 client for backup work: uploads, downloads, ranged reads, existence and size checks,
 * deletions, listings of buckets, regions and objects, and Glacier lifecycle and restore requests.
 * Most of these report their result as a small XML or JSON string. Credentials come from local XML
 * configuration when the static s3Enabled flag is 1, and otherwise from a MySQL-backed store keyed
 * by a global repository ID; InitializeS3Client turns them, with the shared proxy details, into a
 * fresh client on each call. Run as a Runnable, an instance drains uploadDetailsQueue in an
 * endless loop, and failures are mapped into ErrorDetails flags that decide whether to retry, wait
 * for the user, or move on.
 */
package com.talvovik.JavaS3Api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.RestoreObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.util.IOUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.CloudLogger.CloudLogger;
import com.talvovik.FileUtil.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class S3Api implements Runnable {
	String accessKey;
	String secretKey;
	String bucketName;
	String endPoint;
	String region;
	/**
	 * These static fields are set by GetS3AccessDetails from the configuration file and shared by
	 * every instance, so one instance loading them changes what all others see.
	 */
	static String clusterName;
	static String storeGridID;
	static int isClusterEnabled;
	static int clusterID;
	static int subDomainID;
	/**
	 * A value of 1 selects the configuration-file credentials and the plain default client. Any
	 * other value makes calls fetch credentials from the database and build a client with
	 * endpoint, region and proxy.
	 */
	static int s3Enabled;
	int m_globalRepoID;
	/**
	 * Outside code sets this to 1 together with m_globalRepoIDForCredUpdated.
	 * CheckAndUpdateCredentials then reloads credentials for that repository and clears both
	 * fields.
	 */
	int m_isCredentialUpdated;
	int m_globalRepoIDForCredUpdated;
	boolean useSSL;
	boolean m_s3DebugTrace;
	/**
	 * isWaiting is true while the upload loop is blocked in wait() for user action.
	 * isNotificationUpdated stops DisplayNotification from raising the same notification twice
	 * within one wait cycle.
	 */
	boolean isWaiting;
	boolean isNotificationUpdated;
	/**
	 * Guards uploadDetailsQueue, the static proxy details and the database calls made from the
	 * upload loop. It is an instance lock, so it serialises only threads that share this object.
	 */
	public final ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Other threads fill this queue and ListAndUploadFilesToCloud drains it. ArrayDeque is not
	 * thread-safe, so every access must hold lock.
	 */
	public ArrayDeque<MySQLWrapper.UploadDetails> uploadDetailsQueue = new ArrayDeque<>();

	/**
	 * GetLoggerObject sets this static logger lazily. Methods that log without calling
	 * GetLoggerObject first depend on an earlier call having set it.
	 */
	public static Logger m_log4j;

	/**
	 * Proxy settings shared by all instances. GetCloudCredentials and UpdateProxyDetails replace
	 * them, SetWebProxyDetails edits them in place, and InitializeS3Client reads them when not in
	 * s3Enabled mode.
	 */
	public static MySQLWrapper.PartnerProxyDetails m_proxyDetails;
	
	/**
	 * Holds the outcome of a failed S3 call; errorCode -1 with an empty message means no error was
	 * recorded. The three flags steer the upload loop: waitForUser blocks until the user acts,
	 * canRetry sleeps and retries, and proceedToNextChunk abandons the current file.
	 */
	private class ErrorDetails {
		public int errorCode = -1;
		public String errorMessage = "";
		public boolean canRetry;
		public boolean waitForUser;
		public boolean proceedToNextChunk = false;
		
		ErrorDetails() {
			waitForUser = false;
			canRetry = false;
		}
	}
	
	/**
	 * Creates an instance tied to a repository but with empty credentials. GetCloudCredentials or
	 * GetS3AccessDetails must fill them before any S3 call.
	 */
	public S3Api(int globalRepoID) {
		m_globalRepoID = globalRepoID;
		accessKey = "";
		secretKey = "";
		bucketName = "";
		endPoint = "";
		region = "";
		useSSL = false;
		m_isCredentialUpdated = 0;
		m_globalRepoIDForCredUpdated = 0;
		m_s3DebugTrace = false;
	}

	/**
	 * Creates a fully specified instance. Credentials, bucket and endpoint are used as given
	 * unless a later call reloads them.
	 */
	public S3Api(int globalRepoID, String _accessKey, String _secretKey,
			String buckName, String _endPoint, String _region, boolean _useSSL,
			boolean _s3DebugTrace) {
		m_globalRepoID = globalRepoID;
		accessKey = _accessKey;
		secretKey = _secretKey;
		bucketName = buckName;
		endPoint = _endPoint;
		region = _region;
		useSSL = _useSSL;
		m_isCredentialUpdated = 0;
		m_globalRepoIDForCredUpdated = 0;
		m_s3DebugTrace = _s3DebugTrace;
	}

	/**
	 * Repository ID -1 makes ValidateObjectStorage skip the database credential lookup.
	 */
	public S3Api() {
		m_globalRepoID = -1;
		accessKey = "";
		secretKey = "";
		bucketName = "";
		endPoint = "";
		region = "";
		useSSL = false;
		m_isCredentialUpdated = 0;
		m_globalRepoIDForCredUpdated = 0;
		m_s3DebugTrace = false;
	}

	/**
	 * Creates the shared proxy holder on first use, then overwrites every field.
	 * InitializeS3Client picks up the new proxy on its next call.
	 */
	public void SetWebProxyDetails(boolean isProxyEnabled, int proxyConfigID, 
			String proxyName, int proxyPort, int proxyType, String proxyUserName, String proxyPassword){
		lock.lock();
		if (S3Api.m_proxyDetails == null) {
			System.out.println("ProxyDetails was null.Initializing proxyDetails");
			S3Api.m_proxyDetails = new MySQLWrapper().new PartnerProxyDetails();
		}
		S3Api.m_proxyDetails.m_isProxyAvailable = isProxyEnabled;
		S3Api.m_proxyDetails.m_proxyConfigID = proxyConfigID;
		S3Api.m_proxyDetails.m_proxyName = proxyName;
		S3Api.m_proxyDetails.m_proxyPort = proxyPort;
		S3Api.m_proxyDetails.m_proxyType = proxyType;
		S3Api.m_proxyDetails.m_proxyUserName = proxyUserName;
		S3Api.m_proxyDetails.m_proxyPassword = proxyPassword;
		lock.unlock();
	}
	
	public void setRepoID(int globalRepoID){
		m_globalRepoID = globalRepoID;
	}

	/**
	 * Command-line entry for manual runs. For Download, the arguments are local file, object key,
	 * bucket, repository ID, endpoint and region, and the resulting XML is printed.
	 */
	public static void main(String[] args) throws IOException {
		String resultXML = "";
		S3Api s3api = new S3Api();
		if (args[0].compareTo("Upload") == 0) {
			s3api.endPoint = args[3];
			s3api.region = args[4];
		} else if (args[0].compareTo("Download") == 0) {
			s3api.endPoint = args[5];
			s3api.region = args[6];
			resultXML = s3api.DownloadFile(args[1], args[2], args[3],Integer.parseInt(args[4]));
		}
		System.out.println("Resultant XML::"+resultXML);
	}

	/**
	 * Reads the configuration file to set the static IDs and flags. When S3Backup Enabled is 1, it
	 * also reads a second XML file for the access key, secret key and bucket. A missing element
	 * leaves its fields unchanged. Any parse or I/O failure is printed and swallowed, so callers
	 * carry on with whatever values were already there.
	 */
	public void GetS3AccessDetails() {
		try {
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);
			Element dbEle = (Element) doc
					.getElementsByTagName("StoreGrid").item(0);
			if (dbEle != null)
				storeGridID = dbEle.getAttribute("ID");
			dbEle = (Element) doc.getElementsByTagName("S3Backup").item(0);
			if (dbEle != null) {
	            // Integer.parseInt throws on an empty or non-numeric attribute. The outer catch
	            // swallows that, which also skips the Cluster section below.
	            s3Enabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
	            if (s3Enabled == 1) {
					File xmlConfFileS3 = new File("/vembubdr/SGCloudConf/S3Conf.xml");
					DocumentBuilderFactory dbFactoryS3 = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder dBuilderS3 = dbFactoryS3.newDocumentBuilder();
					Document docS3 = dBuilderS3.parse(xmlConfFileS3);
					dbEle = (Element) docS3
							.getElementsByTagName("S3Configuration").item(0);
					if (dbEle != null) {
						accessKey = dbEle.getAttribute("AccessKey");
						secretKey = dbEle.getAttribute("SecretKey");
						bucketName = dbEle.getAttribute("BucketName");
					}
	            }
			}
			// Reads the cluster name only when the Cluster element is enabled. Otherwise
			// clusterName keeps its earlier value.
			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
			if (dbEle != null) {
				isClusterEnabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				if (isClusterEnabled == 1) {
					clusterName = dbEle.getAttribute("ClusterName");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads one local file to the configured bucket and reports it under the S3Upload tag.
	 * Configuration is reloaded only when s3Enabled is already 1. That needs an earlier
	 * GetS3AccessDetails call, because no other code shown sets s3Enabled.
	 */
	public String UploadFile(String fileName, String s3FileKey) {
		String retXML = "";
		int statusVal = 0;
		boolean status = false;
		if (s3Enabled == 1) {
			GetS3AccessDetails();
		}
		
		// A one-slot array lets UploadFileToS3 hand back the ErrorDetails of its last attempt.
		ErrorDetails[] errDetails = new ErrorDetails[1];
		status = UploadFileToS3(fileName, s3FileKey, errDetails);
		if(status)
			statusVal = 1;
		
		// Status 1 means uploaded; otherwise the error code and message of the final attempt go
		// into the XML.
		retXML = ConstructResponseXML(statusVal, "S3Upload", errDetails[0]);
		return retXML;
	}

	/**
	 * Downloads one object to a local file through a TransferManager, making up to five attempts.
	 * Credentials come from configuration when s3Enabled is 1, and otherwise from the database for
	 * globalRepoID. The result is XML with Status 1 and ErrorCode -1, or Status 0 with the code
	 * and message of the last recorded error.
	 */
	public String DownloadFile(String fileName, String s3FileKey,
			String buckName, int globalRepoID) {
		boolean status = false;
		int reAttempt = 1;
		ErrorDetails errDetails = new ErrorDetails();
		m_log4j = GetLoggerObject();
		String message = "";
		// Loaded first so that s3Enabled reflects the configuration file before deciding whether
		// the database lookup is needed.
		GetS3AccessDetails();
		if (s3Enabled != 1) {
			GetCloudCredentials(globalRepoID);
		}
		// An empty bucket argument falls back to the bucket from configuration or the database.
		if(buckName.isEmpty())
			buckName = bucketName;
		try {
			AmazonS3 s3Client = InitializeS3Client();
			m_log4j.info("Started Downloading File from "+buckName+":"+s3FileKey+":");
			TransferManager tx = new TransferManager(s3Client);
			File myFile = new File(fileName);
			long startTime = System.currentTimeMillis();
			// reAttempt starts at 1, so attempts run for values 1 through 5. Every failure path
			// increments it, and a completed download breaks out.
			while(reAttempt <= 5){
			try{
				Download downloadFile = tx.download(buckName, s3FileKey,myFile);
				// Blocks until the transfer ends. Failures surface as the exceptions below, and
				// each is mapped into errDetails before the next attempt.
				downloadFile.waitForCompletion();
				if (downloadFile.isDone()) {
					long endTime = System.currentTimeMillis();
					m_log4j.info("File Downloaded Successfully ::"+s3FileKey+
							":"+(endTime - startTime));
					status = true;
					// Reached only on success. It releases the transfer threads and the client
					// they wrap.
					tx.shutdownNow();
					break;
				}
				m_log4j.error("Failed to Download File:"+s3FileKey+":");
				reAttempt++;
				}catch(AmazonS3Exception s3Except){
					String errorXML = s3Except.getErrorResponseXml();
					String errorCodeString = s3Except.getErrorCode();
					m_log4j.error("Error xml received while Downloading :"+s3FileKey+":in AmazonS3Exception:"+errorXML);
					SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
			    	reAttempt++;
				}catch (AmazonServiceException serviceExcept) {
					String errorMsg = serviceExcept.getErrorMessage();
					String errorCodeString = serviceExcept.getErrorCode();
					m_log4j.error("Error message received while Downloading:"+s3FileKey+": in AmazonServiceException:"+errorMsg);
					SetErrorDetailsForServiceException(errorCodeString, errDetails);
					reAttempt++;
				}catch(AmazonClientException clientExcept){
					String errorMsg = clientExcept.getMessage();
					m_log4j.error("Error message received while Downloading :"+s3FileKey+":in AmazonClientException:"+errorMsg);
					SetErrorDetailsForClientException(errorMsg,errDetails);
					reAttempt++;
				}catch(Exception e){
					m_log4j.error("Failed to Download File ::Reattempting ");
					reAttempt++;
				}
			}
		} 
		catch (AmazonClientException clientExcept) {
			String errorMsg = clientExcept.getMessage();
			m_log4j.error("Error message received while Downloading :"+s3FileKey+":in AmazonClientException:"+errorMsg);
			SetErrorDetailsForClientException(errorMsg,errDetails);
			reAttempt++;
		}catch (Exception e) {
			m_log4j.error("some Error Occured while downloading file from S3"+e.getMessage());
		}

		// errDetails keeps the classification from the latest exception. If every attempt failed
		// without an SDK exception, ErrorCode stays -1.
		if (status)
			message = "<StoreGrid><S3Download Status='1' "
					+ "ErrorCode='-1' ErrorMessage=''/></StoreGrid>";
		else
			message = "<StoreGrid><S3Download Status='0' ErrorCode='"+errDetails.errorCode+"'"
					+ " ErrorMessage='"+errDetails.errorMessage+"'/></StoreGrid>";
		return message;
	}

	/**
	 * Adds a rule that moves objects under prefix to Glacier after zero days. It uses a plain
	 * client built from the configuration-file credentials, with no endpoint or proxy. It returns
	 * XML with Status 1 on success, Status 0 with the exception text on an S3 error, and an empty
	 * string for any other exception.
	 */
	public String SpecifyLifeCycleConfiguration(String prefix) {
		String xmlToSend = "";
		boolean requestStatus = false;
		GetS3AccessDetails();

		try {

	        BasicAWSCredentials basicAWSCredentials =
	                new BasicAWSCredentials(accessKey,
	       	               secretKey);
	        
	        AmazonS3 s3Client = new AmazonS3Client(basicAWSCredentials);
	        // Create a rule to archive objects with the given prefix to Glacier immediately.
	     	BucketLifecycleConfiguration.Rule rule = new BucketLifecycleConfiguration.Rule()
                .withId(prefix).withPrefix(prefix)
                .withTransition(new BucketLifecycleConfiguration.Transition()
                        .withDays(0)
                        .withStorageClass(StorageClass.Glacier))
                .withStatus(BucketLifecycleConfiguration.ENABLED.toString());

	        // The existing lifecycle configuration is fetched, so rules already on the bucket are
	        // kept and this one is appended.
	        BucketLifecycleConfiguration configuration = s3Client.getBucketLifecycleConfiguration(bucketName);
	        
	        // getBucketLifecycleConfiguration returns null when the bucket has no lifecycle
	        // configuration. In that case a new configuration holding just this rule is built
	        // instead.
	        if(configuration!=null){
	        	configuration.getRules().add(rule);
	        }
	        else{
	    		List<BucketLifecycleConfiguration.Rule> rules = new ArrayList<BucketLifecycleConfiguration.Rule>();
	            rules.add(rule);
	    		configuration = new BucketLifecycleConfiguration()
	                .withRules(rules);
	        }
			// The whole configuration is written back and replaces what is on the bucket, which is
			// why existing rules are read and kept first.
			s3Client.setBucketLifecycleConfiguration(bucketName, configuration);
			requestStatus = true;
		}catch (AmazonS3Exception amazonS3Exception) {
			xmlToSend = "<StoreGrid><S3ToGlacier Status='0' "
					+ "ErrorMessage='"+amazonS3Exception.toString() +
					"'/></StoreGrid>";
			System.out.println(xmlToSend);
	         System.out.format("Exception Occured: %s",amazonS3Exception.toString());
	     } 
		catch (Exception ex) {
	         System.out.format("Exception Occured: %s",ex.toString());
	     }
		if(requestStatus){
			xmlToSend = "<StoreGrid><S3ToGlacier Status='1' "
					+ "ErrorMessage=''/></StoreGrid>";		
		}
		return xmlToSend;
	}

	/**
	 * Asks S3 to restore an archived object for seven days, using the configuration-file
	 * credentials. Success gives Status 1, an S3 error gives Status 0 with its text, and any other
	 * exception gives an empty string. The call only starts the restore; it does not wait for the
	 * object to become readable.
	 */
	public String InitiateRestoreRequest(String key){
		GetS3AccessDetails();
		String xmlToSend = "";
		boolean requestStatus = false;

		try {	     
		    String objectKey = key;
			
	        BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(accessKey, secretKey);
	        AmazonS3 s3Client =  new AmazonS3Client(basicAWSCredentials);
	 
	        // Create and submit a request to restore an object from Glacier for seven days.
	        RestoreObjectRequest requestRestore = new RestoreObjectRequest(bucketName, objectKey, 7);
	        s3Client.restoreObject(requestRestore);
		    requestStatus = true;	        
	    }catch (AmazonS3Exception amazonS3Exception) {
	    	xmlToSend = "<StoreGrid><GlacierToS3 Status='0' "
					+ "ErrorMessage='"+amazonS3Exception.toString() +
					"'/></StoreGrid>";
	    	System.out.println(xmlToSend);
	     }
	    catch (Exception ex) {
	        System.out.format("Exception: %s",ex.toString());
	    }
		if(requestStatus){
			xmlToSend = "<StoreGrid><GlacierToS3 Status='1' "
					+ "ErrorMessage=''/></StoreGrid>";		
		}
		return xmlToSend;
	
	}

	
	 /**
	  * Worker loop started by run(); it does not return while no exception escapes. Each pass
	  * takes the lock, reads the queue size, and refreshes the database connection and any pending
	  * credential update. It then either sleeps five minutes on an empty queue, or removes one
	  * entry and releases the lock before uploading. uploadType 1 is a single file with retries
	  * and user waits; uploadType 2 is a folder whose sub-files are each uploaded once.
	  */
	 public String ListAndUploadFilesToCloud(int globalRepoID){
		 System.out.println("ListAndUploadFilesToCloud:globalRepoID:"+globalRepoID);
			boolean status = false;
			String message = "";
			String errorMessage = "";
			FileUtil fileUtil = new FileUtil();
			MySQLWrapper mySQLWrapper = new MySQLWrapper();
			MySQLWrapper.DBPort = 32010;
			mySQLWrapper.SetLoggerObject(m_log4j);
			mySQLWrapper.Initialize("", -1);
			MySQLWrapper.UploadDetails l_uploadDetails = mySQLWrapper.new UploadDetails();
			int queueSize = -1;
			GetS3AccessDetails();
			if (s3Enabled != 1) {
				GetCloudCredentials(globalRepoID);
			}
			try {
					while (true) {
						// The lock is held across the size check, connection check, credential
						// refresh and removal, so producers cannot change the queue in between.
						// Both branches unlock before any long sleep or upload.
						lock.lock();
						queueSize = uploadDetailsQueue.size();
						System.out.println("Size of S3Api.uploadDetailsQueue::"+queueSize);
						m_log4j.debug("Size of S3Api.uploadDetailsQueue::"+queueSize);
						mySQLWrapper.CheckAndUpdateConnection();
						CheckAndUpdateCredentials();
						if (queueSize <= 0) {
							lock.unlock();
							m_log4j.debug("Queue is empty... So going to sleep for 5 mins");
							// 5*60*1000 ms is five minutes. The lock is already released, so
							// producers can add entries meanwhile.
							Thread.sleep(5*60*1000);
						}
						else{
							try{
								l_uploadDetails = uploadDetailsQueue.remove();
							}
							catch(NoSuchElementException excp){
									m_log4j.error("Error Catched in queue.remove::"+excp.getMessage());
							}
							System.out.println("::FileName::"+l_uploadDetails.localFileName);
							m_log4j.debug("::FileName::"+l_uploadDetails.localFileName);
							lock.unlock();
							// Single-file upload. Each UploadFileAndDeleteLocalFile call already
							// makes up to five attempts inside UploadFileToS3; this loop decides
							// what happens after all of them fail.
							if(l_uploadDetails.uploadType == 1){
							try{
								boolean uploadStatus = false;
								int totalReAttemptCount = 5;
								int currentReAttemptCount = 0;
								long totalSleepTime = 0;
								// currentReAttemptCount rises only after a user wait. The loop
								// therefore ends after five user waits, a success, a
								// proceedToNextChunk error, or an exception; plain canRetry sleeps
								// do not count.
								while(currentReAttemptCount<totalReAttemptCount){
									ErrorDetails[] errorDetailsArray = new ErrorDetails[1];
									try{
										uploadStatus = UploadFileAndDeleteLocalFile(l_uploadDetails, 1,errorDetailsArray);
										if(uploadStatus){
											
											int delStatus = -1;
											// On success the database row is removed by its local
											// path, under the lock like the other database calls
											// in this loop.
											lock.lock();
											delStatus = mySQLWrapper.DeleteFromCloudFileMaster(l_uploadDetails.localFileName);
											lock.unlock();
											if(delStatus == 0)
												System.out.println("Deletion successful");
											break;
				
										}
										else{
											ErrorDetails errorDetails =  errorDetailsArray[0];
											System.out.println("Upload Failed :"+uploadStatus);
											m_log4j.error("ErrorDetails recvd:"+errorDetails.errorCode+"::"+errorDetails.errorMessage+"::canRetry:"+
											errorDetails.canRetry+":waitForUser:"+errorDetails.waitForUser+":canProceedToNextFile:"+errorDetails.proceedToNextChunk);
											// Errors with neither the retry nor the wait flag are
											// marked this way by UploadFileToS3. The file is
											// dropped: it has already left the queue and its
											// database row stays.
											if(errorDetails.proceedToNextChunk){
												break;
											}
											// Raises a notification, then blocks on this object's
											// monitor for up to 30 minutes; a notify on this
											// instance from another thread ends the wait early.
											// isWaiting is true meanwhile so other code can tell
											// the worker is paused.
											if(errorDetails.waitForUser){
												m_log4j.error("Came waitForUser block.Going to wait till user takes action");
												m_log4j.error("ErrorDetails recvd:"+errorDetails.errorCode+"::"+errorDetails.errorMessage);
												lock.lock();
												isWaiting = true;
												DisplayNotification(mySQLWrapper,l_uploadDetails,errorDetails);
												lock.unlock();
												synchronized(this) {
													this.wait(30*60*1000);
												}
												m_log4j.error("Signal received::So going to retry");
												lock.lock();
												isWaiting = false;
												isNotificationUpdated = false;
												// The user may have corrected credentials during the
												// wait, so pending updates are applied before the
												// next attempt. Clearing isNotificationUpdated lets
												// the next failure notify again.
												CheckAndUpdateCredentials();
												lock.unlock();
												currentReAttemptCount++;
											}
											else if(errorDetails.canRetry){
												m_log4j.error("Came canRetry block.Going to sleep for 5 mins and will reattaempt");
												m_log4j.error("ErrorDetails recvd:"+errorDetails.errorCode+"::"+errorDetails.errorMessage);
												// totalSleepTime is not reset for this file. Sleeps
												// happen while it is at most 30 minutes, that is at
												// 0, 5, ..., 30, giving seven sleeps and 35 minutes
												// in total. After that, each further retryable
												// failure goes straight to a user wait.
												if(totalSleepTime <= (30*60*1000)){
													Thread.sleep(5*60*1000);
													totalSleepTime += 5*60*1000;
												}
												else{
													m_log4j.error("Waited for a total of 30 mins.Now going to wait for user");
													lock.lock();
													isWaiting = true;
													DisplayNotification(mySQLWrapper,l_uploadDetails,errorDetails);
													lock.unlock();
													synchronized(this) {
														this.wait(30*60*1000);
													}
													m_log4j.error("user notified the wait and gonna continue the upload");
													lock.lock();
													isWaiting = false;
													isNotificationUpdated = false;
													CheckAndUpdateCredentials();
													lock.unlock();
													currentReAttemptCount++;
												}
			
											}
										}
									}catch(Exception ex){
										System.out.println("Error occured while uploading and deleting the file:"+ex.getMessage());
										ex.printStackTrace();
										break;
									}
								}
							}
							catch(Exception e){
								System.out.println("Error occured during executing delete query");
								e.printStackTrace();
							}
							}
							else if(l_uploadDetails.uploadType == 2){
								ErrorDetails[] errDetails = new ErrorDetails[1];
								ArrayList<String> fileList = fileUtil.ListSubFiles(l_uploadDetails.localFileName);
								Iterator<String> fileIter = fileList.iterator();
								boolean uploadResult = false;
								String localFolderName = l_uploadDetails.localFileName;
								String s3FileKeyOfFolder = l_uploadDetails.s3FileKey;
								System.out.println("Size of file List::"+fileList.size());
								while(fileIter.hasNext()) {
									String subFileName = fileIter.next();
									// Mutates the shared UploadDetails per sub-file, so the
									// folder's own path is kept in localFolderName for the
									// cloud file master row.
									l_uploadDetails.localFileName = localFolderName + "/" + subFileName;
									l_uploadDetails.s3FileKey = s3FileKeyOfFolder + "/" + subFileName;
									uploadResult = UploadFileAndDeleteLocalFile(l_uploadDetails, 1, errDetails);
									System.out.println("Result of Upload File::"+uploadResult);
								}
								// uploadResult holds only the last sub-file's outcome, so that
								// alone decides whether the folder's row is deleted. An empty
								// folder leaves it false and keeps the row.
								if(uploadResult){
									int delStatus = -1;
									lock.lock();
									delStatus = mySQLWrapper.DeleteFromCloudFileMaster(localFolderName);
									lock.unlock();
									if(delStatus == 0)
										System.out.println("Deletion successful");
								
								}
							}
						}
					}						
			} catch (Exception e) {
				System.out.println("Error occured during executing upload query");
				e.printStackTrace();
					System.out.println("some Error Occured while uploading file to S3"
							+ e.getMessage());
				errorMessage = "<StoreGrid><S3ListAndUpload Status='0'"
						+ " ErrorMessage='" + e.getMessage() + "'/></StoreGrid>";
	
				if (status)
					message = "<StoreGrid><S3ListAndUpload Status='1'"
							+ " ErrorMessage=''/></StoreGrid>";
				else
					message = errorMessage;
				
			}
			
			// Closes the database wrapper opened at the top before returning.
			mySQLWrapper.Finalize();
			return message;
	 }
	 
	 /**
	  * Dispatches by platform, where 1 is S3. Any other value returns false without writing
	  * errorDetails[0].
	  */
	 public boolean UploadFileToCloud(MySQLWrapper.UploadDetails uploadDetails,int uploadPlatform,ErrorDetails[] errorDetails){
		 boolean status = false;
		 if(uploadPlatform == 1){
			 status = UploadFileToS3(uploadDetails.localFileName,uploadDetails.s3FileKey, errorDetails);
		 }
		 return status;
		 
	 }

	/**
	 * Uploads one file with a TransferManager, making up to five attempts. Each attempt stores a
	 * fresh ErrorDetails in errDetails[0], so the caller sees the classification of the last
	 * attempt only. A failure that is neither retryable nor waiting for the user is then marked
	 * proceedToNextChunk, so the caller skips the file.
	 */
	public boolean UploadFileToS3(String fileName, String s3FileKey,ErrorDetails[] errDetails) {
		boolean status = false;
		int reAttempt = 1;
		try {
			m_log4j.debug("Called UploadFileToS3 function...EndPoint::"+endPoint);
			AmazonS3 s3Client = InitializeS3Client();
			m_log4j.debug("Started Uploading file to "+bucketName+":"+s3FileKey+":");
			TransferManager tx = TransferManagerBuilder.standard()
					.withS3Client(s3Client).build();
			
			File myFile = new File(fileName);
			
			long startTime = System.currentTimeMillis();
			while(reAttempt <= 5){
				// A fresh object per attempt stops flags from an earlier failure leaking into the
				// next one. The classifiers only ever set waitForUser to true and never clear it.
				ErrorDetails l_errorDetails = new ErrorDetails();
				errDetails[0] = l_errorDetails;
			try{
				Upload uploadFile = tx.upload(bucketName, s3FileKey,myFile);
				uploadFile.waitForCompletion();
				if (uploadFile.isDone()) {
					long endTime = System.currentTimeMillis();
					m_log4j.debug("$$$$$ File Uploaded Successfully ::: "
							+ s3FileKey + ":" + (endTime - startTime)+" $$$$$");
					status = true;
					// Reached only on success; it shuts down the transfer threads before leaving
					// the loop.
					tx.shutdownNow();
					break;
				}
				else
					m_log4j.error("Failed to Upload File :"+s3FileKey+":");
				reAttempt++;
			}
			catch (AmazonS3Exception s3Except) {
				String errorXML = s3Except.getErrorResponseXml();
				String errorCodeString = s3Except.getErrorCode();
				m_log4j.error("Error xml received while Uploading :"+s3FileKey+":in AmazonS3Exception:"+errorXML);
				SetErrorDetailsForS3Exception(errorXML,errorCodeString,l_errorDetails);
				reAttempt++;
			} catch (AmazonServiceException serviceExcept) {
				String errorMessage = serviceExcept.getErrorMessage();
				String errorCodeString = serviceExcept.getErrorCode();
				m_log4j.error("Error message received while Uploading:"+s3FileKey+": in AmazonServiceException:"+errorMessage);
				SetErrorDetailsForServiceException(errorCodeString, l_errorDetails);
				reAttempt++;
			} catch (AmazonClientException clientExcept) {
				String errorMessage = clientExcept.getMessage();
				m_log4j.error("Error message received while Uploading :"+s3FileKey+":in AmazonClientException:"+errorMessage);
				SetErrorDetailsForClientException(errorMessage,l_errorDetails);
				reAttempt++;
			}
			catch(Exception e){
				m_log4j.error("Failed to Upload File :"+s3FileKey+":::Reattempting ");
				reAttempt++;
			}
			if(!status){
				m_log4j.error("UploadFileToS3 Local errorDetails indie while:"+
						l_errorDetails.errorCode+"::"+l_errorDetails.errorMessage
						+"::canRetry:"+l_errorDetails.canRetry+":waitForUser:"+l_errorDetails.waitForUser
						+":canProceedToNextFile:"+l_errorDetails.proceedToNextChunk);
				errDetails[0] = l_errorDetails;
				m_log4j.error("UploadFileToS3 errorDetails:"+
						errDetails[0].errorCode+"::"+errDetails[0].errorMessage
						+"::canRetry:"+errDetails[0].canRetry+":waitForUser:"+errDetails[0].waitForUser
						+":canProceedToNextFile:"+errDetails[0].proceedToNextChunk);
			}
		}
		} catch (AmazonClientException e) {
				m_log4j.error("AmazonClientException::some Error Occured while uploading file to S3"
				+ e.getMessage());
		}
		catch (Exception e) {
			m_log4j.error("Exception::some Error Occured while uploading file to S3"
					+ e.getMessage());
		}
		// This also runs on success, where the untouched ErrorDetails gets proceedToNextChunk.
		// Callers read the flags only when the return value is false.
		if(!errDetails[0].canRetry && !errDetails[0].waitForUser){
			errDetails[0].proceedToNextChunk = true;
		}
		if(!status){
			m_log4j.error("UploadFileToS3 errorDetails:"+
					errDetails[0].errorCode+"::"+errDetails[0].errorMessage
					+"::canRetry:"+errDetails[0].canRetry+":waitForUser:"+errDetails[0].waitForUser
					+":canProceedToNextFile:"+errDetails[0].proceedToNextChunk);
		}
		
		return status;
	}
	
	/**
	 * Uploads the file, then deletes the local copy only when the upload succeeded and keepLocal
	 * is 0. A failed local delete does not change the returned upload result.
	 */
	public boolean UploadFileAndDeleteLocalFile(MySQLWrapper.UploadDetails uploadDetails,int uploadPlatform,ErrorDetails[] errorDetails){
		FileUtil fileUtil = new FileUtil();
		boolean uploadResult = UploadFileToCloud(uploadDetails, uploadPlatform,errorDetails);
		if(uploadResult && uploadDetails.keepLocal == 0){
			boolean delStatus = fileUtil.DeleteFile(uploadDetails.localFileName);
			if(delStatus)
				{
				System.out.println("File Deleted successfully::"+uploadDetails.localFileName);
				m_log4j.debug("File Deleted successfully::"+uploadDetails.localFileName);
				}
		}
		return uploadResult;
	}

	/**
	 * Opens a database connection and copies the credentials, bucket, endpoint, region and SSL
	 * flag for globalRepoID into this instance. It then replaces the shared proxy details under
	 * the lock and closes the connection. Every later client built by InitializeS3Client uses
	 * these values.
	 */
	public void GetCloudCredentials(int globalRepoID) {
		MySQLWrapper mySQLWrapper = new MySQLWrapper();
		MySQLWrapper.DBPort = 32010;
		mySQLWrapper.SetLoggerObject(m_log4j);
		mySQLWrapper.Initialize("", -1);
		m_log4j.info("S3Api:GetCloudCredentials::GlobalRepo ID::"+globalRepoID);
		MySQLWrapper.CloudCredentials cloudCred = mySQLWrapper.GetCloudCredentials(globalRepoID);
		accessKey = cloudCred.accessKey;
		secretKey = cloudCred.secretKey;
		bucketName = cloudCred.bucketName;
		endPoint = cloudCred.endPoint;
		region = cloudCred.region;
		useSSL = cloudCred.useSSL;
		m_log4j.info("S3Api:GetCloudCredentials::bucket_name::"+bucketName+"::endpoint::"+endPoint+"::region::"+region);
		lock.lock();
		m_proxyDetails = mySQLWrapper.GetPartnerProxyDetails();
		lock.unlock();
		mySQLWrapper.Finalize();
	}

	/**
	 * Thread entry point: runs the upload worker for the repository this instance was created
	 * with.
	 */
	@Override
	public void run() {
		ListAndUploadFilesToCloud(m_globalRepoID);
	}
	
	/**
	 * Lists every bucket the credentials can see and keeps those in the configured region,
	 * returning JSON. Example: with region eu-west-1 and buckets a in eu-west-1 and b in
	 * us-east-1, ListBuckets becomes {"Bucket":["a"]} under the root object. A listing failure, or
	 * no bucket in the region, puts {"Error":[{"ErrorCode":n},{"Message":m}]} under ListBuckets
	 * instead.
	 */
	public String ListAllBucketsInRegion(){
		String retXML = "";
		m_log4j = GetLoggerObject();
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode listObj = mapper.createObjectNode();
		ObjectNode sgObj = mapper.createObjectNode();
		sgObj.set("StoreGrid", listObj);
		try{
			ErrorDetails errorObject = new ErrorDetails();
			 AmazonS3 s3Client = InitializeS3Client();
			 List<Bucket> listBuck = GetBucketList(s3Client,errorObject);
			 if(listBuck == null){
				 ObjectNode errorObj = ConstructJSONErrorObject(errorObject);
				 listObj.set("ListBuckets", errorObj);
				 retXML = sgObj.toString();
				 return retXML;
			 }
			 ArrayNode buckArray = mapper.createArrayNode();
			 for(Bucket buck:listBuck){
		    		String buckName = buck.getName();
		    		System.out.println("Buck Name::"+buckName);
		    		// Makes one location request per bucket. An empty configured region keeps
		    		// every bucket. A failed lookup returns an empty string, which fails the
		    		// comparison whenever a region is set.
		    		String testRegion = GetBucketLocation(s3Client, buckName);
		    		if(!region.isEmpty() && !testRegion.equals(region)){
		    			continue;
		    		}
		    		buckArray.add(buckName);
					System.out.println("Buck Name::"+buckName);
			 }
			 // If every bucket was filtered out, an explicit error object replaces an empty array.
			 if(buckArray.isEmpty()){
				 errorObject.errorCode = ErrorCodes.BUCKET_NOT_AVAILABLE_IN_THE_REGION.geterrorCode();
				 errorObject.errorMessage = ErrorCodes.BUCKET_NOT_AVAILABLE_IN_THE_REGION.geterrorMsg();
				 ObjectNode errorObj = ConstructJSONErrorObject(errorObject);
				 listObj.set("ListBuckets", errorObj);
				 retXML = sgObj.toString();
				 return retXML;
			 }
			 ObjectNode buckObj = mapper.createObjectNode();
			 buckObj.set("Bucket", buckArray);
			 listObj.set("ListBuckets", buckObj);
		}
		catch (AmazonS3Exception e){
			m_log4j.error("##### Error thrown in ListAllBucketsInRegion #####::"+e.getMessage());
			e.printStackTrace();
		}
		catch (Throwable exception) {
			exception.printStackTrace();
			String errorMsg = exception.getMessage();            		
			m_log4j.error("Error Message Rcvd::"+errorMsg);
			ErrorDetails errorObj = new ErrorDetails();
			errorObj.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errorObj.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			ObjectNode errorNode = ConstructJSONErrorObject(errorObj);
			listObj.set("ListBuckets", errorNode);
		}
		 retXML = sgObj.toString();
		 return retXML;
	}
	
	/**
	 * Returns the SDK's region names as JSON, filtered by the kind of endpoint. An endpoint
	 * containing "gov" gets names containing "gov" or "iso". One containing "cn-" gets names
	 * starting with "cn-". Any other endpoint gets names that neither contain "gov" nor start with
	 * "cn-". The endpoint is used only for these text tests.
	 */
	public String ListRegion(String _endPoint){
		m_log4j = GetLoggerObject();
		String retXML = "";
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode listObj = mapper.createObjectNode();
		ObjectNode sgObj = mapper.createObjectNode();
		sgObj.set("StoreGrid", listObj);
		try{
		Regions[] reg = Regions.values();
		ArrayNode array = mapper.createArrayNode();
		for(Regions awsRegion : reg){
			String regName = awsRegion.getName();
			System.out.println("Region Nane::"+regName);
			// Example: for an ordinary endpoint, us-east-1 passes while us-gov-west-1 and
			// cn-north-1 are skipped.
			if(!_endPoint.contains("gov") && !regName.contains("gov") &&
					!_endPoint.contains("cn-") && !regName.startsWith("cn-")){
				array.add(regName);
			}
			else if(_endPoint.contains("gov") && (regName.contains("gov") || regName.contains("iso"))){
				array.add(regName);
			}
			else if(_endPoint.contains("cn-") && regName.startsWith("cn-")){
				array.add(regName);
			}
		}
		ObjectNode regionObj = mapper.createObjectNode();
		listObj.set("ListRegions",regionObj);
		regionObj.set("Region", array);
		}
		catch(Throwable t){
			t.printStackTrace();
			String errorMsg = t.getMessage();
			m_log4j.error("Error Message recvd in ListRegions::"+errorMsg);
			// Keeps only the text before the first '(' to shorten the message shown to the user.
			int indexOfBracket = errorMsg.indexOf('(');
			if(indexOfBracket != -1)
				errorMsg = errorMsg.substring(0, indexOfBracket);
			ObjectNode errorMsgObj = mapper.createObjectNode();
			ObjectNode errorObj = mapper.createObjectNode();
			errorMsgObj.put("Message", errorMsg);
			errorObj.set("Error", errorMsgObj);
			listObj.set("ListRegions", errorObj);
		}
		retXML = sgObj.toString();
		return retXML;
	}
	
	/**
	 * Returns the bucket's region name, or an empty string when the lookup throws an SDK
	 * exception. "US" is rewritten to us-east-1 so that it compares equal to the region names used
	 * in ListAllBucketsInRegion.
	 */
	public String GetBucketLocation(AmazonS3 _s3Client, String bucketName){
		String region="";
    	try{
    		region = _s3Client.getBucketLocation(bucketName);
    	}catch(AmazonS3Exception s3Excp){
    		m_log4j.error("S3Exception catched while getting bucket location::"+s3Excp.getErrorMessage());
    		s3Excp.printStackTrace();
    	}catch(AmazonServiceException serviceExcp){
    		m_log4j.error("ServiceException catched while getting bucket location::"+serviceExcp.getErrorMessage());
    		serviceExcp.printStackTrace();
    	}catch(AmazonClientException clientExcp){
    		m_log4j.error("ClientException catched while getting bucket location::"+clientExcp.getMessage());
    		clientExcp.printStackTrace();
    	}
    	m_log4j.info("Received region::"+region+" for the bucket::"+bucketName);
    	if(region.equals("US"))
    		region = "us-east-1";
		return region;
	}
	
	/**
	 * On the first call, creates the shared logger through CloudLogger; later calls return the
	 * same static instance.
	 */
	public Logger GetLoggerObject(){
		if(m_log4j == null){
			CloudLogger cloudLogger = new CloudLogger();
			cloudLogger.InitializeLogger(0);
			m_log4j = cloudLogger.GetLoggerObject();
		}
		return m_log4j;
	}
	
	/**
	 * Builds a client from the current credentials. With s3Enabled 1 the plain client is returned.
	 * Otherwise a builder adds the stored endpoint and region, plus the proxy host, port, user and
	 * password when a proxy is available, and plain HTTP when useSSL is false. If the builder path
	 * throws, including when m_proxyDetails is still null, the error is logged and the plain
	 * client from the first step is returned.
	 */
	public AmazonS3 InitializeS3Client(){
		AmazonS3 s3Client = null;
		try{
			BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(
					accessKey, secretKey);
			s3Client = new AmazonS3Client(basicAWSCredentials);
			if (s3Enabled != 1) {
				ClientConfiguration clientConfig = new ClientConfiguration();
				lock.lock();
				// Copies the shared reference under the lock, then reads its fields after
				// releasing it.
				MySQLWrapper.PartnerProxyDetails l_proxyDetails = m_proxyDetails;
				lock.unlock();
				m_log4j.debug("proxyName:"+l_proxyDetails.m_proxyName+"\nProxyPort::"+l_proxyDetails.m_proxyPort
						+"\nisProxyAvailable::"+l_proxyDetails.m_isProxyAvailable);
				if(l_proxyDetails.m_isProxyAvailable){
					clientConfig.setProxyHost(l_proxyDetails.m_proxyName);
					clientConfig.setProxyPort(l_proxyDetails.m_proxyPort);
					clientConfig.setProxyUsername(l_proxyDetails.m_proxyUserName);
					clientConfig.setProxyPassword(l_proxyDetails.m_proxyPassword);
				}
				// Without this setting, ClientConfiguration keeps its default of HTTPS.
				if(!useSSL){
					clientConfig.setProtocol(Protocol.HTTP);
					System.out.println("HTTP protocol set");
				}
				 AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.standard()
				            .withCredentials(new AWSStaticCredentialsProvider(basicAWSCredentials))
				            .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endPoint, region))
				            .withClientConfiguration(clientConfig);
				 s3Client = s3ClientBuilder.build();
			}
		}catch(AmazonS3Exception e){
			m_log4j.error("#####AmazonS3Exception:Error Catched while initializing s3Client: #####:"+
		e.getMessage()+":"+e.getErrorResponseXml()+":"+e.getErrorMessage()+":"+e.getLocalizedMessage()
		+":"+e.getErrorType().name());
			e.printStackTrace();
		}catch(AmazonServiceException e){
			m_log4j.error("#####AmazonServiceException:Error Catched while initializing s3Client: #####:"+
		e.getMessage()+":"+":"+e.getErrorMessage()+":"+e.getLocalizedMessage()
		+":"+e.getErrorType().name());
				e.printStackTrace();
		}catch(AmazonClientException e){
			m_log4j.error("#####AmazonClientException:Error Catched while initializing s3Client: #####:"+
					e.getMessage()+"::"+e.getLocalizedMessage());
				e.printStackTrace();
		}catch(Throwable error){
			m_log4j.error("Throwable:Error Catched while initializing s3Client::"+error.getMessage());
			error.printStackTrace();
		}
		return s3Client;
	}
	
	/**
	 * Builds {"Error":[{"ErrorCode":code},{"Message":text}]}; the code and the message sit in
	 * separate objects inside the array.
	 */
	public ObjectNode ConstructJSONErrorObject(ErrorDetails errObj){
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode errorMsgObj = mapper.createObjectNode();
		ArrayNode errorObjArray = mapper.createArrayNode();
		ObjectNode errorObj = mapper.createObjectNode();
		ObjectNode errorCodeObj = mapper.createObjectNode();
		errorCodeObj.put("ErrorCode",errObj.errorCode);
		errorMsgObj.put("Message", errObj.errorMessage);
		errorObjArray.add(errorCodeObj);
		errorObjArray.add(errorMsgObj);
		errorObj.set("Error",errorObjArray);
		return errorObj;
	}
	
	/**
	 * Returns the account's bucket list, or null on any failure with errorObj filled from the
	 * exception. Callers test for null rather than catching.
	 */
	public List<Bucket> GetBucketList(AmazonS3 s3Client,ErrorDetails errorObj){
		m_log4j = GetLoggerObject();
		List<Bucket> buckList  = null;
		try{
			
				buckList = s3Client.listBuckets();
			
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while getting bucketList in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errorObj);

		}catch (AmazonServiceException serviceExcept) {
			String errorMsg = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while getting bucketList in AmazonServiceException:"+errorMsg);
			SetErrorDetailsForServiceException(errorCodeString, errorObj);
		} 
		catch(AmazonClientException clientExcept){
			String errorMsg = clientExcept.getMessage();
			m_log4j.error("Error message received while getting bucketList"
					+ "in AmazonClientException:"+errorMsg);
			SetErrorDetailsForClientException(errorMsg,errorObj);
		} 
		catch (Throwable exception) {
			exception.printStackTrace();
			String errorMsg = exception.getMessage();            		
			m_log4j.error("Error Message Rcvd while getting bucketListin Throwable::"+errorMsg);
			errorObj.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errorObj.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
		}
		return  buckList;
	} 
	
	/**
	 * Checks that the configured bucket is visible to the credentials. Credentials are fetched
	 * from the database only when a repository ID is set and the endpoint is still empty, so
	 * values already loaded are reused. The XML has Status 1 if a listed bucket name equals
	 * bucketName exactly. Otherwise it has Status 0 with BUCKET_DOES_NOT_EXIST, or with the
	 * listing error when the list could not be fetched.
	 */
	public String ValidateObjectStorage(){
		String retXML = "";
		int status = 0;
		ErrorDetails errorDetails = new ErrorDetails();
		try{
			m_log4j = GetLoggerObject();
				if (m_globalRepoID != -1
						&& endPoint.isEmpty())
					GetCloudCredentials(m_globalRepoID);
				AmazonS3 s3Client = InitializeS3Client();
				List<Bucket> buckList = GetBucketList(s3Client, errorDetails);
				if(buckList == null){
					retXML = "<StoreGrid><ObjectStorageValidation Status='0' ErrorCode ='"
							+errorDetails.errorCode+"' ErrorMessage='"+errorDetails.errorMessage
							+"'/></StoreGrid>";
					return retXML;
				}
				for(Bucket buck:buckList){
		    		String buckName = buck.getName();
		    		System.out.println("BucketName::"+buckName);
		    		
		    		if(buckName.equals(bucketName)){
		    			status = 1;
		    		}
		    	}
				if(status == 0){
					errorDetails.errorCode = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorCode();
					errorDetails.errorMessage = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorMsg();
				}
		}catch(Throwable exception){
			errorDetails.errorMessage = exception.getMessage();
		}
		retXML = "<StoreGrid><ObjectStorageValidation Status='"+status+"' ErrorCode ='"
				+errorDetails.errorCode+"' ErrorMessage='"+errorDetails.errorMessage
				+"'/></StoreGrid>";
		return retXML;
	} 
	
	/**
	 * Reads bytes [startingOffset, endingOffset) of an object with one ranged GET. Example:
	 * offsets 0 and 4096 request the range 0-4095 and expect 4096 bytes. Returns null on any
	 * failure. errorCodeRef[0] is written only when the GET itself fails or when a short read over
	 * HTTP is rejected.
	 */
	public byte[] ReadDataFromChunk(String fileToRead, long startingOffset,long endingOffset,int[] errorCodeRef){
		m_log4j = GetLoggerObject();
		ErrorDetails errDetails = new ErrorDetails();
		if(m_s3DebugTrace){
			m_log4j.info("EndPoint::"+endPoint+"\nBuckName:"+bucketName+
					"\nFileKey::"+fileToRead+"\nStartingOffset::"+startingOffset+
					"\nendingOffset:"+endingOffset);
		}
		try{
		AmazonS3 s3Client = InitializeS3Client();
			GetObjectRequest getReq = null;
			try{
				getReq = new GetObjectRequest(bucketName, fileToRead)
						.withRange(startingOffset, endingOffset - 1);
			}
			catch(Throwable thr){
				m_log4j.error("Error catched in getObjectRequest:"+thr.getMessage());
			}
			// If client construction failed there is nothing to send the request through, so the
			// method gives up before calling getObject.
			if(s3Client == null){
				m_log4j.error("S3Client is NULL");
				return null;
			}
			boolean status = false;
			S3Object s3Obj = null;
			try{
				s3Obj = s3Client.getObject(getReq);
			}
			catch (AmazonS3Exception s3Except) {
				String errorXML = s3Except.getErrorResponseXml();
				String errorCodeString = s3Except.getErrorCode();
				m_log4j.error("Error xml received in AmazonS3Exception:"+errorXML);
				SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
		    	
			}catch (AmazonServiceException serviceExcept) {
				String errorMessage = serviceExcept.getErrorMessage();
				String errorCodeString = serviceExcept.getErrorCode();
				m_log4j.error("Error message received in AmazonServiceException:"+errorMessage);
				SetErrorDetailsForServiceException(errorCodeString, errDetails);
			}catch(AmazonClientException clientExcept){
				String errorMessage = clientExcept.getMessage();
				m_log4j.error("Error message received in AmazonClientException:"+errorMessage);
				SetErrorDetailsForClientException(errorMessage,errDetails);
			}
			// getObject threw and errDetails holds its classification, which is passed back
			// through errorCodeRef.
			if(s3Obj == null){
				m_log4j.error("S3Object is NULL");
				errorCodeRef[0] = errDetails.errorCode;
				return null;
			}
			// The expected length, used only for the HTTP short-read check. The cast to int
			// assumes a chunk smaller than 2 GiB.
			int length = (int) (endingOffset - startingOffset);
			byte[] bytesGot = null;
			S3ObjectInputStream s3IS = null;
			try{
				s3IS = s3Obj.getObjectContent();
			}
			catch(Throwable e){
				m_log4j.error("Error Messag got in AmazonClientException::"+e.getMessage());
				e.printStackTrace();
			}
			if(s3IS == null){
				m_log4j.error("s3InputStream is NULL");
				return null;
			}
			try{
				// Reads the whole response body into memory, whatever size the server sent for the
				// range.
				bytesGot = IOUtils.toByteArray(s3IS);
			} catch (IOException e) {
				m_log4j.error("Error Messag got in IOException::"+e.getMessage());
				e.printStackTrace();
			}
			catch(IllegalArgumentException e){
				m_log4j.error("Error Messag got in IllegalArgumentExcepion::"+e.getMessage());
				e.printStackTrace();
			}catch(AmazonClientException e){
				m_log4j.error("Error Messag got in AmazonClientException::"+e.getMessage());
				e.printStackTrace();
			}
			catch(Throwable e){
				m_log4j.error("Error therown while toByteArray::"+e.getMessage());
				e.printStackTrace();
			}
			if(bytesGot != null){
				if(m_s3DebugTrace)
					m_log4j.info("No.of Bytes Read::"+bytesGot.length);
				// Over HTTP, a response shorter than requested is discarded and
				// DATA_READ_LENGTH_DIFFERS is reported. Example: expected 4096 bytes, got 1200, so
				// null is returned. Over HTTPS a short read is returned as it is.
				if(!useSSL && bytesGot.length < length){
					m_log4j.info("Data received::"+ new String(bytesGot));
					m_log4j.info("Expected Length::"+length+"::Received Length:"+bytesGot.length);
					m_log4j.error("Protocol is HTTP and data received is less than the expected length.So aborting restore.");
					errorCodeRef[0] = ErrorCodes.DATA_READ_LENGTH_DIFFERS.geterrorCode();
					bytesGot = null;
				}
				try{
					// The object is closed only on this path, where bytes were read.
					s3Obj.close();
				} catch (IOException e) {
					m_log4j.error("Error thrown while closing S3Object::"+e.getMessage());
					e.printStackTrace();
				}
			}
			else{
				m_log4j.error("\nXXXX "
						+ "BytesGot is null XXXXX");
				return null;
			}
			return bytesGot;
		}catch(AmazonServiceException th){
			m_log4j.error("Error catched before:"+th.getMessage());
			th.printStackTrace();
		}catch(AmazonClientException th){
			m_log4j.error("Error catched before:"+th.getMessage());
			th.printStackTrace();
		}catch(Throwable th){
			m_log4j.error("Error catched before:"+th.getMessage());
			th.printStackTrace();
		}
		m_log4j.error("xxx Going to return NUll xxx");
		return null;
	}
	
	// Builds a socket factory that accepts any server certificate chain and logs details of a test handshake.
	private SSLConnectionSocketFactory TrustSelfSignedCertificate() {
		try{
			m_log4j = GetLoggerObject();
		    SSLContext sslCtx = SSLContext.getInstance("TLSv1.2");
		    
		    sslCtx.init(null, new TrustManager[] { new X509TrustManager() {
		            private X509Certificate[] accepted;
		         
		            public void checkClientTrusted(final X509Certificate[] xcs,final String string) throws CertificateException {
		            }
   
		            public void checkServerTrusted(final X509Certificate[] xcs,final String string) throws CertificateException {
		                accepted = xcs;
		            }
		         
		            public X509Certificate[] getAcceptedIssuers() {
		                return accepted;
		            }
		        } }, null);
		    
		    SSLParameters sslParam = sslCtx.getSupportedSSLParameters();
		    String[] cipherSuites = sslParam.getCipherSuites();
		    for(int i=0;i<cipherSuites.length;i++)
		    	m_log4j.info("Supported ciphersuites::"+cipherSuites[i]);
		    SSLSocketFactory ssf = sslCtx.getSocketFactory();
		    SSLSocket socket = (SSLSocket) ssf.createSocket("192.168.103.80", 9000);
		    socket.startHandshake();
		    String[] enabledProtocols = socket.getSupportedProtocols();
		    for(int i=0;i<enabledProtocols.length;i++)
		    	m_log4j.info("Supported enabledProtocols::"+enabledProtocols[i]);
		    X509Certificate[] peerCertificates = (X509Certificate[]) socket.getSession().getPeerCertificates();
		    X509Certificate cert = peerCertificates[0];
		    m_log4j.info("Algo name:"+cert.getSigAlgName()); 
		    try{
		    cert.checkValidity();
		    }
		    catch(CertificateNotYetValidException e){
		    	m_log4j.error("Certificate not valid::"+e.getMessage());
		    	e.printStackTrace();
		    }
		    catch(CertificateExpiredException e){
		    	m_log4j.error("Certificate expired::"+e.getMessage());
		    	e.printStackTrace();
		    }
		    m_log4j.info("Certificates count::"+peerCertificates.length);
		    TrustManagerFactory tmf =
		 TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    tmf.init((KeyStore)null);
		    m_log4j.info("Algo in TMF:"+tmf.getAlgorithm());
		    X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
		    try {
		        tm.checkServerTrusted(peerCertificates, "RSA");
		        
		    } catch (CertificateException e) {
		        // Certificate is not trusted
		    	e.printStackTrace();
		    }
		    
		    SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslCtx);
		    return sslsf;
		}
	    catch(Throwable th){
	    	m_log4j.error(new StringBuilder("errormessage::").append(th.getMessage()).toString());
	    	th.printStackTrace();
	    }
		return null;
	}
	
	/**
	 * Parses an S3 error XML body with DOCTYPE declarations disallowed. It copies the text of the
	 * first Message inside the first Error element into errorDetails.errorMessage; if either
	 * element is missing, the message becomes empty. errorCode and the flags are not touched.
	 */
	public void GetErrorDetailsFromErrorXML(ErrorDetails errorDetails,String xmlString) {
		m_log4j = GetLoggerObject();
		String errorMessage = "";
		m_log4j.info("Error XML recvd::" + xmlString);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		InputSource is = new InputSource(new StringReader(xmlString));
		Document dc = null;
		try {
			dc = builder.parse(is);
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}
		Element e = (Element) dc.getElementsByTagName("Error").item(0);
		if (e != null) {
			Element msgElem = (Element) e.getElementsByTagName("Message").item(
					0);
			if (msgElem != null)
				errorMessage = msgElem.getTextContent();
		}
		errorDetails.errorMessage = errorMessage;
		m_log4j.info("Error message recvd::" + errorMessage);
	}
	
	/**
	 * Maps an S3 error code to an ErrorCodes entry and flags. Credential, bucket, access,
	 * missing-key, account and header errors set waitForUser; "302 Found" and any unrecognised
	 * code set canRetry. Example: NoSuchBucket gives BUCKET_DOES_NOT_EXIST with waitForUser true
	 * and canRetry false.
	 */
	public void SetErrorDetailsForServiceException(String errorCodeString,ErrorDetails errorDetails) {
		boolean canRetry = false;
		if (errorCodeString.equals("InvalidAccessKeyId")) {
			errorDetails.errorCode = ErrorCodes.INVALID_ACCESS_KEY
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.INVALID_ACCESS_KEY
					.geterrorMsg();
			errorDetails.waitForUser = true;
		} else if (errorCodeString.equals("SignatureDoesNotMatch")) {
			errorDetails.errorCode = ErrorCodes.INVALID_SECRET_KEY
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.INVALID_SECRET_KEY
					.geterrorMsg();
			errorDetails.waitForUser = true;
		} else if (errorCodeString.equals("302 Found")) {
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorMsg();
			canRetry = true;
		} else if (errorCodeString.equals("400 Bad Request")) {
			errorDetails.errorCode = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTP
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTP
					.geterrorMsg();
			errorDetails.waitForUser = true;
		} else if (errorCodeString.equals("NoSuchBucket")) {
			errorDetails.errorCode = ErrorCodes.BUCKET_DOES_NOT_EXIST
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.BUCKET_DOES_NOT_EXIST
					.geterrorMsg();
			errorDetails.waitForUser = true;
		} else if (errorCodeString.equals("AccessDenied")) {
			errorDetails.errorCode = ErrorCodes.ACCESS_DENIED.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.ACCESS_DENIED.geterrorMsg();
			errorDetails.waitForUser = true;
		} else if (errorCodeString.equals("NoSuchKey")
				|| errorCodeString.equals("404 Not Found")) {
			errorDetails.errorCode = ErrorCodes.S3FILEKEY_DOES_NOT_EXISTS
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.S3FILEKEY_DOES_NOT_EXISTS
					.geterrorMsg();
			errorDetails.waitForUser = true;
		} else if (errorCodeString.equals("PoorAccountStanding")) {
			errorDetails.errorCode = ErrorCodes.ACCOUNT_HAS_EXPIRED
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.ACCOUNT_HAS_EXPIRED
					.geterrorMsg();
			errorDetails.waitForUser = true;
		} else if (errorCodeString.equals("AuthorizationHeaderMalformed")) {
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorMsg();
			errorDetails.waitForUser = true;
		} else {
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorMsg();
			canRetry = true;
		}
		// canRetry is assigned on every call, so a reused ErrorDetails loses an earlier true
		// value. waitForUser is only ever set here, never cleared.
		errorDetails.canRetry = canRetry;

	}

	/**
	 * Classifies a client-side exception by substrings of its message. Refused connections,
	 * certificate path failures, unreachable networks, failed multipart parts and failed HTTP
	 * requests are retryable. An unrecognised SSL message needs the user, and an MD5 failure sets
	 * proceedToNextChunk. Any other message gets the generic code with no flag, which
	 * UploadFileToS3 then turns into proceedToNextChunk.
	 */
	public void SetErrorDetailsForClientException(String errorMsg,ErrorDetails errorDetails) {
		boolean canRetry = false;
		// The first matching substring wins, so a message containing two of these phrases is
		// classified by the earlier test.
		if (errorMsg.contains("Connection refused")) {
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorMsg();
			canRetry = true;
		} else if (errorMsg.contains("Unrecognized SSL message")) {
			errorDetails.errorCode = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTPS
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTPS
					.geterrorMsg();
			errorDetails.waitForUser = true;
		} else if (errorMsg.contains("unable to find valid certification path to"
				+ " requested target")) {
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorMsg();
			canRetry = true;
		} else if (errorMsg.contains("Network is unreachable")) {
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorMsg();
			canRetry = true;
		} else if (errorMsg
				.contains("Unable to complete multi-part upload. Individual part upload failed")) {
			errorDetails.errorCode = ErrorCodes.UPLOAD_FAILED.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.UPLOAD_FAILED.geterrorMsg();
			canRetry = true;
		} else if (errorMsg.contains("Unable to execute HTTP request")) {
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorMsg();
			canRetry = true;
		} else if (errorMsg.contains("Unable to calculate MD5 hash")) {
			errorDetails.errorCode = ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE
					.geterrorMsg();
			errorDetails.proceedToNextChunk = true;
		} else{
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE
					.geterrorMsg();
		}

		errorDetails.canRetry = canRetry;
	}

	/**
	 * The response XML is not used; classification goes by the error code alone, exactly as for
	 * service exceptions.
	 */
	public void SetErrorDetailsForS3Exception(String errorResponseXML,String errorCodeString,ErrorDetails errorDetails){
		SetErrorDetailsForServiceException(errorCodeString,errorDetails);
	}

	/**
	 * Builds a flat JSON object such as {"Message":"...","{RepoName}":"repo1"}; setAll merges the
	 * two single-field objects into one.
	 */
	public String ConstructJSONForNotification(ErrorDetails errObj, String objRepoName){
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode errorMsgObj = mapper.createObjectNode();
		ObjectNode errorObj = mapper.createObjectNode();
		ObjectNode repoNameObj = mapper.createObjectNode();
		repoNameObj.put("{RepoName}", objRepoName);
		errorMsgObj.put("Message", errObj.errorMessage);
		errorObj.setAll(errorMsgObj);
		errorObj.setAll(repoNameObj);
		return errorObj.toString();
		
	}
	
	/**
	 * Applies a credential change flagged by another thread: reloads from the database for the
	 * stored repository ID and clears both fields. The upload loop calls it with lock held.
	 */
	public void CheckAndUpdateCredentials() {
		m_log4j = GetLoggerObject();
		m_log4j.debug("Credential updated status:"+m_isCredentialUpdated);
		if (m_isCredentialUpdated == 1) {
			GetCloudCredentials(m_globalRepoIDForCredUpdated);
			m_log4j.debug("Cred updated for the globalRepoID::"
					+ m_globalRepoIDForCredUpdated);
			m_globalRepoIDForCredUpdated = 0;
			m_isCredentialUpdated = 0;
		}
	}

	/**
	 * Raises at most one menu notification per wait cycle. With no matching entry it inserts one;
	 * a matching entry that was read is deleted and re-inserted; an existing unread entry is left
	 * alone. isNotificationUpdated becomes true only when an insert is attempted, and the upload
	 * loop clears it after each wait. Returns the insert result, or 0 when nothing is inserted.
	 */
	public int DisplayNotification(MySQLWrapper mySQLWrapper,
			MySQLWrapper.UploadDetails l_uploadDetails,
			ErrorDetails errorDetails) {
		int notify= 0;
		m_log4j.debug("Notification updated status:"+isNotificationUpdated);
		if (!isNotificationUpdated) {
			String repoName = mySQLWrapper
					.GetObjectRepositoryName(m_globalRepoID);
			String notificationContent = ConstructJSONForNotification(
					errorDetails, repoName);
			m_log4j.info("JSON to be inserted::" + notificationContent);
			// isRead is an out-parameter filled by IsEntryExistsinMenuNotifications.
			int[] isRead = new int[1];
			isRead[0] = 0;
			boolean isEntryExists = mySQLWrapper
					.IsEntryExistsinMenuNotifications(
							l_uploadDetails.sgGroupID, errorDetails.errorCode,
							notificationContent, isRead);
			if (isEntryExists) {
				m_log4j.debug("Entry Exists status:"+isEntryExists+":for sgGroupID:"+l_uploadDetails.sgGroupID+"::errCode:"+
				errorDetails.errorCode+":isRead:"+isRead[0]);
				if (isRead[0] == 1) {
					int deleteReadNotificaton = mySQLWrapper
							.DeleteFromMenuNotifications(
									l_uploadDetails.sgGroupID,
									errorDetails.errorCode,
									notificationContent, 1);
					// Re-inserts only if the delete of the read entry reported 1, so a failed
					// delete leaves isNotificationUpdated false and the next failure tries again.
					if (deleteReadNotificaton == 1) {
						notify = mySQLWrapper.InsertIntoMenuNotifications(l_uploadDetails.sgGroupID, 
								errorDetails.errorCode, notificationContent, 0, 1);
						isNotificationUpdated = true;
					}
				}
			} else {
				m_log4j.debug("Entry Not Exists for sgGroupID:"+l_uploadDetails.sgGroupID+"::errCode:"+
						errorDetails.errorCode);
				notify = mySQLWrapper.InsertIntoMenuNotifications(l_uploadDetails.sgGroupID, 
						errorDetails.errorCode, notificationContent, 0, 1);
				isNotificationUpdated = true;
			}
		}
		return notify;
	}
	
	/**
	 * Checks whether the key exists in the bucket and answers under the FileExistance tag: Status
	 * 1 if present, otherwise 0. A missing key gives Status 0 with ErrorCode -1, while a failed
	 * check gives Status 0 with the classified error.
	 */
	public String IsFileExists(String s3FileKey){
		String responseXML = "";
		ErrorDetails errDetails = new ErrorDetails();
		boolean existsStatus = false;
		int existsStatusVal = 0;
		try{
		AmazonS3 s3Client = InitializeS3Client();
			try{
				existsStatus = s3Client.doesObjectExist(bucketName, s3FileKey);
			}
			catch (AmazonS3Exception s3Except) {
				String errorXML = s3Except.getErrorResponseXml();
				String errorCodeString = s3Except.getErrorCode();
				m_log4j.error("Error xml received while performing doesObjectExists:"+s3FileKey+
						": in AmazonS3Exception:"+errorXML);
				SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
		    	
			}catch (AmazonServiceException serviceExcept) {
				String errorMessage = serviceExcept.getErrorMessage();
				String errorCodeString = serviceExcept.getErrorCode();
				m_log4j.error("Error message received while performing doesObjectExists:"+s3FileKey+
						": in AmazonServiceException:"+errorMessage);
				SetErrorDetailsForServiceException(errorCodeString, errDetails);
			}catch(AmazonClientException clientExcept){
				String errorMessage = clientExcept.getMessage();
				m_log4j.error("Error message received while performing doesObjectExists:"+s3FileKey+
						": in AmazonClientException:"+errorMessage);
				SetErrorDetailsForClientException(errorMessage,errDetails);
			}
			catch(Throwable th){
				m_log4j.error("Error while performing doesObjectExists:"+s3FileKey+":::"+th.getMessage());
			}
		}
		catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received in IsFileExists:"+s3FileKey+
					": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received in IsFileExists:"+s3FileKey+
					": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received in IsFileExists:"+s3FileKey+
					":in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}catch(Throwable th){
			m_log4j.error("Error  in IsFileExists:"+s3FileKey+":::"+th.getMessage());
		}
		if(existsStatus)
			existsStatusVal = 1;
		responseXML = ConstructResponseXML(existsStatusVal, "FileExistance", errDetails);
		return responseXML;
	}
	
	/**
	 * Reports an object's size by fetching it with getObject and reading its content length. A
	 * size above zero gives Status 1 with FileSize formatted from a double; for example, 1048576
	 * bytes appears as '1048576.0'. A zero-length object or any failure goes through
	 * ConstructResponseXML with Status 0.
	 */
	public String GetFileSize(String s3FileKey){
		String responseXML = "";
		ErrorDetails errDetails = new ErrorDetails();
		double fileSize = 0;
		try{
		AmazonS3 s3Client = InitializeS3Client();
			try{
				fileSize = s3Client.getObject(bucketName, s3FileKey)
						.getObjectMetadata().getContentLength();
			}
			catch (AmazonS3Exception s3Except) {
				String errorXML = s3Except.getErrorResponseXml();
				String errorCodeString = s3Except.getErrorCode();
				m_log4j.error("Error xml received while performing getObjectMetadata:"+s3FileKey+
						": in AmazonS3Exception:"+errorXML);
				SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
		    	
			}catch (AmazonServiceException serviceExcept) {
				String errorMessage = serviceExcept.getErrorMessage();
				String errorCodeString = serviceExcept.getErrorCode();
				m_log4j.error("Error message received while performing getObjectMetadata:"+s3FileKey+
						": in AmazonServiceException:"+errorMessage);
				SetErrorDetailsForServiceException(errorCodeString, errDetails);
			}catch(AmazonClientException clientExcept){
				String errorMessage = clientExcept.getMessage();
				m_log4j.error("Error message received while performing getObjectMetadata:"+s3FileKey+
						": in AmazonClientException:"+errorMessage);
				SetErrorDetailsForClientException(errorMessage,errDetails);
			}
			catch(Throwable th){
				m_log4j.error("Error while performing getObjectMetadata:"+s3FileKey+":::"+th.getMessage());
			}
		}
		catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received in GetFileSize:"+s3FileKey+
					": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received in GetFileSize:"+s3FileKey+
					": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received in GetFileSize:"+s3FileKey+
					":in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}catch(Throwable th){
			m_log4j.error("Error  in GetFileSize:"+s3FileKey+":::"+th.getMessage());
		}	
		m_log4j.info("Filesize of :"+s3FileKey+"::"+fileSize);
		if(fileSize > 0)
			responseXML = "<StoreGrid><FileDetails Status ='1' FileSize='"+String.valueOf(fileSize)+"' "
					+ "ErrorCode = '"+String.valueOf(errDetails.errorCode)+"' ErrorMessage = '"+errDetails.errorMessage+"'></StoreGrid>";
		else{
			responseXML = ConstructResponseXML(0, "FileDetails", errDetails);
			}
		return responseXML;
	}
	
	/**
	 * Builds the common response element inside the root. For example, status 1 with tag
	 * ObjectDeletion and an untouched ErrorDetails gives ObjectDeletion Status ='1' ErrorCode =
	 * '-1' ErrorMessage = ''.
	 */
	public String ConstructResponseXML(int status, String tagName, ErrorDetails errDetails){
		String responseXML = "<StoreGrid><"+tagName+" Status ='"+String.valueOf(status)+"' "
				+ "ErrorCode = '"+String.valueOf(errDetails.errorCode)+"' ErrorMessage = '"
				+ errDetails.errorMessage+"'></StoreGrid>";
		return responseXML;
	}
	/**
	 * Deletes one key and reports the result under the ObjectDeletion tag.
	 */
	public String DeleteObject(String s3FileKey){
		String responseXML = "";
		boolean deleteStatus = false;
		int deleteStatusVal = 0;
		ErrorDetails errDetails = new ErrorDetails();
		deleteStatus = DeleteObjectAndReturnStatus(s3FileKey, errDetails);
		if(deleteStatus)
				deleteStatusVal = 1;
		responseXML = ConstructResponseXML(deleteStatusVal, "ObjectDeletion", errDetails);
		
		return responseXML;
	}
	
	/**
	 * Returns true once deleteObject returns without an exception and fills errDetails otherwise.
	 * S3 also reports success for a key that does not exist, so true does not prove an object was
	 * removed.
	 */
	public boolean DeleteObjectAndReturnStatus(String s3FileKey,ErrorDetails errDetails){
		boolean deleteStatus = false;
		try{
		AmazonS3 s3Client = InitializeS3Client();
			try{
				s3Client.deleteObject(bucketName, s3FileKey);
				deleteStatus = true;
			}
			catch (AmazonS3Exception s3Except) {
				String errorXML = s3Except.getErrorResponseXml();
				String errorCodeString = s3Except.getErrorCode();
				m_log4j.error("Error xml received while performing deleteObject:"+s3FileKey+
						": in AmazonS3Exception:"+errorXML);
				SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
		    	
			}catch (AmazonServiceException serviceExcept) {
				String errorMessage = serviceExcept.getErrorMessage();
				String errorCodeString = serviceExcept.getErrorCode();
				m_log4j.error("Error message received while performing deleteObject:"+s3FileKey+
						": in AmazonServiceException:"+errorMessage);
				SetErrorDetailsForServiceException(errorCodeString, errDetails);
			}catch(AmazonClientException clientExcept){
				String errorMessage = clientExcept.getMessage();
				m_log4j.error("Error message received while performing deleteObject:"+s3FileKey+
						": in AmazonClientException:"+errorMessage);
				SetErrorDetailsForClientException(errorMessage,errDetails);
			}
			catch(Throwable th){
				m_log4j.error("Error while performing deleteObject:"+s3FileKey+":::"+th.getMessage());
			}
		}
		catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received in DeleteObject:"+s3FileKey+
					": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received in DeleteObject:"+s3FileKey+
					": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received in DeleteObject:"+s3FileKey+
					":in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}catch(Throwable th){
			m_log4j.error("Error in DeletObject:"+s3FileKey+":::"+th.getMessage());
		}
		
		return deleteStatus;
		
	}
	
	/**
	 * Deletes everything under a prefix, starting with a versions listing. If that listing fails,
	 * it lists plain keys page by page and deletes them one at a time, and the result reflects the
	 * last delete. Otherwise the key-version pairs from the single versions page returned are
	 * removed with one batch request.
	 */
	public String DeletePrefixObjects(String s3FileKey, String delimiter){
		m_log4j = GetLoggerObject();
		String responseXML = "";
		boolean deleteStatus = false;
		int deleteStatusVal = 0;
		ErrorDetails errDetails = new ErrorDetails();
		try{
			
			AmazonS3 s3Client = InitializeS3Client();
			// No marker and no page size are set, so the server's default page size limits how
			// many versions one call returns.
			ListVersionsRequest listReq = InitializeListVersionsReq(s3FileKey,delimiter,
					"",0, errDetails);
			VersionListing versionList = GetVersionListing(listReq, s3Client, errDetails);
			if (versionList == null) {
				ListObjectsRequest listObjReq = InitializeListObjectsReq(s3FileKey, "", delimiter,
						0, errDetails);
				if (listObjReq == null) {
					m_log4j.error("listReq is null:errorCode:"
							+ errDetails.errorCode + ":errMsg:"
							+ errDetails.errorMessage);
				}
				ObjectListing objectsList = null;
				ArrayList<String> objectArrayList = new ArrayList<>();
				do {
					objectsList = GetObjectListing(listObjReq, s3Client,
							errDetails);
					if (objectsList == null) {
						m_log4j.error("objectsList is null:errorCode:"
								+ errDetails.errorCode + ":errMsg:"
								+ errDetails.errorMessage);
					}
					objectArrayList.addAll(GetObjectList(objectsList,
							errDetails));
					// Paging: the next marker from a truncated page is fed back until the listing
					// is complete.
					if (objectsList.isTruncated())
						listObjReq.setMarker(objectsList.getNextMarker());
				} while (objectsList.isTruncated());
				for (String fileKeyToDelete : objectArrayList) {
					deleteStatus = DeleteObjectAndReturnStatus(fileKeyToDelete,
							errDetails);
				}
			} 
			else {
				// Each pair names a specific version, so the batch removes those versions
				// themselves.
				ArrayList<DeleteObjectsRequest.KeyVersion> keyVersionList = 
						GetVersionsList(versionList, errDetails);
				m_log4j.info("Number of files matches the prefix:"+s3FileKey+":"+keyVersionList.size());
				DeleteObjectsRequest delReq = InitializeDeleteObjectsReq(keyVersionList,errDetails);
				deleteStatus = DeleteObjectsBasedOnReq(delReq, s3Client, errDetails);	
			}
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received in DeletePrefixObjects:"+s3FileKey+
					": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received in DeletePrefixObjects:"+s3FileKey+
					": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received in DeletePrefixObjects:"+s3FileKey+
					":in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}catch(Throwable th){
			m_log4j.error("Error in DeletePrefixObjects:"+s3FileKey+":::"+th.getMessage());
			
		}
		
		if(deleteStatus)
			deleteStatusVal = 1;
		responseXML = ConstructResponseXML(deleteStatusVal, "ObjectDeletion", errDetails);
		return responseXML;
	}
	
	/**
	 * Lists every key under prefix, following truncated pages, and returns them as an array; null
	 * means an exception ended the listing. max_keys sets the page size sent to S3, not a limit on
	 * the total. Empty marker and delimiter strings are left unset.
	 */
	public String[] ListBucketContents(String prefix, String marker, String delimiter,
	        int max_keys, int limit){
		m_log4j = GetLoggerObject();
		String objectList[] = null;
		ErrorDetails errDetails = new ErrorDetails();
		try{
			m_log4j.info("prefix::"+prefix+" marker:"+marker+" :delimiter:"+delimiter
					+":max_keys:"+max_keys);
			AmazonS3 s3Client = InitializeS3Client();
			if(s3Client == null){
				m_log4j.error("S3client is null:errorCode:"
						+errDetails.errorCode+":errMsg:"+errDetails.errorMessage);
			}
			ListObjectsRequest listReq = InitializeListObjectsReq(prefix,marker,delimiter
					,max_keys,errDetails);
			if(listReq == null){
				m_log4j.error("listReq is null:errorCode:"
						+errDetails.errorCode+":errMsg:"+errDetails.errorMessage);
			}
			ObjectListing objectsList = null;
			ArrayList<String> objectArrayList = new ArrayList<>();
			do{
				objectsList = GetObjectListing(listReq,s3Client,errDetails);
				if(objectsList== null){
					m_log4j.error("objectsList is null:errorCode:"
							+errDetails.errorCode+":errMsg:"+errDetails.errorMessage);
				}
				objectArrayList.addAll(GetObjectList(objectsList,errDetails));
				// The request is reused across pages; only its marker moves forward, so prefix and
				// delimiter stay the same.
				if(objectsList.isTruncated())
					listReq.setMarker(objectsList.getNextMarker());
			}while(objectsList.isTruncated());
				objectList = new String[objectArrayList.size()];
				objectList = objectArrayList.toArray(objectList);
			m_log4j.info("ObjectArrayList::"+objectArrayList.size());
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received in ListBucketContents:"+prefix+
					": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received in ListBucketContents:"+prefix+
					": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received in ListBucketContents:"+prefix+
					":in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}
		catch(Throwable th){
			m_log4j.error("Error in ListBucketContents:"+prefix+":::"+th.getMessage());
		}
		return objectList;
	}
	
	/**
	 * Builds a versions listing request for the configured bucket. The prefix is set even when
	 * empty. The marker is applied as the key marker only when non-empty, the delimiter only when
	 * non-empty, and the page size only when positive.
	 */
	private ListVersionsRequest InitializeListVersionsReq(String prefix, String marker, String delimiter,
	        int max_keys, ErrorDetails errDetails){
		ListVersionsRequest listVersionsReq = null;
		try{
			listVersionsReq = new ListVersionsRequest();
            listVersionsReq.setBucketName(bucketName);
            listVersionsReq.setPrefix(prefix);
            if(!marker.isEmpty())
            	listVersionsReq.setKeyMarker(marker);
            if(!delimiter.isEmpty())
            	listVersionsReq.setDelimiter(delimiter);
            if(max_keys > 0)
            	listVersionsReq.setMaxResults(max_keys);
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while InitializeListVersionsReq:"+prefix+
					": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while InitializeListVersionsReq:"+prefix+
					": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received InitializeListVersionsReq:"+prefix+
					": in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}
		catch(Throwable th){
			m_log4j.error("Error while InitializeListVersionsReq:"+prefix+":::"+th.getMessage());
		}
		return listVersionsReq;
	}
	
	/**
	 * Same shape as the versions request, except that an empty prefix is left unset.
	 */
	private ListObjectsRequest InitializeListObjectsReq(String prefix, String marker, String delimiter,
	        int max_keys, ErrorDetails errDetails){
		ListObjectsRequest listObjsReq = null;
		try{
			listObjsReq = new ListObjectsRequest();
			listObjsReq.setBucketName(bucketName);
			if(!prefix.isEmpty())
				listObjsReq.setPrefix(prefix);
			if(!marker.isEmpty())
				listObjsReq.setMarker(marker);
			if(!delimiter.isEmpty())
				listObjsReq.setDelimiter(delimiter);
			if(max_keys > 0)
				listObjsReq.setMaxKeys(max_keys);
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing listObjectsReq:"+prefix+
					": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing listObjectsReq:"+prefix+
					": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing listObjectsReq:"+prefix+
					": in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}
		catch(Throwable th){
			m_log4j.error("Error while performing listObjectsReq:"+prefix+":::"+th.getMessage());
		}
		return listObjsReq;
	}
	
	/**
	 * Wraps all the key-version pairs in one batch delete request for the configured bucket.
	 */
	private DeleteObjectsRequest InitializeDeleteObjectsReq(ArrayList<DeleteObjectsRequest.KeyVersion> keyVersionList,
			ErrorDetails errDetails){
		DeleteObjectsRequest deleteReq =null;
		try{
			deleteReq = new DeleteObjectsRequest(bucketName)
		    .withKeys(keyVersionList);
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while InitializeDeleteObjectsReq in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while InitializeDeleteObjectsReq in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while InitializeDeleteObjectsReq in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}
		catch(Throwable th){
			m_log4j.error("Error while InitializeDeleteObjectsReq::"+th.getMessage());
		}
		return deleteReq;
	}
	
	/**
	 * Runs one listVersions call and returns null on failure, which DeletePrefixObjects uses as
	 * its signal to switch to the plain listing.
	 */
	private VersionListing GetVersionListing(ListVersionsRequest listReq,AmazonS3 s3Client,ErrorDetails errDetails){
		VersionListing versionsList = null;
		try{
		    	versionsList = s3Client.listVersions(listReq);
		    
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing listVersions:"+listReq.getPrefix()+
					": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing listVersions:"+listReq.getPrefix()+
					": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing listVersions:"+listReq.getPrefix()+
					": in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}
		catch(Throwable th){
			m_log4j.error("Error while performing listVersions:"+listReq.getPrefix()+":::"+th.getMessage());
		}
		return versionsList;
	}
	
	/**
	 * Turns each version summary of one page into a key plus version ID pair, keeping the page's
	 * order.
	 */
	private ArrayList<DeleteObjectsRequest.KeyVersion> GetVersionsList(VersionListing versionsList,
			ErrorDetails errDetails){
		ArrayList<DeleteObjectsRequest.KeyVersion> keyVersionList = new ArrayList<DeleteObjectsRequest.KeyVersion>();
		try{
		    List<S3VersionSummary> versionDetailsList = versionsList.getVersionSummaries();
		    for(S3VersionSummary s3Object : versionDetailsList){
		    	String key = s3Object.getKey();
		    	String versionID = s3Object.getVersionId();
		    	keyVersionList.add(new DeleteObjectsRequest.KeyVersion(key, versionID));
		    }
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing GetVersionsList in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing GetVersionsList"
					+ " in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing GetVersionsList in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}
		catch(Throwable th){
			m_log4j.error("Error while performing GetVersionsList:"+th.getMessage());
		}
		return keyVersionList;
	}
	
	/**
	 * Collects key-version pairs for every version under prefix, following truncated pages. An
	 * error ends collection early and returns what was gathered so far.
	 */
	public ArrayList<DeleteObjectsRequest.KeyVersion> GetKeyVersionsList(String prefix, String marker, String delimiter,
	        int max_keys, int limit){
		ArrayList<DeleteObjectsRequest.KeyVersion> keyVersionList = new ArrayList<DeleteObjectsRequest.KeyVersion>();
		ErrorDetails errDetails = new ErrorDetails();
		try{
			AmazonS3 s3Client = InitializeS3Client();
			ListVersionsRequest listReq = InitializeListVersionsReq(prefix,marker,delimiter
					,max_keys, errDetails);
			VersionListing versionsList = null;
			do{
				versionsList = GetVersionListing(listReq, s3Client,errDetails);
				keyVersionList.addAll(GetVersionsList(versionsList,errDetails));
				// Both the next key marker and the next version ID marker are needed, because the
				// versions of one key can span two pages.
				if(versionsList.isTruncated()){
					listReq.setKeyMarker(versionsList.getNextKeyMarker());
					listReq.setVersionIdMarker(versionsList.getNextVersionIdMarker());
				}
			}while(versionsList.isTruncated());
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received in GetKeyVersionsList:"+prefix+
					": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received in GetKeyVersionsList:"+prefix+
					": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received in GetKeyVersionsList:"+prefix+
					":in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}catch(Throwable th){
			m_log4j.error("Error in GetKeyVersionsList:"+prefix+":::"+th.getMessage());
		}
		return keyVersionList;
	}
	
	/**
	 * Sends the batch delete; true means the call returned without an exception.
	 */
	private boolean DeleteObjectsBasedOnReq(DeleteObjectsRequest deleteReq,AmazonS3 s3Client,ErrorDetails errDetails){
		boolean deleteStatus = false;
		try{
			s3Client.deleteObjects(deleteReq);
			deleteStatus = true;
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing deleteObjects in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing deleteObjects"
					+ " in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing deleteObjects in"
					+ " AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}
		catch(Throwable th){
			m_log4j.error("Error while performing deleteObjects::"+th.getMessage());
		}
		return deleteStatus;
	}
	
	/**
	 * Runs one listObjects call and returns null on failure, with errDetails filled.
	 */
	private ObjectListing GetObjectListing(ListObjectsRequest listReq,AmazonS3 s3Client,ErrorDetails errDetails){
		ObjectListing objList = null;
		try{
			objList = s3Client.listObjects(listReq);
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing listObjects:"+listReq.getPrefix()+
					": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing listObjects:"+listReq.getPrefix()+
					": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing listObjects:"+listReq.getPrefix()+
					": in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}
		catch(Throwable th){
			m_log4j.error("Error while performing listObjects:"+listReq.getPrefix()+":::"+th.getMessage());
		}
		return objList;
	}
	
	/**
	 * Extracts the keys of one listing page, in the order S3 returned them.
	 */
	private ArrayList<String> GetObjectList(ObjectListing objList,ErrorDetails errDetails){
		ArrayList<String> objectList = new ArrayList<String>();
		try{
		    List<S3ObjectSummary> versionDetailsList = objList.getObjectSummaries();
		    for(S3ObjectSummary s3Object : versionDetailsList){
		    	String key = s3Object.getKey();
		    	objectList.add(key);
		    }
		}catch (AmazonS3Exception s3Except) {
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing GetObjectList in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
	    	
		}catch (AmazonServiceException serviceExcept) {
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing GetObjectList in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}catch(AmazonClientException clientExcept){
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing GetObjectList in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,errDetails);
		}
		catch(Throwable th){
			m_log4j.error("Error while performing GetObjectList:"+th.getMessage());
		}
		return objectList;
	}
	
	/**
	 * Reloads the shared proxy details from the database without taking any instance lock. It logs
	 * through the static m_log4j directly, so GetLoggerObject must already have run.
	 */
	public static void UpdateProxyDetails(){
                MySQLWrapper mySQL = new MySQLWrapper();
                MySQLWrapper.DBPort = 32010;
                mySQL.SetRepoID(0);
                mySQL.Initialize("", -1);
                S3Api.m_proxyDetails = mySQL.GetPartnerProxyDetails();
                S3Api.m_log4j.info("Proxy Details Updated::"+S3Api.m_proxyDetails.m_proxyName+
                                "::Proxy Update Status::"+S3Api.m_proxyDetails.m_isProxyUpdated);
                mySQL.Finalize();
        }

}
