/*
 * Wraps one bucket of an S3-compatible store: it uploads and downloads local files, checks whether
 * a key exists, deletes a key and lists what sits one level below a prefix. Callers store
 * credentials, endpoint and options with SetCredentials, then set the logger and, if needed, proxy
 * details. Each S3 operation then builds a fresh client from that shared state through
 * InitializeS3Client. Uploads and downloads run through a TransferManager with up to five
 * attempts, while the other operations send one request. SDK exceptions are caught and logged, and
 * failure is reported as false or null.
 */
package com.talvovik.AmazonS3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.File;

import org.apache.log4j.Logger;

public class AmazonS3Handler {
    /**
     * All fields except m_proxyDetails are static, so settings stored through one instance are
     * seen by every instance of the class.
     */
    private static String accessKey;
    private static String secretKey;
    /**
     * Only compared against 1: a value of 1 selects the plain-credentials client, and any other
     * value selects the builder that applies endpoint, region, proxy and protocol.
     */
    private static int isS3Enabled;
    /**
     * Kept as passed in; requests use bucketName instead.
     */
    private static String bucket;
    private static String bucketName;
    private static org.apache.log4j.Logger m_log4j;
    private static String cloudEndPoint;
    private static String m_region;
    private static boolean m_useSSL;
    /**
     * Per-instance, unlike the settings above; SetCredentials creates it and SetProxyDetails fills
     * it.
     */
    private MySQLWrapper.PartnerProxyDetails m_proxyDetails;

    public AmazonS3Handler() {

    }
    /**
     * Must be called before any S3 operation. bucket must not be null, because it is trimmed
     * right away.
     */
    public void SetCredentials(String accessKey, String secretKey, String bucket, String endPoint, int S3Enabled, String region, boolean useSSL) {

        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.bucket = bucket;
        this.cloudEndPoint = endPoint;
        this.isS3Enabled = S3Enabled;
        // Every request uses this trimmed name, so " backups " becomes "backups".
        bucketName = bucket.trim();
        m_region = region;
        m_useSSL = useSSL;
        // A new proxy object is created on every call, so SetProxyDetails must run afterwards, and
        // calling SetCredentials again discards proxy details set earlier.
        m_proxyDetails = new MySQLWrapper().new PartnerProxyDetails();
    }

    /**
     * Must run before any operation, because the operations log through m_log4j without checking
     * it for null.
     */
    public void SetLoggerObject(org.apache.log4j.Logger _log4j) {
        this.m_log4j = _log4j;
    }

    /**
     * Copies field by field into the object made by SetCredentials, so later changes to the
     * caller's object are not seen. It throws NullPointerException if SetCredentials has not run
     * yet. The copied values matter only when isS3Enabled is not 1.
     */
    public void SetProxyDetails(MySQLWrapper.PartnerProxyDetails _proxyDetails){
        m_proxyDetails.m_isProxyAvailable = _proxyDetails.m_isProxyAvailable;
        m_proxyDetails.m_proxyConfigID = _proxyDetails.m_proxyConfigID;
        m_proxyDetails.m_proxyName = _proxyDetails.m_proxyName;
        m_proxyDetails.m_proxyPort = _proxyDetails.m_proxyPort;
        m_proxyDetails.m_proxyType = _proxyDetails.m_proxyType;
        m_proxyDetails.m_proxyUserName = _proxyDetails.m_proxyUserName;
        m_proxyDetails.m_proxyPassword = _proxyDetails.m_proxyPassword;
    }

    /**
     * Builds a new client on every call. Each upload, download, existence check, delete and
     * listing gets its own client, and shuts it down when done. If construction throws, the error
     * is logged and the method returns null.
     */
    public AmazonS3 InitializeS3Client() {
        AmazonS3 s3Client = null;

        try {
            BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(accessKey, secretKey);
            // The two conditions are complementary, so exactly one branch builds the client; the
            // isS3Enabled == 1 branch ignores cloudEndPoint, m_region, proxy and useSSL.
            if (isS3Enabled == 1)
                s3Client = new AmazonS3Client(basicAWSCredentials);
            if (isS3Enabled != 1) {
                ClientConfiguration clientConfig = new ClientConfiguration();
                // Host, port, user name and password are applied only when the proxy flag is set;
                // otherwise the SDK connects directly.
                if(m_proxyDetails.m_isProxyAvailable) {
                    clientConfig.setProxyHost(m_proxyDetails.m_proxyName);
                    clientConfig.setProxyPort(m_proxyDetails.m_proxyPort);
                    clientConfig.setProxyUsername(m_proxyDetails.m_proxyUserName);
                    clientConfig.setProxyPassword(m_proxyDetails.m_proxyPassword);
                }
                // With useSSL false the client talks plain HTTP; with true the ClientConfiguration
                // default protocol, HTTPS, is kept.
                if(!m_useSSL) {
                    clientConfig.setProtocol(Protocol.HTTP);
                    System.out.println("HTTP protocol set");
                }

                // The endpoint and region are passed together as one EndpointConfiguration.
                AmazonS3ClientBuilder s3ClientBuilder =
                        AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(basicAWSCredentials))
                                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(cloudEndPoint, m_region))
                                .withClientConfiguration(clientConfig);

                s3Client = s3ClientBuilder.build();

            }
        } catch (AmazonS3Exception e) {
            // Handlers run from the most specific class to the base: AmazonS3Exception extends
            // AmazonServiceException, which extends AmazonClientException, and Java rejects a
            // subclass catch placed after its superclass.
            m_log4j.error("#####AmazonS3Exception:Error Catched while initializing s3Client: #####:" + e.getMessage() + ":" + e.getErrorResponseXml() + ":" + e.getErrorMessage() + ":" + e.getLocalizedMessage() + ":" + e.getErrorType().name());
            e.printStackTrace();
        } catch (AmazonServiceException e) {
            m_log4j.error("#####AmazonServiceException:Error Catched while initializing s3Client: #####:" + e.getMessage() + ":" +":" + e.getErrorMessage() + ":" + e.getLocalizedMessage()  + ":" + e.getErrorType().name());
            e.printStackTrace();
        } catch (AmazonClientException e) {
            m_log4j.error("#####AmazonClientException:Error Catched while initializing s3Client: #####:" + e.getMessage() +"::" + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Throwable error) {
            m_log4j.error("Throwable:Error Catched while initializing s3Client::" + error.getMessage());
            error.printStackTrace();
        }
        return s3Client;
    }

    /**
     * Uploads the local file fileName to key s3FileKey in bucketName and returns true once a
     * transfer completes. Each failed attempt is logged and retried, up to five attempts. An
     * interrupt stops the retries at once.
     */
    public boolean uploadtoS3(String fileName, String s3FileKey) {
        boolean status = false;
        // Counts attempts from 1; the loop runs while it is at most 5, so after five failures it
        // reaches 6 and the loop ends with status false.
        int reAttempt = 1;
        try {
            m_log4j.debug("Called uploadtoS3 function...EndPoint::" + cloudEndPoint);
            AmazonS3 s3Client = InitializeS3Client();
            m_log4j.debug("Started Uploading file to " + bucketName + ":" + s3FileKey + ":");
            // shutdownNow() on a TransferManager also shuts down the S3 client it wraps, which is
            // how this method releases its client.
            TransferManager tx = TransferManagerBuilder.standard().withS3Client(s3Client).build();
            File myFile = new File(fileName);
            // Taken once before the loop, so the logged duration includes any failed attempts
            // before the successful one.
            long startTime = System.currentTimeMillis();
            while (reAttempt <= 5) {
                try {
                    Upload uploadFile = tx.upload(bucketName, s3FileKey, myFile);
                    // Blocks until the transfer ends and throws if it fails, so failures normally
                    // reach the catch blocks rather than the else branch.
                    uploadFile.waitForCompletion();
                    if (uploadFile.isDone()) {
                        long endTime = System.currentTimeMillis();
                        m_log4j.debug("$$$$$ File Uploaded Successfully ::: " + s3FileKey + ":" + (endTime - startTime) + " $$$$$");
                        status = true;
                        tx.shutdownNow();
                        break;
                    } else {
                        m_log4j.error("Failed to Upload File :" + s3FileKey + ":");
                        reAttempt = reAttempt + 1;
                    }
                } catch (AmazonS3Exception s3Except) {
                    String errorXML = s3Except.getErrorResponseXml();
                    m_log4j.error("Error xml received while Uploading :" + s3FileKey + ":in AmazonS3Exception:" + errorXML);
                    reAttempt = reAttempt + 1;
                } catch (AmazonServiceException serviceExcept) {
                    String errorMessage = serviceExcept.getErrorMessage();
                    String errorCodeString = serviceExcept.getErrorCode();
                    m_log4j.error("Error message received while Uploading:" + s3FileKey + ": in AmazonServiceException:" + errorMessage+"::"+errorCodeString);
                    reAttempt = reAttempt + 1;
                } catch (AmazonClientException clientExcept) {
                    String errorMessage = clientExcept.getMessage();
                    m_log4j.error("Error message received while Uploading :" + s3FileKey + ":in AmazonClientException:" + errorMessage);
                    reAttempt = reAttempt + 1;
                } catch (InterruptedException e) {
                    m_log4j.error("Interrupted while Uploading :" + s3FileKey + ":");
                    // Restores the thread's interrupt flag for the caller and leaves the loop
                    // without retrying; status stays false.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Any other exception, such as a runtime error from the file or the SDK, also
                    // costs one attempt and is retried.
                    m_log4j.error("Failed to Upload File :" + s3FileKey + ":::Reattempting ");
                    reAttempt = reAttempt + 1;
                }
            }
            // A successful attempt has shut the transfer manager down already.
            if (!status) {
                tx.shutdownNow();
            }

        } catch (AmazonClientException e) {
            // Covers failures outside the retry loop, for example while the transfer manager is
            // being built; these are not retried.
            m_log4j.error("AmazonClientException::some Error Occured while uploading file to S3" + e.getMessage());
        } catch (Exception e) {
            m_log4j.error("Exception::some Error Occured while uploading file to S3" + e.getMessage());
        }
        return status;

    }

    /**
     * Downloads key s3FileKey from bucketName into the local file fileName, with the same
     * five-attempt loop, interrupt handling and shutdown rules as uploadtoS3.
     */
    public boolean downloadFromS3(String s3FileKey, String fileName) {
        boolean status = false;
        int reAttempt = 1;
        try {
            AmazonS3 s3Client = InitializeS3Client();
            m_log4j.info("Started Downloading File from " + bucketName + ":" + s3FileKey + ":");
            // Uses the TransferManager constructor directly instead of the builder; shutdownNow()
            // still shuts down the wrapped client.
            TransferManager tx = new TransferManager(s3Client);
            File myFile = new File(fileName);
            long startTime = System.currentTimeMillis();
            while (reAttempt <= 5) {
                try {
                    Download downloadFile = tx.download(bucketName, s3FileKey, myFile);
                    // Blocks until the object has been written to fileName; a failure throws into
                    // the handlers below.
                    downloadFile.waitForCompletion();
                    if (downloadFile.isDone()) {
                        long endTime = System.currentTimeMillis();
                        m_log4j.info("File Downloaded Successfully ::" + s3FileKey + ":" + (endTime - startTime));
                        status = true;
                        tx.shutdownNow();
                        break;
                    } else {
                        m_log4j.error("Failed to Download File:" + s3FileKey + ":");
                        reAttempt = reAttempt + 1;
                    }
                } catch (AmazonS3Exception s3Except) {
                    String errorXML = s3Except.getErrorResponseXml();
                    m_log4j.error("Error xml received while Downloading :" + s3FileKey + ":in AmazonS3Exception:" + errorXML );
                    reAttempt = reAttempt + 1;
                } catch (AmazonServiceException serviceExcept) {
                    String errorMessage = serviceExcept.getErrorMessage();
                    m_log4j.error("Error message received while Downloading:" + s3FileKey + ": in AmazonServiceException:" + errorMessage);
                    reAttempt = reAttempt + 1;
                } catch (AmazonClientException clientExcept) {
                    String errorMessage = clientExcept.getMessage();
                    m_log4j.error("Error message received while Downloading :" + s3FileKey + ":in AmazonClientException:" + errorMessage);
                    reAttempt = reAttempt + 1;
                } catch (InterruptedException e) {
                    m_log4j.error("Interrupted while Downloading :" + s3FileKey + ":");
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    m_log4j.error("Failed to Download File ::Reattempting ");
                    reAttempt = reAttempt + 1;
                }
            }
            // A success has already shut the transfer manager down, so only failed or interrupted
            // runs shut it down here.
            if (!status) {
                tx.shutdownNow();
            }

        } catch (AmazonClientException clientExcept) {
            String errorMessage = clientExcept.getMessage();
            m_log4j.error("Error message received while Downloading :" + s3FileKey + ":in AmazonClientException:" + errorMessage);
            reAttempt = reAttempt + 1;
        } catch (Exception e) {
            m_log4j.error("some Error Occured while downloading file from S3" + e.getMessage());
        }
        return status;

    }

    /**
     * Returns true only when the store reports that the key exists. A missing key and a failed
     * check both return false, so callers cannot tell them apart from the result.
     */
    public boolean isFileAvailinS3(String s3FileKey) {
        boolean existsStatus = false;
        try {
            AmazonS3 s3Client = InitializeS3Client();
            try {
                // If InitializeS3Client returned null, this call throws NullPointerException. The
                // Throwable handler logs it, the shutdown below is skipped, and false is returned.
                existsStatus = s3Client.doesObjectExist(bucketName, s3FileKey);
            } catch (AmazonS3Exception s3Except) {
                String errorXML = s3Except.getErrorResponseXml();
                m_log4j.error("Error xml received while performing doesObjectExists:" + s3FileKey + ": in AmazonS3Exception:" + errorXML);
                s3Except.printStackTrace();
            } catch (AmazonServiceException serviceExcept) {
                String errorMessage = serviceExcept.getErrorMessage();
                String errorCodeString = serviceExcept.getErrorCode();
                m_log4j.error("Error message received while performing doesObjectExists:" + s3FileKey + ": in AmazonServiceException:" + errorMessage + "::" + errorCodeString);
                serviceExcept.printStackTrace();
            } catch (AmazonClientException clientExcept) {
                String errorMessage = clientExcept.getMessage();
                m_log4j.error("Error message received while performing doesObjectExists:" + s3FileKey + ": in AmazonClientException:" + errorMessage);
                clientExcept.printStackTrace();
            } catch (Throwable th) {
                m_log4j.error("Error while performing doesObjectExists:" + s3FileKey + ":::" + th.getMessage());
                th.printStackTrace();
            }
            // Runs after the inner handlers, so the client is shut down whether or not the check
            // succeeded.
            if (s3Client != null)
                s3Client.shutdown();

        } catch (AmazonS3Exception s3Except) {
            // Reached only for failures outside the inner block, such as during shutdown.
            String errorXML = s3Except.getErrorResponseXml();
            m_log4j.error("Error xml received in IsFileExists:" + s3FileKey + ": in AmazonS3Exception:" + errorXML);
            s3Except.printStackTrace();
        } catch (AmazonServiceException serviceExcept) {
            String errorMessage = serviceExcept.getErrorMessage();
            String errorCodeString = serviceExcept.getErrorCode();
            m_log4j.error("Error message received in IsFileExists:" + s3FileKey + ": in AmazonServiceException:" + errorMessage + "::" + errorCodeString);
            serviceExcept.printStackTrace();
        } catch (AmazonClientException clientExcept) {
            String errorMessage = clientExcept.getMessage();
            m_log4j.error("Error message received in IsFileExists:" + s3FileKey + ":in AmazonClientException:" + errorMessage);
            clientExcept.printStackTrace();
        } catch (Throwable th) {
            m_log4j.error("Error  in IsFileExists:" + s3FileKey + ":::" + th.getMessage());
            th.printStackTrace();
        }
        return existsStatus;
    }

    /**
     * Deletes key s3FileKey from bucketName with a single request and no retry.
     */
    public boolean deleteFileinS3(String s3FileKey) {
        boolean deleteStatus = false;
        try {
            AmazonS3 s3Client = InitializeS3Client();
            try {
                s3Client.deleteObject(bucketName, s3FileKey);
                // Set only after deleteObject returns without throwing. A true result therefore
                // reports a completed request, not that the key existed beforehand.
                deleteStatus = true;
            } catch (AmazonS3Exception s3Except){
                String errorXML = s3Except.getErrorResponseXml();
                m_log4j.error("Error xml received while performing deleteObject:" + s3FileKey + ": in AmazonS3Exception:" + errorXML);
            }catch (AmazonServiceException serviceExcept) {
                String errorMessage = serviceExcept.getErrorMessage();
                String errorCodeString = serviceExcept.getErrorCode();
                m_log4j.error("Error message received while performing deleteObject:" + s3FileKey + ": in AmazonServiceException:" + errorMessage+"::"+errorCodeString);
            } catch (AmazonClientException clientExcept) {
                String errorMessage = clientExcept.getMessage();
                m_log4j.error("Error message received while performing deleteObject:" + s3FileKey + ": in AmazonClientException:" + errorMessage);
            } catch (Throwable th) {
                m_log4j.error("Error while performing deleteObject:" + s3FileKey + ":::" + th.getMessage());
            }
            // Shuts the client down after either outcome of the inner block; a null client is
            // skipped.
            if (s3Client != null)
                s3Client.shutdown();
        } catch (AmazonS3Exception s3Except){
            String errorXML = s3Except.getErrorResponseXml();
            m_log4j.error("Error xml received in DeleteObject:" + s3FileKey + ": in AmazonS3Exception:" + errorXML);
        }catch (AmazonServiceException serviceExcept) {
            String errorMessage = serviceExcept.getErrorMessage();
            String errorCodeString = serviceExcept.getErrorCode();
            m_log4j.error("Error message received in DeleteObject:" + s3FileKey + ": in AmazonServiceException:" + errorMessage+"::"+errorCodeString);
        } catch (AmazonClientException clientExcept) {
            String errorMessage = clientExcept.getMessage();
            m_log4j.error("Error message received in DeleteObject:" + s3FileKey + ":in AmazonClientException:" + errorMessage);
        } catch (Throwable th) {
            m_log4j.error("Error in DeletObject:" + s3FileKey + ":::" + th.getMessage());
        }
        return deleteStatus;
    }

    /**
     * Lists the entries directly under the folder-like prefix s3FileKey, following pagination
     * markers until the listing is no longer truncated. The value returned is the listing from the
     * final request. Errors are logged, and the listing held at that point, possibly null, is
     * returned.
     */
    public ObjectListing GetFullBackupCountS3(String s3FileKey){
        ObjectListing objectsList = null;
        try{
            AmazonS3 s3Client = InitializeS3Client();

            ListObjectsRequest listObjReq = null;

            String delimiter = "/";

            // Forces a trailing delimiter so only keys inside that folder match: "db1/full"
            // becomes "db1/full/", which excludes keys such as "db1/full2/x".
            if(!s3FileKey.endsWith(delimiter)){
                s3FileKey += delimiter;
            }

            // With delimiter "/" the service groups deeper keys into common prefixes, so direct
            // children come back as object summaries and sub-folders as prefixes. The empty marker
            // and max_keys 0 leave both unset, so the first page starts at the beginning and uses
            // the service's default page size.
            listObjReq = InitializeListObjectsReq(s3FileKey, "", delimiter, 0);

            if(listObjReq == null){
                m_log4j.error("listReq is null");
            }

            /*
            This will return response objects in batches/subsets of the response. Batch size is a default value set by AWS.
            Each time query is restarted from where the previous query left off to fetch the next batch. This goes on and on until
            all objects have been retrieved.
             */
            do{
                objectsList = GetObjectListing(listObjReq, s3Client);
                if(objectsList == null){
                    m_log4j.error("objectsList is null");
                }
                if((objectsList != null) && (objectsList.isTruncated())){
                    // The next request resumes after this marker; the service returns a next
                    // marker for truncated listings when a delimiter is set, as it is here.
                    listObjReq.setMarker(objectsList.getNextMarker());
                }
            }while(objectsList.isTruncated());
            s3Client.shutdown();
        }
        catch(AmazonS3Exception s3Except){
            String errorXML       = s3Except.getErrorResponseXml();
            m_log4j.error("Error xml received in GetFullBackupCountS3:" + s3FileKey + ": in AmazonS3Exception:" + errorXML);
        }
        catch (AmazonServiceException serviceExcept) {
            String errorMessage = serviceExcept.getErrorMessage();
            m_log4j.error("Error message received in GetFullBackupCountS3:" + s3FileKey + ": in AmazonServiceException:" + errorMessage);
        } catch (AmazonClientException clientExcept) {
            String errorMessage = clientExcept.getMessage();
            m_log4j.error("Error message received in GetFullBackupCountS3:" + s3FileKey + ":in AmazonClientException:" + errorMessage);
        } catch (Throwable th) {
            m_log4j.error("Error in GetFullBackupCountS3:" + s3FileKey + ":::" + th.getMessage());
        }
        return objectsList;
    }

    /**
     * Builds a list request for bucketName and sets each option only when it has a value: an empty
     * prefix, marker or delimiter, or a max_keys of zero or less, leaves the SDK default in place.
     */
    private ListObjectsRequest InitializeListObjectsReq(String prefix, String marker, String delimiter, int max_keys){
        ListObjectsRequest listObjsReq = null;
        try{
            listObjsReq = new ListObjectsRequest();
            listObjsReq.setBucketName(bucketName);
            // A null prefix, marker or delimiter throws here; the Throwable handler logs it and
            // the request is still returned with bucketName and any options set before that point.
            if(!prefix.isEmpty()) {
                listObjsReq.setPrefix(prefix);
            }

            if(!marker.isEmpty()) {
                listObjsReq.setMarker(marker);
            }

            if(!delimiter.isEmpty()) {
                listObjsReq.setDelimiter(delimiter);
            }

            if(max_keys > 0) {
                listObjsReq.setMaxKeys(max_keys);
            }
        }
        catch(AmazonS3Exception s3Except){
            String errorXML       = s3Except.getErrorResponseXml();
            m_log4j.error("Error xml received while performing listObjectsReq:" + prefix + ": in AmazonS3Exception:" + errorXML);
        }
        catch (AmazonServiceException serviceExcept) {
            String errorMessage = serviceExcept.getErrorMessage();
            m_log4j.error("Error message received while performing listObjectsReq:" + prefix + ": in AmazonServiceException:" + errorMessage);
        } catch (AmazonClientException clientExcept) {
            String errorMessage = clientExcept.getMessage();
            m_log4j.error("Error message received while performing listObjectsReq:" + prefix + ": in AmazonClientException:" + errorMessage);
        } catch (Throwable th) {
            m_log4j.error("Error while performing listObjectsReq:" + prefix + ":::" + th.getMessage());
        }
        return listObjsReq;
    }

    /**
     * Sends one listObjects call with the given request and client. It does not page, and it
     * returns null after logging any failure.
     */
    private ObjectListing GetObjectListing(ListObjectsRequest listReq, AmazonS3 s3Client){
        ObjectListing objList = null;
        try{
            objList = s3Client.listObjects(listReq);
        }
        catch (AmazonS3Exception s3Except){
            String errorXML       = s3Except.getErrorResponseXml();
            m_log4j.error("Error xml received while performing listObjects:" + listReq.getPrefix() + ": in AmazonS3Exception:" + errorXML);
        }
        catch (AmazonServiceException serviceExcept) {
            String errorMessage = serviceExcept.getErrorMessage();
            m_log4j.error("Error message received while performing listObjects:" + listReq.getPrefix() + ": in AmazonServiceException:" + errorMessage);
        } catch (AmazonClientException clientExcept) {
            String errorMessage = clientExcept.getMessage();
            m_log4j.error("Error message received while performing listObjects:" + listReq.getPrefix() + ": in AmazonClientException:" + errorMessage);
        } catch (Throwable th) {
            m_log4j.error("Error while performing listObjects:" + listReq.getPrefix() + ":::" + th.getMessage());
        }
        return objList;
    }
}
