/*
 * Feeds uploads for one repository. It reads StoreGrid and Cluster settings from
 * conf/SGConfiguration.conf and opens its own MySQL connection. When clustering is on, it resolves
 * the cluster and sub-domain IDs. It then starts five threads that all run the one S3Api instance,
 * and polls cloud_file_master every five minutes without end, appending each batch to
 * s3api.uploadDetailsQueue under s3api.lock.
 */
package com.talvovik.JavaS3Api;

import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.File;
import java.util.ArrayDeque;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjectStorageDataHandler implements Runnable 
{

    /**
     * Stays 0 when the Cluster element is absent, so the cluster lookups in run are skipped and
     * clusterID and subDomainID stay 0.
     */
    int isClusterEnabled;
    int clusterID;
    int subDomainID;
    int m_globalRepoID;
    String storeGridID;
    String clusterName;
        
    S3Api s3api;
    
    public ObjectStorageDataHandler(int globalRepoID)
    {
    	m_globalRepoID = globalRepoID;
    	s3api = new S3Api(m_globalRepoID);
    }
	
	@Override
	public void run() 
    {
         
        // Must come before the cluster check below, which reads the fields it fills.
        ParseSGConfiguration();
        
		int idVal = 0;

		ArrayDeque<MySQLWrapper.UploadDetails> l_uploadDetailsQueue = new ArrayDeque<MySQLWrapper.UploadDetails>();
		
		/*To create persistent connection with MySQL */
		MySQLWrapper mySQL = new MySQLWrapper();
		MySQLWrapper.DBPort = 32010;
		mySQL.SetLoggerObject(S3Api.m_log4j);
		mySQL.Initialize("", -1);
		
		if (isClusterEnabled == 1)
		{
	    	clusterID = mySQL.GetClusterID(clusterName);
		    subDomainID = mySQL.GetSubDomainID(clusterID, storeGridID);
		}

		
		/*Spawning 5 threads for listing and uploading files*/		
		for (int iter = 0; iter < 5; iter++)
	    {
			// Every thread gets the same s3api object, so they share its queue, lock and flags.
			StartListAndUploadFilesThread();
	    }
		
	
		/*Infinite loop for getting details from cloud_file_master and queuing them for upload*/
	    while (true) 
         {
    	   
    	   mySQL.CheckAndUpdateConnection();
    	    
    	   S3Api.m_log4j.info("Values for querying::GlobalRepoID:"+ m_globalRepoID + "::clusterID:" + clusterID + "::SubDomainID:" + subDomainID + "::isClusterEnabled::" + isClusterEnabled + "::IDVal:" + idVal);
	       // idVal is the cursor: the last ID of the previous batch, or 0.
	       l_uploadDetailsQueue = mySQL.GetDetailsFromCloudFileMaster(isClusterEnabled, clusterID,
	                subDomainID, m_globalRepoID, idVal);
	       
	       // Example: after a batch ending in ID 42 the next call passes 42; if that returns
	       // nothing, the cursor resets and the call after passes 0.
	       if (l_uploadDetailsQueue.isEmpty())
	       {
	        	 idVal = 0;
	       }
	       else
	       {
	        	 idVal = l_uploadDetailsQueue.getLast().ID;
	        	 // Taken around the append because the worker threads share this queue.
	        	 s3api.lock.lock();
	        	 S3Api.m_log4j.info("Lat ID value received::" + idVal);
	        	 s3api.uploadDetailsQueue.addAll(l_uploadDetailsQueue);
	        	 s3api.lock.unlock();
	       }
	        
	   		try 
	   		{
	   			/*Sleeping the thread for 5 minutes*/			
	   			Thread.sleep(300000);
	   		} 
	   		catch (InterruptedException e) 
	   		{
	   			// The interrupt is only printed and the loop keeps polling.
	   			e.printStackTrace();
	   		}
         }
    }
	
	public void StartListAndUploadFilesThread()
	{
		new Thread(s3api).start();
    }

	public void ParseSGConfiguration()
	{		
	    try
	    {

	            File xmlConfFile = new File("conf/SGConfiguration.conf");
	            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
	                        .newInstance();
	            // Do not resolve external entities or DTDs
	            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	            dbFactory.setExpandEntityReferences(false);
	            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	            Document doc = dBuilder.parse(xmlConfFile);
	            // Only the first StoreGrid and first Cluster elements are read.
	            Element dbEle = (Element) doc.getElementsByTagName("StoreGrid").item(0);
                
                if (dbEle != null)
                {
                	storeGridID = dbEle.getAttribute("ID");
                }	      
                
                dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
                
                if (dbEle != null)
                {
                	    // A non-numeric Enabled value throws here; the catch leaves clusterName
                	    // unset.
                	    isClusterEnabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
                    
                	    if (isClusterEnabled == 1)
                	    {
                	    	clusterName = dbEle.getAttribute("ClusterName");
                	    }
                }
	    } 
	    catch (Exception e)
	    {
	            e.printStackTrace();
	    }      
	}
}
