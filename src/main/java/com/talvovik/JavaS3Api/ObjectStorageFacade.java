package com.talvovik.JavaS3Api;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.CloudLogger.CloudLogger;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts one ObjectStorageDataHandler thread per global repo ID and relays wait, notify and
 * credential-update requests to its S3Api.
 */
public class ObjectStorageFacade 
{

    /**
     * Written by the polling loop and read by the other public methods from the host's threads,
     * so it is a concurrent map.
     */
    static Map<Integer, ObjectStorageDataHandler> repoBasedUploadThreadMap = new ConcurrentHashMap<Integer, ObjectStorageDataHandler>();

    
    public void ObjectStorageUpload() 
    {
    	CloudLogger logger = new CloudLogger();
		logger.InitializeLogger(0);
		// Static logger shared by all S3Api, handler and MySQL objects; it must be set before any
		// handler starts.
		S3Api.m_log4j = logger.GetLoggerObject();
		
		/*To create persistent connection with MySQL */		
		MySQLWrapper mySQL = new MySQLWrapper();
		MySQLWrapper.DBPort = 32010;
		mySQL.SetLoggerObject(S3Api.m_log4j);
		mySQL.Initialize("", -1);

		// Inner-class instance, so it is bound to this MySQLWrapper.
		S3Api.m_proxyDetails = mySQL.new PartnerProxyDetails();
		
        while (true) 
        {   
        	mySQL.CheckAndUpdateConnection();
        	
        	Queue<Integer> globalRepoIDList = mySQL.GetGlobalRepoIDAssociatedWithS3Accounts();
        	int sizeOfGlobalRepoIDList = globalRepoIDList.size();
        
        	S3Api.m_log4j.info("Size of globalRepoIDList::" + sizeOfGlobalRepoIDList);
        	
        	for (Integer globalRepoID : globalRepoIDList)
        	{
        		// Each repo ID gets a thread only once; entries are never removed, so repos
        		// dropped from the query keep their thread.
        		if(!repoBasedUploadThreadMap.containsKey(globalRepoID))//global repo IDs based map is created for thread
				{
        			S3Api.m_log4j.info("Global Repo ID::" + globalRepoID);
        			ObjectStorageDataHandler objStorageDataHandler = new ObjectStorageDataHandler(globalRepoID);
                
                	// Starting a new thread for each repository
        			new Thread(objStorageDataHandler).start();
        			repoBasedUploadThreadMap.put(globalRepoID, objStorageDataHandler);
               }
        	}
        
        	try 
        	{
            	// Polls for new repositories every 5 minutes (300000 ms).
            	Thread.sleep(300000);
        	}
        	catch (InterruptedException e) 
        	{
            	e.printStackTrace();
        	}
        }
    }
    
    /**
     * Returns false when no thread exists yet for the repo ID.
     */
    public boolean WaitStatusOfThreads(int globalRepoID)
    {
    	boolean isInWait = false;
    	
    	/*
		*This method first checks whether the object exists in the global repo ID map.
		*If it exists, it gets the wait status of its upload thread.
		*/
		
    	
    	S3Api.m_log4j.info("Going to check the waitstatus of the thread");
    	
    	S3Api.m_log4j.info("Given globalRepoID:" + globalRepoID + ":located in Map:" + repoBasedUploadThreadMap.containsKey(globalRepoID));
    	
        if (repoBasedUploadThreadMap.containsKey(globalRepoID))
        {
        	 // isWaiting is read under the same lock the upload threads use to guard it.
        	 repoBasedUploadThreadMap.get(globalRepoID).s3api.lock.lock();
             isInWait = repoBasedUploadThreadMap.get(globalRepoID).s3api.isWaiting;
             repoBasedUploadThreadMap.get(globalRepoID).s3api.lock.unlock();
        }
        
        S3Api.m_log4j.info("the waitstatus of the thread::" + isInWait);
        
        return isInWait;
    }

    
    public void NotifyThreadsToProceedUpload(int globalRepoID)
    {
    	/*
		*This method notifies all threads waiting on the upload object of the given global repo ID.
		*/
		
        S3Api.m_log4j.info("Going to notify the thread");
        
        S3Api.m_log4j.info("Given globalRepoID:" + globalRepoID + ":located in Map:" + repoBasedUploadThreadMap.containsKey(globalRepoID));
			
		if (repoBasedUploadThreadMap.containsKey(globalRepoID))
		{
			S3Api.m_log4j.info("Global repo ID present in the map.Going to notifyAll threads");
			
			// notifyAll requires holding the monitor of the S3Api object, which the upload threads
			// wait on.
			synchronized (repoBasedUploadThreadMap.get(globalRepoID).s3api)
        	{
				repoBasedUploadThreadMap.get(globalRepoID).s3api.notifyAll();
        	}	
        }
    }

    public void SetIsCredUpdated(int isCredUpdated,int globalRepoIDForCredUpdated)
    {
    	/*
		*This method acts as an interface to set whether the credential is updated or not along with the corresponding global repo ID updated.
		*/
		
    	S3Api.m_log4j.info("Going to setCredentialUpdated");
    	
    	S3Api.m_log4j.info("Given globalRepoID:" + globalRepoIDForCredUpdated + ":located in Map:" + repoBasedUploadThreadMap.containsKey(globalRepoIDForCredUpdated));
    
        if (repoBasedUploadThreadMap.containsKey(globalRepoIDForCredUpdated))
        {
	        // Both fields are written under one lock so the upload threads see a matching flag and
	        // repo ID.
	        repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).s3api.lock.lock();
	        repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).s3api.m_isCredentialUpdated = isCredUpdated;
	        repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).s3api.m_globalRepoIDForCredUpdated = globalRepoIDForCredUpdated;
	        repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).s3api.lock.unlock();
        }
        
        S3Api.m_log4j.info("SetIsCredUpdated:" + isCredUpdated + "::globalRepoIDForCredentialUpdated:" +  globalRepoIDForCredUpdated);
    }
}
