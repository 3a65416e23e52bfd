/*
 * Provides JDBC access to a main database and two shard connections for chunk vacuuming, block
 * accounting, cloud upload bookkeeping, partner proxy lookup and menu notifications. Initialize
 * reads the first Database element of conf/SGConfiguration.conf and opens conn. When repoID is
 * above 1, it also opens shardDBConn through CreateShardDBConnection; a sub-level connection needs
 * SetSubLevelName and then CreateShardDBConnection(true). Each query method picks conn,
 * shardDBConn or subShardDBConn by the table it touches, and many reuse the stmt and rSet fields,
 * so calls on one instance must not overlap. Shard writes can be grouped between BeginTransaction
 * and EndTransaction or RollBackTransaction, while conn stays in auto-commit, and Finalize closes
 * everything.
 */
package com.talvovik.BDRMySQL;

import com.talvovik.EncryptionAPI.EncryptionAPI;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.postgresql.util.Base64;
import org.postgresql.util.PGobject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance holds up to three open connections plus scratch statement state. The four inner
 * result classes are non-static, so they can only be created through an instance, as the getters
 * below do.
 */
public class MySQLWrapper {

    /**
     * Main database connection, opened by Initialize and replaced through Initialize by
     * CheckAndUpdateConnection when it is found closed.
     */
    Connection conn = null;
    /**
     * Backup-level shard (chunk, replication and full-backup tables) and sub-level shard
     * (BLOCK_SEEK_POS and MERGED_CHUNK_DETAILS). Both stay null until CreateShardDBConnection
     * opens them, and a method that calls createStatement on a null one throws
     * NullPointerException, which its SQLException handler does not catch.
     */
    Connection shardDBConn = null, subShardDBConn = null;
    /**
     * Scratch statement shared by most methods. Each method overwrites it, so an instance must
     * serve one call at a time.
     */
    Statement stmt = null;
    /**
     * Scratch result set shared like stmt. The two vacuum-list getters return it still open to
     * their caller.
     */
    ResultSet rSet = null;
    String url;
    String mysqlhost;
    String user;
    String password;
    /**
     * Minimum CHUNK_STAT_INFO.PERCENTAGE that GetCFIDAndChunkNameMapToVacuum selects. Initialize
     * sets it from minDelPer, and a reconnect through CheckAndUpdateConnection sets it to -1.
     */
    int VaccMinPer;
    String mySQLDBName;
    int repoID;
    String subLevelName;
    /**
     * 1 selects the MySQL driver and URL form; any other value selects PostgreSQL. Initialize
     * overwrites it from the UseODBC attribute when that attribute parses as an integer.
     */
    int dbType = 1;
    /**
     * Must be set through SetLoggerObject before any method that logs, CreateShardDBConnection and
     * Finalize included, or those calls throw NullPointerException.
     */
    Logger log4j;
    /**
     * Shared by every instance and read only for PostgreSQL URLs, so it must be assigned before
     * Initialize or CreateShardDBConnection runs with dbType 2.
     */
    static public int DBPort;

    /**
     * One row of CLOUD_UPLOAD_FILE_MASTER as read by GetDetailsFromCloudFileMaster. ID is the
     * value a caller passes back as that method's id argument to page past the rows it has already
     * seen.
     */
    public class UploadDetails {

        public int ID;
        public String localFileName;
        public String s3FileKey;
        public int keepLocal;
        public int uploadType;
        public int clusterID;
        public int subDomainID;
        public int sgGroupID;

    }

    /**
     * Object storage settings returned by GetCloudCredentials. When no configuration row exists,
     * the constructor defaults come back unchanged: empty strings and useSSL true.
     */
    public class CloudCredentials {

        public String accessKey;
        public String secretKey;
        public String bucketName;
        public String endPoint;
        public String region;
        public boolean useSSL;

        CloudCredentials() {
            accessKey = "";
            secretKey = "";
            bucketName = "";
            endPoint = "";
            region = "";
            useSSL = true;
        }
    }

    /**
     * Carrier between GetCloudCredentials and GetCredentialDetails: credUniqID is set on the way
     * in, and the two keys are filled on the way out.
     */
    public class Credentials {

        public int credUniqID;
        public String accessKey;
        public String secretKey;
    }

    /**
     * Proxy settings returned by GetPartnerProxyDetails. m_isProxyAvailable becomes true only when
     * a PARTNER_PROXY_INFO row was found.
     */
    public class PartnerProxyDetails {

        //Attributes
        public boolean m_isProxyAvailable;
        public int m_proxyConfigID;
        public String m_proxyName;
        public int m_proxyPort;
        public int m_proxyType;
        public String m_proxyUserName;
        public String m_proxyPassword;
        public boolean m_isProxyUpdated;

        //Methods
        public PartnerProxyDetails() {
            // Defaults of -1 and empty strings mark every value as not loaded until
            // GetPartnerProxyDetails fills them from a row.
            m_isProxyAvailable = false;
            m_proxyConfigID = -1;
            m_proxyName = "";
            m_proxyPort = -1;
            m_proxyType = -1;
            m_proxyUserName = "";
            m_proxyPassword = "";
            m_isProxyUpdated = false;
        }
    }

    /**
     * Empty strings rather than nulls let Initialize call length() on host and database name even
     * when the configuration file cannot be read. repoID 0 keeps Initialize from opening a shard
     * connection until SetRepoID supplies a value above 1.
     */
    public MySQLWrapper() {
        user = "";
        password = "";
        mysqlhost = "";
        mySQLDBName = "";
        repoID = 0;
        subLevelName = "";
    }

    public void Initialize(String DBName, int minDelPer) {
        try {
            // The relative path resolves against the process working directory, so the process
            // must start where a conf folder exists.
            File xmlConfFile = new File("conf/SGConfiguration.conf");

            String encodedPassword;
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // This Xerces feature makes the parser reject any document that contains a DOCTYPE
            // declaration, so such a configuration file fails here and the defaults are kept.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xmlConfFile);
            // Only the first Database element is read. If there is none, item(0) is null, the cast
            // yields null and every field keeps its constructor value.
            Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
            if (dbEle != null) {
                user = dbEle.getAttribute("UserName");
                encodedPassword = dbEle.getAttribute("Password");
                // The stored password is Base64 text and is decoded with the platform default
                // charset before use.
                password = new String(Base64.decode(encodedPassword));
                mysqlhost = dbEle.getAttribute("HostName");
                mySQLDBName = dbEle.getAttribute("DatabaseName");
                String dbTypeStr = dbEle.getAttribute("UseODBC");
                // A missing UseODBC attribute gives an empty string, parseInt throws
                // NumberFormatException, and the catch below leaves dbType at its current value, 1
                // on a new instance.
                dbType = Integer.parseInt(dbTypeStr);
                System.out.println("DBValue is " + dbType);
            }

        } catch (Exception e) {
            // Any configuration failure is only printed; execution continues with whatever fields
            // were assigned before the failure.
            e.printStackTrace();
        }

        System.out.println("MysqlHostName is::" + mysqlhost + "\n");

        // An empty HostName (or an unreadable file) falls back to localhost.
        if (mysqlhost.length() <= 0) {
            mysqlhost = "localhost";
        }
        // An empty DBName argument, as CheckAndUpdateConnection passes, means the DatabaseName
        // from the configuration file is used.
        if (DBName.length() <= 0) {
            DBName = mySQLDBName;
        }

        if (dbType == 1) {
            url = "jdbc:mysql://" + mysqlhost + ":3306/" + DBName;
        } else if (dbType == 2) {
            url = "jdbc:postgresql://" + mysqlhost + ":" + DBPort + "/" + DBName;
        }
        System.out.println("$$$ Mysql host url :" + url);
        // Kept for GetCFIDAndChunkNameMapToVacuum. Calling Initialize again overwrites the earlier
        // value.
        VaccMinPer = minDelPer;
        try {
            // Loading the driver class registers it with DriverManager for older drivers. A
            // missing class is only printed, and getConnection below then fails with SQLException.
            if (dbType == 1) {
                Class.forName("com.mysql.jdbc.Driver");
            } else {
                Class.forName("org.postgresql.Driver");
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        try {
            // Replaces conn without closing the previous one, so a second Initialize on the same
            // instance leaves the old connection open.
            conn = DriverManager.getConnection(url, user, password);
            //Create Shared DB and get connection from it if it is enabled for repo
            if (repoID > 1) {
                CreateShardDBConnection(false);
            }
        } catch (SQLException ex) {
            String error = "Error occurred while establishing connection to the database :url:" + url + " :: user ::" + user + ":error:" + ex.getMessage();
            ex.printStackTrace();
            // Connection failure is fatal to the caller: the SQLException becomes a
            // RuntimeException carrying the URL and user name.
            throw new RuntimeException(error);
        }
    }

    /**
     * Closes scratch objects before connections, and sets each field to null so a second call
     * closes nothing. An exception from any close skips all the closes after it and is logged
     * through log4j.
     */
    public void Finalize() {
        try {
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            if (conn != null) {
                conn.close();
                conn = null;
            }
            if (shardDBConn != null) {
                shardDBConn.close();
                shardDBConn = null;
            }
            if (subShardDBConn != null) {
                subShardDBConn.close();
                subShardDBConn = null;
            }

        } catch (SQLException ex) {
            log4j.error("Error while finalizing database connection:Error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Selects chunk files of repository repID that are fully deleted (PERCENTAGE 100), have
     * LOCK_STATUS 2 and a status other than 1, newest CHUNK_FILE_ID first. The result set is
     * returned open and also held in rSet; once another method replaces that field, nothing in
     * this class closes it.
     */
    public ResultSet GetCFIDAndChunkNameMapToVacuum100Pt(int repID) {
        try {
            String Query = "SELECT CSI.CHUNK_FILE_ID,SCFM.CHUNK_FILE_PATH, CSI.MONGO_IDS "
                    + "FROM CHUNK_STAT_INFO AS CSI,SG_CHUNK_FILE_MASTER AS SCFM "
                    + "WHERE CSI.CHUNK_FILE_ID=SCFM.CHUNK_FILE_ID "
                    + "AND SCFM.LOCK_STATUS=2  AND CSI.REPOSITORY_ID =" + repID
                    + " AND CSI.PERCENTAGE = 100"
                    + " AND CSI.STATUS != 1 "
                    + " ORDER BY CSI.PERCENTAGE DESC, CSI.CHUNK_FILE_ID DESC";
            stmt = shardDBConn.createStatement();
            rSet = stmt.executeQuery(Query);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        // On SQLException the error is only printed and the current rSet field is returned, which
        // can be null.
        return rSet;
    }

    /**
     * Returns BACKUP_PLUGIN_TYPE of the group, or 0 when no row exists or the query fails.
     */
    public int GetPluginID(int backupGroupID) {
        int bkpPluginID = 0;
        try {

            String Query = "select BACKUP_PLUGIN_TYPE from BACKUP_GROUP_DETAILS where SG_GROUP_ID = " + backupGroupID;
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(Query);

            if (rSet.next()) {
                bkpPluginID = rSet.getInt("BACKUP_PLUGIN_TYPE");
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while getting plugintype from db input:" + backupGroupID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        return bkpPluginID;
    }

    /**
     * DISK_SPACE_USED is reduced in the database itself and both protected-size columns are set to
     * originalSize. For example, 1000 used minus totalReducedSize 300 leaves 700. Returns false
     * only when the update throws.
     */
    public Boolean UpdateDiskSpaceDetails(int backupGroupID, long originalSize, long totalReducedSize) {
        Boolean status = true;
        try {
            String Query = "update BACKUP_GROUP_DETAILS set DISK_SPACE_USED=DISK_SPACE_USED-" + totalReducedSize + ",ORIGINAL_SIZE_PROTECTED = "
                    + originalSize + ", ACTUAL_FILE_SIZE_PROTECTED = " + originalSize + " where SG_GROUP_ID=" + backupGroupID;
            stmt = conn.createStatement();
            stmt.executeUpdate(Query);

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException ex) {
            String error = "Error while updating space details in BACKUP_GROUP_DETAILS:error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * Like GetCFIDAndChunkNameMapToVacuum100Pt, but takes any PERCENTAGE at or above VaccMinPer
     * and also returns STATUS and PERCENTAGE, highest percentage first. With VaccMinPer 40, chunks
     * at 40 and 100 are returned and one at 39 is not. The same ownership rule applies to the
     * returned open result set.
     */
    public ResultSet GetCFIDAndChunkNameMapToVacuum(int repID) {
        try {
            String Query = "SELECT CSI.CHUNK_FILE_ID,SCFM.CHUNK_FILE_PATH, CSI.MONGO_IDS,CSI.STATUS, CSI.PERCENTAGE "
                    + "FROM CHUNK_STAT_INFO AS CSI,SG_CHUNK_FILE_MASTER AS SCFM "
                    + "WHERE CSI.CHUNK_FILE_ID=SCFM.CHUNK_FILE_ID "
                    + "AND SCFM.LOCK_STATUS=2  AND CSI.REPOSITORY_ID =" + repID
                    + " AND CSI.PERCENTAGE >=" + VaccMinPer
                    + " AND CSI.STATUS != 1 "
                    + " ORDER BY CSI.PERCENTAGE DESC";
            stmt = shardDBConn.createStatement();
            rSet = stmt.executeQuery(Query);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return rSet;
    }

    /**
     * Reads MONGO_IDS of one chunk file from the backup-level shard. If several rows match, the
     * last one read wins; null means no row or a failed query.
     */
    public String GetMongoIDStrForChunk(int sCFID) {
        String mongoIDs = null;
        try {
            String Query = "SELECT MONGO_IDS from CHUNK_STAT_INFO WHERE CHUNK_FILE_ID=" + sCFID;
            stmt = shardDBConn.createStatement();
            rSet = stmt.executeQuery(Query);
            while (rSet.next()) {
                mongoIDs = rSet.getString("MONGO_IDS");
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return mongoIDs;
    }

    /**
     * Name from SG_MONGO_MASTER for the backup group; the last row wins and null means none was
     * found.
     */
    public String GetDBNameForBlock(int backupGroupID) {
        String mongoID = null;
        try {
            String Query = "SELECT MONGODB_NAME from SG_MONGO_MASTER WHERE SG_BACKUP_GROUP_ID=" + backupGroupID;
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(Query);
            while (rSet.next()) {
                mongoID = rSet.getString("MONGODB_NAME");
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while getting mongo db name from SG_MONGO_MASTER:error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        return mongoID;
    }

    /**
     * Appends to the caller's lists rather than returning: names containing mainDBName plus
     * "_dedupedb_" go to dedupeDBList, names containing mainDBName plus "_blockinfo_" go to
     * blockInfoList, and any other name is dropped. With mainDBName "m", "m_dedupedb_2" lands in
     * the first list.
     */
    public void GetDedupeDBSAndBlockInfoDBs(int repoID, String mainDBName, ArrayList<String> dedupeDBList, ArrayList<String> blockInfoList) {
        try {
            String Query = "SELECT MONGODB_NAME from SG_MONGO_MASTER WHERE DB_OF_DEDUPE IN (1,2) AND SG_REPO_ID=" + repoID;
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(Query);
            while (rSet.next()) {
                String mongoDBName = rSet.getString("MONGODB_NAME");
                if (mongoDBName.contains(mainDBName + "_dedupedb_")) {
                    dedupeDBList.add(mongoDBName);
                } else if (mongoDBName.contains(mainDBName + "_blockinfo_")) {
                    blockInfoList.add(mongoDBName);
                }
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when any matching row has DEDUPE_STATUS 1. A call with an int argument resolves to this
     * overload, not to the Integer one below.
     */
    public boolean GetVacuumStatus(int repoID) {
        boolean dedupe = false;
        try {
            String Query = "SELECT DEDUPE_STATUS from SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID=" + repoID;
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(Query);
            while (rSet.next()) {
                int status = rSet.getInt("DEDUPE_STATUS");
                if (status == 1) {
                    dedupe = true;
                }
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while getting dedupe status repoID:" + repoID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        return dedupe;
    }

    /**
     * Chosen only when the argument is an Integer. Returns CHUNK_STAT_INFO.STATUS from the
     * backup-level shard, and 0 when there is no row or the query fails.
     */
    public int GetVacuumStatus(Integer sCFID) {
        int status = 0;
        try {
            String Query = "SELECT STATUS from CHUNK_STAT_INFO WHERE CHUNK_FILE_ID=" + sCFID;
            stmt = shardDBConn.createStatement();
            rSet = stmt.executeQuery(Query);
            while (rSet.next()) {
                status = rSet.getInt("STATUS");
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException ex) {
            String error = "Error while getting vacuum status from CHUNK_STAT_INFO:" + sCFID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Failure is fatal here: after logging, it throws so the vacuum flow stops rather than
     * continuing with a stale STATUS.
     */
    public void UpdateStatus(int sCFID, int status) {
        try {
            String Query = "UPDATE CHUNK_STAT_INFO SET STATUS =" + status + " WHERE CHUNK_FILE_ID=" + sCFID;
            stmt = shardDBConn.createStatement();
            stmt.executeUpdate(Query);

            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException ex) {
            String error = "Error while updating CHUNK_STAT_INFO for cFID:" + sCFID + ":status:" + status + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Removes the merged-chunk record from the sub-level shard and throws on failure, like
     * UpdateStatus.
     */
    public void DeleteMergedChunkEntry(int cFID) {
        try {
            String query = "DELETE FROM MERGED_CHUNK_DETAILS WHERE CHUNK_FILE_ID=" + cFID;
            stmt = subShardDBConn.createStatement();
            stmt.executeUpdate(query);

            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while deleting entry from MERGED_CHUNK_DETAILS CFID:" + cFID + ":Error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    //Database operation on deleting entry from SG_CHUNK_FILE_MASTER,CHUNK_STAT_INFO and REPLICATION_FILE_MASTER
    public void DeleteChunk(int sCFID, int repoID) {
        // Three deletes run in sequence on shardDBConn. Inside BeginTransaction they commit or
        // roll back together. In auto-commit mode, a failure in a later delete leaves the earlier
        // deletes applied. FILE_TYPE 1 matches how getValidCFIDsAndPath joins chunk rows to
        // REPLICATION_FILE_MASTER.
        try {
            //deleting from CHUNK_STAT_INFO
            String query = "DELETE FROM CHUNK_STAT_INFO WHERE CHUNK_FILE_ID=" + sCFID + " AND REPOSITORY_ID=" + repoID;
            stmt = shardDBConn.createStatement();
            stmt.executeUpdate(query);
            stmt.close();

            //Deleting from SG_CHUNK_FILE_MASTER
            query = "DELETE FROM SG_CHUNK_FILE_MASTER WHERE CHUNK_FILE_ID=" + sCFID + " AND REPOSITORY_ID=" + repoID;
            stmt = shardDBConn.createStatement();
            stmt.executeUpdate(query);
            stmt.close();

            //Deleting from REPLICATION_FILE_MASTER
            query = "DELETE FROM REPLICATION_FILE_MASTER WHERE FILE_ID=" + sCFID + " AND FILE_TYPE=1";
            stmt = shardDBConn.createStatement();
            stmt.executeUpdate(query);

            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while deleting chunk details from chunk related tables for cFID:" + sCFID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Accumulates vacuum results per session, repository and chunk file. An existing row gets its
     * sizes added and its end time replaced; otherwise a new row is inserted. Failures are only
     * printed.
     */
    public void VacuumReport(int sCFID, int repoID, int sizeBefore, int sizeAfter, int sessionID, long vacStart, long vacEnd) {
        try {

            String commonCrit = " where SESSION_ID=" + sessionID + " and REPOSITORY_ID=" + repoID
                    + " and CHUNK_FILE_ID=" + sCFID;

            String isExistQry = "select * from VACUUM_REPORT " + commonCrit;
            stmt = conn.createStatement();
            // The difference is computed in int arithmetic, then widened. For example, 500 before
            // and 200 after records 300 saved.
            long spacesaved = sizeBefore - sizeAfter;
            boolean isexist = false;
            rSet = stmt.executeQuery(isExistQry);
            if (rSet.next()) {
                isexist = true;
            }
            if (isexist) {
                String updateQry = "UPDATE VACUUM_REPORT SET VACUUM_END_TIME=" + vacEnd + ","
                        + "SIZE_BEFORE=SIZE_BEFORE+" + sizeBefore + ","
                        + " SIZE_AFTER=SIZE_AFTER+" + sizeAfter + ","
                        + " SPACE_SAVED=SPACE_SAVED+" + spacesaved + commonCrit;
                stmt.close();
                stmt = conn.createStatement();
                stmt.executeUpdate(updateQry);
            } else {
                // No column list, so the eight values must follow the table's column order:
                // session, start, end, repository, chunk file, size before, size after, space
                // saved.
                String query = "Insert into VACUUM_REPORT Values(?,?,?,?,?,?,?,?)";
                PreparedStatement preparedStatement = conn.prepareStatement(query);
                int index = 1;

                preparedStatement.setInt(index++, sessionID);
                preparedStatement.setLong(index++, vacStart);
                preparedStatement.setLong(index++, vacEnd);
                preparedStatement.setInt(index++, repoID);
                preparedStatement.setInt(index++, sCFID);
                preparedStatement.setInt(index++, sizeBefore);
                preparedStatement.setInt(index++, sizeAfter);
                preparedStatement.setLong(index++, spacesaved);

                //execute query
                preparedStatement.executeUpdate();

                if (preparedStatement != null) {
                    preparedStatement.close();
                    preparedStatement = null;
                }
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Next session number is MAX plus one. An empty table gives a MAX of SQL NULL, which getInt
     * returns as 0, so the result is 1. A MAX of 7 gives 8, and any query failure also gives 1.
     */
    public int GETSessionID() {
        int sessionID = 1;
        try {
            String query = "SELECT MAX(SESSION_ID) from VACUUM_REPORT";
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(query);
            if (rSet.next()) {
                sessionID = rSet.getInt(1);
                sessionID++;
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            sessionID = 1;
        }
        return sessionID;
    }

    /**
     * Defaults to 1, not to an invalid marker, when the repository has no group row or the query
     * fails.
     */
    public int GetBackupGroupID(int repoID) {
        int bGID = 1;
        try {
            String query = "SELECT GROUP_ID from SG_GROUP_REPOSITORY_DETAILS where REPOSITORY_ID=" + repoID;
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(query);
            if (rSet.next()) {
                bGID = rSet.getInt("GROUP_ID");
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return bGID;
    }

    /**
     * Returns REPLICATION_ENABLED, or 0 when no row exists. A query failure is thrown, unlike the
     * other lookups here that swallow errors.
     */
    public int GetReplicationEnabledStatus(int repoID) {
        int repEnabled = 0;
        try {
            String query = "SELECT REPLICATION_ENABLED FROM REPOSITORY_REPLICATION_DETAILS WHERE REPOSITORY_ID=" + repoID;
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(query);
            if (rSet.next()) {
                repEnabled = rSet.getInt("REPLICATION_ENABLED");
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while getting replication enable status from database:" + repoID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
        return repEnabled;
    }

    /**
     * Builds a map from chunk file ID to path for locked (LOCK_STATUS 2) chunk files on volume
     * repoID, keeping only files whose replication status fits replEnabled. The TreeMap orders
     * entries by chunk file ID.
     */
    public Map<Integer, String> getValidCFIDsAndPath(int repoID, int replEnabled) {
        int repoType = GetBackupRepositoryType(repoID);
        boolean isObjectRepo = false;

        // Types 11 and 12 are treated as object repositories, which changes the replication filter
        // below.
        if (repoType == 11 || repoType == 12) {
            isObjectRepo = true;
        }
        Map<Integer, String> cFIDnPath = new TreeMap<Integer, String>();
        try {
            // The left outer join keeps chunk files that have no replication row; their
            // REPLICATION_STATUS is SQL NULL.
            String query = "SELECT CFM.CHUNK_FILE_ID, CFM.CHUNK_FILE_PATH, RFM.REPLICATION_STATUS FROM SG_CHUNK_FILE_MASTER AS CFM LEFT OUTER JOIN REPLICATION_FILE_MASTER AS RFM ON CFM.CHUNK_FILE_ID=RFM.FILE_ID AND RFM.FILE_TYPE=1 WHERE CFM.LOCK_STATUS=2 "
                    + " AND CFM.VOLUME_ID=" + repoID;
            stmt = shardDBConn.createStatement();
            rSet = stmt.executeQuery(query);
            while (rSet.next()) {
                int chunkRepStatus = 0;
                int cFID = rSet.getInt(1);
                String chunkFilePath = rSet.getString(2);

                // getInt returns 0 for SQL NULL, so a chunk file without a replication row counts
                // as status 0.
                chunkRepStatus = rSet.getInt(3);

                Boolean canAddChunkFile = false;

                // With replication on, status 1 or 4 passes, and status 0 passes only for object
                // repositories. With it off, 0, 1 and 4 pass. For example, status 0 on repository
                // type 2 is skipped when replEnabled is 1 and kept when it is 0; status 2 is
                // always skipped.
                if (replEnabled == 1) {
                    if (chunkRepStatus == 1
                            || chunkRepStatus == 4
                            || (isObjectRepo && chunkRepStatus == 0)) {
                        canAddChunkFile = true;
                    }
                } else {
                    if (chunkRepStatus == 1 || chunkRepStatus == 0
                            || chunkRepStatus == 4) {
                        canAddChunkFile = true;
                    }
                }

                if (canAddChunkFile) {
                    // Rotated repositories store chunk paths relative to the drive
                    if (repoType == 2) {
                        chunkFilePath = ConstructActualRepoPath(repoID, chunkFilePath);
                    }
                    cFIDnPath.put(cFID, chunkFilePath);
                }
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return cFIDnPath;
    }

    /**
     * Resolves the external IP of the server that hosts dbName by joining on MONGO_SERVER_ID. The
     * last matching row wins and null means none.
     */
    public String GetShardMongoDBHostName(String dbName) {
        String hostName = null;
        try {
            String Query = "SELECT MS.EXTERNAL_IP FROM MONGO_SERVERS AS MS, SG_MONGO_MASTER AS SMM WHERE MS.MONGO_SERVER_ID=SMM.MONGO_SERVER_ID AND SMM.MONGODB_NAME=?";
            PreparedStatement preparedStatement = conn.prepareStatement(Query);
            preparedStatement.setString(1, dbName);
            stmt = preparedStatement;
            rSet = preparedStatement.executeQuery();
            while (rSet.next()) {
                hostName = rSet.getString("EXTERNAL_IP");
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return hostName;
    }

    /**
     * Must run before Initialize or CreateShardDBConnection, which read this field rather than
     * taking a parameter.
     */
    public void SetRepoID(int repoId) {
        repoID = repoId;
    }

    public void SetLoggerObject(Logger log4j) {
        this.log4j = log4j;
    }

    /**
     * Chooses which GROUP_SHARD_DATABASES row CreateShardDBConnection matches. The default empty
     * string matches the row with an empty SUB_LEVEL_NAME.
     */
    public void SetSubLevelName(String _sublevelName) {
        subLevelName = _sublevelName;
    }

    /**
     * Looks up the shard database, host and credentials for the repoID and subLevelName fields,
     * then opens shardDBConn (argument false) or subShardDBConn (true), only if that field is
     * still null. If any looked-up value is empty, nothing is opened and no error is raised, so
     * later shard methods meet a null connection.
     */
    public void CreateShardDBConnection(boolean getSubLevelConn) {
        // These locals shadow the main-connection password field; the shard uses its own stored
        // credentials.
        String shardDBName = "", hostName = "", userName = "", password = "", mainDBName = "";
        try {
            log4j.info("Getting connection to the shard database");
            PreparedStatement getShardDBNameStmt = this.conn.prepareStatement("select GSD.DATABASE_NAME, DS.EXTERNAL_IP_ADDRESS, SDC.DBCONNECT_USER_NAME, SDC.DBCONNECT_PASSWORD from "
                    + "GROUP_SHARD_DATABASES as GSD, SG_GROUP_REPOSITORY_DETAILS as SGRD, SG_GROUPS as SG1, SG_GROUPS as SG2, SHARD_DATASOURCE_CONFIG as SDC, DATABASE_SERVERS as DS "
                    + "where DS.DATABASE_SERVER_ID=GSD.DATASOURCE_ID and SDC.DATASOURCE_ID=GSD.DATASOURCE_ID and GSD.BACKUP_NAME = SG1.SG_GROUP_NAME and GSD.CLIENT_NAME = SG2.SG_GROUP_NAME and SG2.SG_GROUP_ID = SG1.PARENT_GROUP_ID and "
                    + "SG1.SG_GROUP_ID = SGRD.GROUP_ID and SGRD.REPOSITORY_ID = ? and GSD.SUB_LEVEL_NAME=?");

            getShardDBNameStmt.setInt(1, this.repoID);
            getShardDBNameStmt.setString(2, this.subLevelName);
            this.rSet = getShardDBNameStmt.executeQuery();

            // The join can return several rows; the values of the last row are the ones used.
            while (this.rSet.next()) {
                log4j.info("Shard database name from repoID:" + this.repoID);
                shardDBName = rSet.getString("DATABASE_NAME");
                hostName = rSet.getString("EXTERNAL_IP_ADDRESS");
                userName = rSet.getString("DBCONNECT_USER_NAME");
                password = rSet.getString("DBCONNECT_PASSWORD");
            }
            log4j.info("shardDB : " + shardDBName + ":hostName:" + hostName + ":userName:" + userName + " :: dbType  :: " + dbType);

            if (!shardDBName.isEmpty() && !hostName.isEmpty() && !userName.isEmpty() && !password.isEmpty()) {
                mainDBName = mySQLDBName;
                System.out.println("mainDBName from sharddb : " + mainDBName);
                log4j.info("mainDBName from sharddb : " + mainDBName);

                // For MySQL the shard is a separate database. For PostgreSQL the URL names the
                // main database, and the shard is a schema selected with search_path below.
                if (dbType == 1) {
                    url = "jdbc:mysql://" + hostName + ":3306/" + shardDBName;
                } else {
                    url = "jdbc:postgresql://" + hostName + ":" + DBPort + "/" + mainDBName;
                }
                System.out.println("$$$ Mysql host url :" + url);
                try {
                    if (dbType == 1) {
                        Class.forName("com.mysql.jdbc.Driver");
                    } else {
                        Class.forName("org.postgresql.Driver");
                    }
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                }
                try {
                    // An existing connection is kept, so a second call with another sub-level name
                    // does not open a new connection.
                    if (getSubLevelConn == false && shardDBConn == null) {
                        this.shardDBConn = DriverManager.getConnection(url, userName, password);
                    } else if (getSubLevelConn && subShardDBConn == null) {
                        this.subShardDBConn = DriverManager.getConnection(url, userName, password);
                    }
                    // For PostgreSQL the search_path statement runs even when the connection
                    // already existed, re-pointing that connection at the schema just looked up.
                    if (dbType == 2) {
                        String Query = " Set search_path to " + shardDBName;
                        log4j.info("Switching DB conection to this schema ::" + shardDBName + ":sublevelname:" + this.subLevelName);
                        log4j.info("setting search to sharddb : " + Query + "::" + getSubLevelConn);
                        if (getSubLevelConn == false) {
                            this.stmt = this.shardDBConn.createStatement();
                        } else {
                            this.stmt = this.subShardDBConn.createStatement();
                        }
                        int ok = this.stmt.executeUpdate(Query);
                        log4j.info("Shard db connecton creation status :" + ok);
                    }
                } catch (SQLException ex) {
                    String error = "Error while creating connection to shard database:" + shardDBName + ":error:" + ex.getMessage();
                    log4j.error(error);
                    ex.printStackTrace();
                    // Failure to open or switch the shard is fatal to the caller, as it is in
                    // Initialize.
                    throw new RuntimeException(error);
                }
            }
            if (this.rSet != null) {
                this.rSet.close();
                this.rSet = null;
            }
            if (this.stmt != null) {
                this.stmt.close();
                this.stmt = null;
            }
            if (getShardDBNameStmt != null) {
                getShardDBNameStmt.close();
                getShardDBNameStmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while creating shard database connection:repoID:" + this.repoID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Two steps: the repository's GROUP_ID, then that group's name as backup and its parent
     * group's name as client. The map holds at most one entry, keyed by backup name, and is empty
     * when either lookup finds no row.
     */
    public TreeMap<String, String> GetBackupAndClientNameUsingRepoID(int repoID) {
        String backupName = "", clientName = "";

        TreeMap<String, String> backupAndClientMap = new TreeMap<String, String>();
        try {
            int backupGrpID = -1;
            String query = "SELECT GROUP_ID FROM SG_GROUP_REPOSITORY_DETAILS WHERE REPOSITORY_ID=" + repoID;
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(query);

            if (rSet.next()) {
                backupGrpID = rSet.getInt("GROUP_ID");
            }

            // -1 is the not-found marker from the first query, so the second query runs only for
            // an existing group.
            if (backupGrpID != -1) {
                query = "SELECT SG1.SG_GROUP_NAME as BACKUP_NAME, SG2.SG_GROUP_NAME as CLIENT_NAME FROM SG_GROUPS as SG1, SG_GROUPS as SG2 WHERE SG2.SG_GROUP_ID=SG1.PARENT_GROUP_ID and SG1.SG_GROUP_ID=" + backupGrpID;
                stmt.close();
                stmt = conn.createStatement();
                rSet = stmt.executeQuery(query);
                if (rSet.next()) {
                    backupName = rSet.getString("BACKUP_NAME");
                    clientName = rSet.getString("CLIENT_NAME");
                    backupAndClientMap.put(backupName, clientName);
                }
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            return backupAndClientMap;
        } catch (SQLException ex) {
            String error = "Error while getting client and backup details from db repoID:" + repoID + ":error:" + ex.getMessage();
            log4j.info(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Map from repository ID to backup path. A repeated ID keeps the last path read, and any
     * failure is thrown.
     */
    public TreeMap<Integer, String> GetAllRepoDetails() {
        TreeMap<Integer, String> repoDetails = new TreeMap<Integer, String>();
        try {
            String query = "SELECT REPOSITORY_ID ,REPOSITORY_BACKUP_PATH  FROM  SG_REPOSITORY_PATH_DETAILS";
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(query);
            while (rSet.next()) {
                int repoId = rSet.getInt("REPOSITORY_ID");
                String repoName = rSet.getString("REPOSITORY_BACKUP_PATH");
                repoDetails.put(repoId, repoName);
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (Exception ex) {
            String error = "Error while getting all repository details :error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
        return repoDetails;
    }

    /**
     * Returns the directory of every full backup of the client's backup.
     */
    public ArrayList<String> GetFullBackupCountForRepoIds(int repoId, String clientName, String backupName) {
        ArrayList<String> dirNames = new ArrayList<String>();
        try {
            String query = "SELECT  DIRECTORY_NAME  FROM FULL_BACKUP_DETAILS ";
            String conditionQuery = " WHERE CLIENT_NAME=? AND BACKUP_NAME=?";
            query = query + conditionQuery;
            // FULL_BACKUP_DETAILS is read on the backup-level shard, so shardDBConn must be open.
            // On any failure, the names read so far are returned.
            PreparedStatement preparedStatement = shardDBConn.prepareStatement(query);
            preparedStatement.setString(1, clientName);
            preparedStatement.setString(2, backupName);
            stmt = preparedStatement;
            rSet = preparedStatement.executeQuery();
            while (rSet.next()) {
                String dirName = rSet.getString("DIRECTORY_NAME");
                dirNames.add(dirName);

            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return dirNames;
    }

    /**
     * Returns a map from chunk file ID to a one-entry map of total blocks to deleted blocks,
     * computed on the sub-level shard. For rotated repositories (type 2), only blocks whose FBID
     * belongs to a full backup found on disk are counted.
     */
    public Map<Integer, Map<Integer, Double>> GetBlockCountsAndCFID() {
        Map<Integer, Map<Integer, Double>> chunkFileDetails = new TreeMap<Integer, Map<Integer, Double>>();
        // delBlocks is the sum of ISDEL over rows with ISDEL at most 1. For a chunk with 10 such
        // rows of which 4 have ISDEL 1 and the rest 0, the entry becomes {cFID: {10: 4.0}}.
        String query = " select cFID, count(*) as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 group by cFID order by delBlocks desc";
        try {
            int repoType = GetBackupRepositoryType(repoID);
            if (repoType == 2) {
                ArrayList<Integer> fullBackupIDs = GetFullBackupsUnderCurrentRotatedRepoVolume();
                StringBuilder fullBkpIdsInCurDrive = new StringBuilder();
                // Joins the IDs with commas and no trailing separator. For example, [3, 7, 9]
                // becomes 3,7,9 inside the IN list.
                for (int i = 0; i < fullBackupIDs.size(); i++) {
                    if (fullBkpIdsInCurDrive.length() > 0) {
                        fullBkpIdsInCurDrive.append(",");
                        fullBkpIdsInCurDrive.append(Integer.toString(fullBackupIDs.get(i)));
                    } else {
                        fullBkpIdsInCurDrive.append(Integer.toString(fullBackupIDs.get(i)));
                    }
                }
                log4j.info("fullBkpIdsInCurrentDrive:::" + fullBkpIdsInCurDrive);
                // With no full backup on the current drive, "in (NULL)" matches no block.
                query = " select cFID, count(*) as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 and FBID in (" + (fullBackupIDs.isEmpty() ? "NULL" : fullBkpIdsInCurDrive.toString()) + ") group by cFID order by delBlocks desc";
            }
            log4j.info("GetBlockCountsAndCFID:::" + query);
            stmt = subShardDBConn.createStatement();
            rSet = stmt.executeQuery(query);
            // Rows are copied into the map only when dbType is not 1; with dbType 1 the query
            // still runs and an empty map is returned.
            if (dbType != 1) {
                while (rSet.next()) {
                    Integer cFID = rSet.getInt("cFID");
                    Integer totalBlocks = rSet.getInt("totBlocks");
                    Double deletedBlocks = 0.00;
                    // Falls back to getInt if reading the sum as a double raises
                    // ClassCastException.
                    try {
                        deletedBlocks = rSet.getDouble("delBlocks");
                    } catch (java.lang.ClassCastException e) {
                        Integer delBlocks = rSet.getInt("delBlocks");
                        deletedBlocks = delBlocks.doubleValue();
                    }
                    // Each chunk file gets its own single-entry inner map, so the total is the key
                    // and the deleted count its value.
                    Map<Integer, Double> blockDetails = new TreeMap<Integer, Double>();
                    blockDetails.put(totalBlocks, deletedBlocks);
                    chunkFileDetails.put(cFID, blockDetails);
                }
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            log4j.error("Error while fetching block counts from BLOCK_SEEK_POS" + query);
            e.printStackTrace();
            // A failed query yields an empty map rather than partial counts.
            chunkFileDetails.clear();
        }
        return chunkFileDetails;
    }

    /**
     * Counts BLOCK_SEEK_POS rows with sBID above -1 in the sub-level shard. On failure the error
     * is logged and 0 is returned.
     */
    public long GetTotalBlockCountForDB() {
        String query = " select count(*) as blockCount from BLOCK_SEEK_POS where sBID > -1";
        long toRet = 0;
        try {
            stmt = subShardDBConn.createStatement();
            rSet = stmt.executeQuery(query);
            if (rSet.next()) {
                toRet = rSet.getLong("blockCount");
            }
            log4j.info("GetTotalBlockCountForDB : toRet1 = " + toRet);
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log4j.error("GetTotalBlockCountForDB Query Error : " + e.getMessage());
        }
        log4j.info("GetTotalBlockCountForDB : toRet2 = " + toRet);
        return toRet;
    }

    /**
     * Deletes the rows of sCFID that are marked ISDEL 1 from the table matching chunkType. Only
     * the exact strings ".bdm" and ".fbm" select the other tables; any other value selects
     * BLOCK_SEEK_POS. BLOCK_SEEK_POS lives in the sub-level shard, the other two tables in the
     * backup-level shard.
     */
    public void CleanAllDeletedBlocks(int sCFID, String chunkType) {
        String tableName = "BLOCK_SEEK_POS";
        if (chunkType.equals(".bdm")) {
            tableName = "BACKUP_DIRECTORIES_CHUNK_DETAILS";
        } else if (chunkType.equals(".fbm")) {
            tableName = "FULL_BACKUP_CHUNK_DETAILS";
        }
        // Only rows with ISDEL exactly 1 are removed; rows at 0 or -1 stay.
        String delQuery = "delete from " + tableName + " where CFID =" + sCFID + " and ISDEL =1";
        System.out.println("Removing entry ::" + delQuery + ":::" + chunkType);
        try {
            stmt = (tableName.equals("BLOCK_SEEK_POS") ? subShardDBConn : shardDBConn).createStatement();
            stmt.executeUpdate(delQuery);
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException e) {
            String error = "Error while cleaning all deleted blocks from " + tableName + ":error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Returns the ascending sPos values of one chunk file with the given isDel, within startOffset
     * and endOffset inclusive. Offsets are bound as int but read back as double, and any failure
     * is thrown.
     */
    public ArrayList<Double> GetSeekPosSet(int cFID, int startOffset, int endOffset, int isDel, int isDup) {
        ArrayList<Double> SeekPosList = new ArrayList<Double>();
        try {
            //Get all entries from blockseekpos with given parameters
            String getSeekPosQuery = " select sPos from BLOCK_SEEK_POS WHERE cFID =? and isDel =? and sPos >=? and sPos <=? order by sPos asc ";
            PreparedStatement getSeekPosPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            int index = 1;
            getSeekPosPreparedStat.setInt(index++, cFID);
            getSeekPosPreparedStat.setInt(index++, isDel);
            getSeekPosPreparedStat.setInt(index++, startOffset);
            getSeekPosPreparedStat.setInt(index++, endOffset);
            rSet = getSeekPosPreparedStat.executeQuery();

            while (rSet.next()) {
                SeekPosList.add(rSet.getDouble(1));
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            getSeekPosPreparedStat.close();
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            return SeekPosList;
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        }

    }

    /**
     * Moves one block entry of the sub-level shard from skPos to newSkPos. It matches on chunk
     * file, isDel and the old sPos, and always writes newSkPos to sSpos.
     */
    public void UpdateBulkForTheBlock(String dbNm, int isDel, double skPos, double newSkPos, int isDupl, int cFID) {
        try {
            PreparedStatement preparedStatement;
            int index = 1;
            // A non-duplicate block also gets sPos moved to newSkPos. A duplicate keeps its sPos
            // and is marked isDel -1, which takes it out of later ISDEL=1 and isDel=0 filters.
            if (isDupl == 0) {
                String updateNewSposQuery = " update BLOCK_SEEK_POS set sPos=?, sSpos=? where cFID =? and isDel =? and sPos =?";
                preparedStatement = subShardDBConn.prepareStatement(updateNewSposQuery);
                preparedStatement.setDouble(index++, newSkPos);
            } else {
                String updateNewSposQuery = " update BLOCK_SEEK_POS set isDel = -1, sSpos=? where cFID =? and isDel =? and sPos =?";
                preparedStatement = subShardDBConn.prepareStatement(updateNewSposQuery);
            }
            // index carries on from the branch above: it binds parameter 2 in the non-duplicate
            // statement and parameter 1 in the duplicate one, so both statements line up with the
            // remaining placeholders.
            preparedStatement.setDouble(index++, newSkPos);
            preparedStatement.setInt(index++, cFID);
            preparedStatement.setInt(index++, isDel);
            preparedStatement.setDouble(index++, skPos);

            int rowCount = preparedStatement.executeUpdate();
            // No matching row is only a warning; the method does not throw, so the caller cannot
            // tell from the return that nothing moved.
            if (rowCount == 0) {
                log4j.warn("Zero rows updated with new offsets in BLOCK_SEEK_POS :"
                        + "cFID:" + cFID + ":newSkPos:" + newSkPos + ":skPos:" + skPos);
            }
            if (preparedStatement != null) {
                preparedStatement.close();
                preparedStatement = null;
            }
        } catch (SQLException ex) {
            String error = "Error while updating new offsets in"
                    + " BLOCK_SEEK_POS :cFID:" + cFID + ":newSkPos:" + newSkPos
                    + ":skPos:" + skPos + ":error" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * For the BDM and FBM tables on the backup-level shard, only rows with isDel 0 at skPos are
     * moved to newSkPos and marked -1. tableName is placed into the SQL text, so it must be one of
     * those table names. Failures are only printed.
     */
    public void UpdateBDMFBMSeekPos(String tableName, int cFID, double skPos, double newSkPos) {
        try {
            int index = 1;
            String updateNewSposQuery = " update " + tableName + " set sPos=?, isDel =-1 where cFID =? and isDel =? and sPos =?";
            PreparedStatement preparedStatement = shardDBConn.prepareStatement(updateNewSposQuery);
            preparedStatement.setDouble(index++, newSkPos);
            preparedStatement.setInt(index++, cFID);
            preparedStatement.setInt(index++, 0);
            preparedStatement.setDouble(index++, skPos);

            preparedStatement.executeUpdate();

            if (preparedStatement != null) {
                preparedStatement.close();
                preparedStatement = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns off auto-commit on whichever shard connections are open; conn is left in auto-commit.
     * It must be followed by EndTransaction or RollBackTransaction, which turn auto-commit back
     * on.
     */
    public void BeginTransaction() {
        try {
            if (shardDBConn != null) {
                shardDBConn.setAutoCommit(false);
            }
            if (subShardDBConn != null) {
                subShardDBConn.setAutoCommit(false);
            }
        } catch (Exception e) {
            String error = "Error while beginning transaction :" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * The shard connection commits before the sub-level one, so the two commits are not atomic
     * together. If the second commit fails, the rollback can undo only the sub-level work. A
     * failed commit is thrown after the rollback, so the caller does not go on as if committed.
     */
    public void EndTransaction() {
        try {
            if (shardDBConn != null) {
                shardDBConn.commit();
                shardDBConn.setAutoCommit(true);
            }

            if (subShardDBConn != null) {
                subShardDBConn.commit();
                subShardDBConn.setAutoCommit(true);
            }

        } catch (Exception e) {
            String error = "Error while ending transaction so calling rollback transaction:" + e.getMessage();
            log4j.error(error);
            RollBackTransaction();
            e.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Errors here are only logged, so an exception from the first rollback skips the sub-level
     * rollback and leaves auto-commit off on the connections not yet reset.
     */
    public void RollBackTransaction() {
        try {
            if (shardDBConn != null) {
                shardDBConn.rollback();
                shardDBConn.setAutoCommit(true);
            }

            if (subShardDBConn != null) {
                subShardDBConn.rollback();
                subShardDBConn.setAutoCommit(true);
            }

        } catch (Exception e) {
            log4j.error("Error while doing rollback transaction :" + e.getMessage());
            e.printStackTrace();

        }
    }

    /**
     * Returns REPOSITORY_TYPE, or -1 when the repository has no row or the query fails. Elsewhere
     * here, 2 selects the rotated-drive handling, and 11 and 12 count as object repositories.
     */
    public int GetBackupRepositoryType(int repoId) {
        System.out.println("GetBackupRepositoryType:::Java:::");
        int repoType = -1;
        try {
            String query = "select REPOSITORY_TYPE from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, repoId);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                repoType = resultSet.getInt("REPOSITORY_TYPE");
                System.out.println("RepoId:::" + repoId + ":::RepoType:::" + repoType);
            }

            resultSet.close();
            preparedStatement.close();
        } catch (SQLException e) {
            String error = "Error while fetching REPOSITORY_TYPE from repoId:" + repoId + ":error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }
        return repoType;
    }

    /**
     * Returns an empty string when no path row exists or the query fails.
     */
    public String GetRepoBackupPath(int repoId) {
        System.out.println("GetRepoBackupPath:::Java:::");
        String repoPath = "";
        try {
            String query = "SELECT REPOSITORY_BACKUP_PATH  FROM  SG_REPOSITORY_PATH_DETAILS where REPOSITORY_ID = ?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, repoId);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                repoPath = resultSet.getString("REPOSITORY_BACKUP_PATH");
                System.out.println("RepoId:::" + repoId + ":::RepoPath:::" + repoPath);
            }

            resultSet.close();
            preparedStatement.close();
        } catch (SQLException e) {
            log4j.error("Error while fetching repository backup path :repoID:"
                    + repoId + ":error:" + e.getMessage());
            e.printStackTrace();
        }
        return repoPath;
    }

    /**
     * Prefixes a relative chunk path with the part of the repository backup path that comes before
     * the "sgstorage" marker. For example, a backup path D:\sgstorage\r and the relative path a\b
     * give D:\a\b. An empty relative path is returned as is, and a backup path without the marker
     * gives an empty result.
     */
    public String ConstructActualRepoPath(int repoId, String relativeFilePath) {
        System.out.println("ConstructActualRepoPath::Java::");
        String actualFilePath = "";
        String rotatedRepoDrive = "";
        try {
            if (relativeFilePath.isEmpty()) {
                return relativeFilePath;
            }

            String backupRepoPath = GetRepoBackupPath(repoId);
            int index = backupRepoPath.indexOf("sgstorage", 0);
            if (index != -1) {
                rotatedRepoDrive = backupRepoPath.substring(0, index);
                actualFilePath = rotatedRepoDrive + relativeFilePath;
            }

            if (rotatedRepoDrive.startsWith("/") && rotatedRepoDrive.endsWith("/") && (rotatedRepoDrive.compareTo("/") != 0)) {
                rotatedRepoDrive = rotatedRepoDrive.substring(0, rotatedRepoDrive.length());
                actualFilePath = rotatedRepoDrive + "/" + relativeFilePath;
            }

            System.out.println("backupRepoPath::::" + backupRepoPath + "::rotatedRepoDrive::" + rotatedRepoDrive);
            System.out.println("relativeFilePath::::" + relativeFilePath + "::actualFilePath::" + actualFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return actualFilePath;
    }

    /**
     * Uses the repoID field. It lists the full backups of this repository's backup and client,
     * then keeps the IDs whose directory exists on disk, so the result depends on which
     * directories exist when it runs. IDs come out in ascending order because they are taken from
     * a TreeMap.
     */
    public ArrayList<Integer> GetFullBackupsUnderCurrentRotatedRepoVolume() {
        System.out.println("GetFullBackupsUnderCurrentRotatedRepoVolume:::Java::");
        ArrayList<Integer> fullBackupIDs = new ArrayList<Integer>();
        try {
            int rotatedRepoID = GetGlobalRepoID(repoID);
            String backupRepoPath = GetRepoBackupPath(repoID);
            GetRepoBackupPath(rotatedRepoID);

            // Fetch Rotated Repo Drive ID

            String rotatedRepoDrive = "";
            int index = backupRepoPath.indexOf("sgstorage", 0);
            if (index != -1) {
                rotatedRepoDrive = backupRepoPath.substring(0, index);
            }


            if (rotatedRepoDrive.startsWith("/") && rotatedRepoDrive.endsWith("/") && (rotatedRepoDrive.compareTo("/") != 0)) {
                rotatedRepoDrive = rotatedRepoDrive.substring(0, rotatedRepoDrive.length());
            }
            System.out.println("RepoID:::" + repoID + "::backupRepoPath::" + backupRepoPath);
            System.out.println("RotatedRepoID:::" + rotatedRepoID + "::RotatedRepoDrive::" + rotatedRepoDrive);

            String clientName = "";
            String backupName = "";
            TreeMap<String, String> backupClientMap = GetBackupAndClientNameUsingRepoID(repoID);
            if (backupClientMap.size() > 0) {
                backupName = backupClientMap.firstKey();
                clientName = backupClientMap.get(backupName);
                System.out.println("clientName:::" + clientName + "::backupName::" + backupName);
            }
            //Get FullbackupIDs and its dir name
            TreeMap<Integer, String> fullBackupIDAndDirNames = GetFullBackupIDAndDirNames(clientName, backupName);

            for (Map.Entry<Integer, String> entry : fullBackupIDAndDirNames.entrySet()) {
                int fullBackupID = entry.getKey();
                String fullBackupDirName = entry.getValue();

                // Directory layout checked: backup path, then 1, client, backup, and full-backup
                // directory. For example, path /r, client c, backup b and directory f1 give
                // /r/1/c/b/f1/.
                String fullBackupLocation = backupRepoPath + "/1/" + clientName + "/" + backupName + "/" + fullBackupDirName + "/";
                File fullBackupDir = new File(fullBackupLocation);
                boolean isFullBkpDirExists = fullBackupDir.exists();
                if (isFullBkpDirExists) {
                    fullBackupIDs.add(fullBackupID);
                }
                System.out.println("FullBackupLocation:::" + fullBackupLocation + "::isFullBkpDirExists::" + isFullBkpDirExists);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fullBackupIDs;
    }

    /**
     * Returns GLOBAL_REPO_ID, or -1 when no row exists or the query fails.
     */
    public int GetGlobalRepoID(int repoId) {
        System.out.println("GetGlobalRepoID:::Java:::");
        int globalRepoID = -1;
        try {
            String query = "select GLOBAL_REPO_ID FROM SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, repoId);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                globalRepoID = resultSet.getInt("GLOBAL_REPO_ID");
            }

            resultSet.close();
            preparedStatement.close();

            System.out.println("RepoId:::" + repoId + ":::GlobalRepoID:::" + globalRepoID);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return globalRepoID;
    }

    /**
     * Lists every volume GUID recorded for the repository, in result order; an empty list means
     * none or a failed query.
     */
    public ArrayList<String> GetGUIDForVolumesUnderRotatedRepository(int rotatedRepoID) {
        System.out.println("GetGUIDForVolumesUnderRotatedRepository:::Java:::");
        ArrayList<String> rotRepoVolGuids = new ArrayList<String>();
        try {
            String query = "select VOLUME_GUID from ROTATED_REPOSITORY_VOLUME_DETAILS where REPOSITORY_ID = ?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, rotatedRepoID);
            ResultSet resultSet = preparedStatement.executeQuery();

            while (resultSet.next()) {
                String volGuid = resultSet.getString("VOLUME_GUID");
                System.out.println("VolumeGUID:::" + volGuid);
                rotRepoVolGuids.add(volGuid);
            }

            resultSet.close();
            preparedStatement.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return rotRepoVolGuids;
    }

    /**
     * Maps full backup ID to directory name from the backup-level shard, ordered by ID. A repeated
     * ID keeps the last name, and failures return what was read so far.
     */
    public TreeMap<Integer, String> GetFullBackupIDAndDirNames(String clientName, String backupName) {
        System.out.println("GetFullBackupIDAndDirNames::Java::");

        TreeMap<Integer, String> fullBackupIDAndDirNames = new TreeMap<Integer, String>();

        try {
            String query = "SELECT  FULL_BACKUP_ID, DIRECTORY_NAME  FROM FULL_BACKUP_DETAILS ";
            String conditionQuery = " WHERE CLIENT_NAME=? AND BACKUP_NAME=?";
            query = query + conditionQuery;
            PreparedStatement preparedStatement = shardDBConn.prepareStatement(query);
            preparedStatement.setString(1, clientName);
            preparedStatement.setString(2, backupName);
            stmt = preparedStatement;
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                int fullBackupID = resultSet.getInt("FULL_BACKUP_ID");
                String dirName = resultSet.getString("DIRECTORY_NAME");
                fullBackupIDAndDirNames.put(fullBackupID, dirName);
                System.out.println("FullBackupID:::" + fullBackupID + ":::dirName:::" + dirName);
            }

            resultSet.close();
            preparedStatement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fullBackupIDAndDirNames;
    }

    /**
     * Collects chunk files on the sub-level shard that have blocks with ISDEL 1, then adds the
     * chunk files listed in MERGED_CHUNK_DETAILS. For rotated repositories the first query is
     * limited to full backups found on disk. Either query failing throws.
     */
    public ArrayList<Integer> GetDistinctDeletedCFIDs() {
        ArrayList<Integer> chunkFileList = new ArrayList<Integer>();
        //Assume we don't have any deleted blocks in target
        boolean noDeletedBlocksFound = true;
        String query = "select DISTINCT(CFID) from BLOCK_SEEK_POS where ISDEL=1";
        try {

            // For rotated repositories fullBkpIdsInCurDrive is built here and reused below to
            // filter the merged-chunk query by FULL_BACKUP_ID.
            int repoType = GetBackupRepositoryType(repoID);
            StringBuilder fullBkpIdsInCurDrive = new StringBuilder();
            if (repoType == 2) {
                ArrayList<Integer> fullBackupIDs = GetFullBackupsUnderCurrentRotatedRepoVolume();
                for (int i = 0; i < fullBackupIDs.size(); i++) {
                    if (fullBkpIdsInCurDrive.length() > 0) {
                        fullBkpIdsInCurDrive.append(",");
                        fullBkpIdsInCurDrive.append(Integer.toString(fullBackupIDs.get(i)));
                    } else {
                        fullBkpIdsInCurDrive.append(Integer.toString(fullBackupIDs.get(i)));
                    }
                }
                log4j.info("fullBkpIdsInCurrentDrive:::" + fullBkpIdsInCurDrive);
                // With no full backup on the current drive, "in (NULL)" matches no block.
                query = "select DISTINCT(CFID) from BLOCK_SEEK_POS where ISDEL=1 and FBID in (" + (fullBackupIDs.isEmpty() ? "NULL" : fullBkpIdsInCurDrive.toString()) + ")";
            }
            log4j.info("GetDistinctDeletedCFIDs :" + query);
            stmt = subShardDBConn.createStatement();
            rSet = stmt.executeQuery(query);
            while (rSet.next()) {
                Integer cFID = rSet.getInt("CFID");
                chunkFileList.add(cFID);
            }

            if (chunkFileList.size() > 0) {
                noDeletedBlocksFound = false;
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

            //Merged chunk files in target
            query = "select DISTINCT(CHUNK_FILE_ID) from MERGED_CHUNK_DETAILS";
            // Without any IDs in the builder, the merged-chunk query reads every row of the table.
            if (fullBkpIdsInCurDrive.length() > 0) {
                query += " where FULL_BACKUP_ID in (" + fullBkpIdsInCurDrive.toString() + ")";
            }
            try {
                stmt = subShardDBConn.createStatement();

                rSet = stmt.executeQuery(query);
                while (rSet.next()) {
                    Integer cFID = rSet.getInt("CHUNK_FILE_ID");
                    log4j.info("cFID from DB having deleted blocks:" + cFID);
                    // When the first query found nothing, IDs are appended without a membership
                    // check, since DISTINCT already makes them unique. Otherwise contains() keeps
                    // an ID found by both queries from appearing twice.
                    if (noDeletedBlocksFound) {
                        chunkFileList.add(cFID);
                    } else {
                        if (!chunkFileList.contains(cFID)) {
                            chunkFileList.add(cFID);
                        }
                    }
                }

                if (rSet != null) {
                    rSet.close();
                    rSet = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
                String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:" + repoID + ":Error:" + e.getMessage();
                log4j.info(error);
                e.printStackTrace();
                throw new RuntimeException(error);
            }
        } catch (SQLException e) {
            String error = "Error occurred while fetching all chunk files having deleted blocks:" + repoID + ":Error:" + e.getMessage();
            log4j.info(error);
            e.printStackTrace();
            throw new RuntimeException(error);
        }
        return chunkFileList;
    }

    /**
     * Chunk files whose STATUS lies from 1 to 5 inclusive. A failed query is logged and yields an
     * empty set.
     */
    public Set<Integer> GetVacuumInterruptedCFIDs() {
        Set<Integer> interruptedCFIDs = new HashSet<Integer>();

        try {
            String Query = "SELECT CHUNK_FILE_ID from CHUNK_STAT_INFO WHERE STATUS > 0 and STATUS < 6";
            stmt = shardDBConn.createStatement();
            rSet = stmt.executeQuery(Query);
            while (rSet.next()) {
                interruptedCFIDs.add(rSet.getInt("CHUNK_FILE_ID"));
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException ex) {
            log4j.error("Error while fetching vacuum interrupted chunk files:error:" + ex.getMessage());
            ex.printStackTrace();
        }
        return interruptedCFIDs;
    }

    /**
     * Matching uses contains(): a name with ".sgcf" maps to BLOCK_SEEK_POS, then ".fbm" maps to
     * the full-backup table, and anything else, ".bdm" included, maps to
     * BACKUP_DIRECTORIES_CHUNK_DETAILS. CleanAllDeletedBlocks instead sends unknown types to
     * BLOCK_SEEK_POS.
     */
    public String GetCorrespondingCollection(String chunkName) {
        String tableName = "";
        if (chunkName.contains(".sgcf")) {
            tableName = "BLOCK_SEEK_POS";
        } else if (chunkName.contains(".fbm")) {
            tableName = "FULL_BACKUP_CHUNK_DETAILS";
        } else {
            tableName = "BACKUP_DIRECTORIES_CHUNK_DETAILS";
        }
        return tableName;
    }

    /**
     * Counts rows with ISDEL 1 for the chunk file in its table, then adds the DELETED_BLOCK_COUNT
     * total recorded for its merged entries. For example, 6 deleted rows plus merged counts of 4
     * and 5 give 15.
     */
    public long GetDeletedBlockCount(String chunkName, Integer cFID) {
        Integer delBlockCount = 0;
        String tableName = GetCorrespondingCollection(chunkName);
        String query = "select count(1) as delBlockCount from " + tableName + " where CFID=" + cFID + " and ISDEL=1";
        try {
            // The reference comparison holds because GetCorrespondingCollection returns this same
            // literal. Any other table name uses the backup-level shard.
            if (tableName == "BLOCK_SEEK_POS") {
                stmt = subShardDBConn.createStatement();
            } else {
                stmt = shardDBConn.createStatement();
            }
            rSet = stmt.executeQuery(query);
            if (rSet.next()) {
                delBlockCount = rSet.getInt("delBlockCount");
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            log4j.info("Deleted block count from BLOCK_SEEK_POS :" + delBlockCount);
            //Add the deleted block count recorded for merged entries of this chunk file
            query = "select sum(DELETED_BLOCK_COUNT) as delBlocks from MERGED_CHUNK_DETAILS where CHUNK_FILE_ID=" + cFID;
            try {
                stmt = subShardDBConn.createStatement();
                rSet = stmt.executeQuery(query);
                if (rSet.next()) {
                    Integer deletedBlocks = 0;
                    try {
                        // SUM over no merged rows is SQL NULL, which getInt returns as 0, so a
                        // chunk file without merged entries adds nothing.
                        deletedBlocks = rSet.getInt("delBlocks");
                    } catch (java.lang.ClassCastException e) {
                        String error = "Error while getting deleted block count from resultset :" + e.getMessage();
                        log4j.error(error);
                        throw new RuntimeException(error);
                    }
                    log4j.info("cFID:" + cFID + ":Deleted count from MERGED_CHUNK_DETAILS table:" + deletedBlocks);
                    delBlockCount += deletedBlocks;
                }
                if (rSet != null) {
                    rSet.close();
                    rSet = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
                String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:" + repoID + "CFID:" + cFID + ":Error:" + e.getMessage();
                log4j.info(error);
                e.printStackTrace();
                throw new RuntimeException(error);
            }
        } catch (SQLException e) {
            String error = "Error occurred while fetching deleted block count for CFID:" + cFID + ":Error:" + e.getMessage();
            log4j.info(error);
            e.printStackTrace();
            throw new RuntimeException(error);
        }
        return delBlockCount;
    }

    /**
     * Counts all rows of the chunk file in its table and adds the deleted counts of its merged
     * entries, so blocks removed by merging still count toward the total. For example, 40 rows
     * plus 10 merged deleted blocks give 50.
     */
    public long GetTotalBlockCount(String chunkName, Integer cFID) {
        Integer totBlockCount = 0;
        String tableName = GetCorrespondingCollection(chunkName);
        String query = "select count(1) as totBlockCount from " + tableName + " where CFID=" + cFID;
        try {
            if (tableName == "BLOCK_SEEK_POS") {
                stmt = subShardDBConn.createStatement();
            } else {
                stmt = shardDBConn.createStatement();
            }

            rSet = stmt.executeQuery(query);
            if (rSet.next()) {
                totBlockCount = rSet.getInt("totBlockCount");
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            log4j.info("cFID:" + cFID + ":Total block count from BLOCK_SEEK_POS table:" + totBlockCount);
            //Add the deleted block count recorded for merged entries of this chunk file
            query = "select sum(DELETED_BLOCK_COUNT) as delBlocks from MERGED_CHUNK_DETAILS where CHUNK_FILE_ID=" + cFID;
            try {
                stmt = subShardDBConn.createStatement();
                rSet = stmt.executeQuery(query);
                if (rSet.next()) {
                    Integer deletedBlocks = 0;
                    try {
                        deletedBlocks = rSet.getInt("delBlocks");
                    } catch (java.lang.ClassCastException e) {
                        String error = "Error while getting deleted block count from resultset cFID:" + cFID + ":" + e.getMessage();
                        log4j.error(error);
                        throw new RuntimeException(error);
                    }
                    log4j.info("cFID:" + cFID + ":Deleted count from MERGED_CHUNK_DETAILS table:" + deletedBlocks);
                    totBlockCount += deletedBlocks;
                }
                if (rSet != null) {
                    rSet.close();
                    rSet = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
                String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:CFID:" + cFID + ":" + "" + repoID + ":Error:" + e.getMessage();
                log4j.info(error);
                e.printStackTrace();
                throw new RuntimeException(error);
            }
        } catch (SQLException e) {
            String error = "Error occurred while fetching total block count for CFID:" + cFID + ":Error:" + e.getMessage();
            log4j.info(error);
            e.printStackTrace();
            throw new RuntimeException(error);
        }
        return totBlockCount;
    }

    /**
     * Returns DB_TYPE for the backup and client pair, defaulting to 1 when no row exists or the
     * query fails.
     */
    public int GetCloudConnection(String backupName, String clientName) {
        int db_type = 1;
        try {
            String query = "SELECT DB_TYPE from BACKUP_LEVEL_DBTYPE where BACKUP_NAME=? AND CLIENT_NAME=?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setString(1, backupName);
            preparedStatement.setString(2, clientName);
            stmt = preparedStatement;
            rSet = preparedStatement.executeQuery();

            if (rSet.next()) {
                db_type = rSet.getInt("DB_TYPE");
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        System.out.println("@@@@@@@@@@@@@@@@ New DB Connection @@@@@@ Clientname ::::" + clientName + ":::backupname:::" + backupName + ":::Dbtype :::" + db_type);
        log4j.info("@@@@@@@@@@@@@@@@ New DB Connection @@@@@@ Clientname ::::" + clientName + ":::backupname:::" + backupName + ":::Dbtype :::" + db_type);
        return db_type;

    }

    /**
     * Returns the number of rows deleted. When the delete throws and CheckAndUpdateConnection
     * reports it replaced a closed connection, the method calls itself once more with the same
     * name; an error on an open connection returns 0 without a retry.
     */
    public int DeleteFromCloudFileMaster(String localFileName) {
        int retVal = 0;
        String query = "DELETE FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME=?";
        try {
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setString(1, localFileName);
            stmt = preparedStatement;
            retVal = preparedStatement.executeUpdate();

            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            System.out.println("Error while executing delete query of Cloud upload file master");
            e.printStackTrace();
            log4j.error("Error while executing delete query of Cloud upload file master::" + e.getErrorCode() + "::" + e.getMessage());
            log4j.error(e.getStackTrace());
            boolean isConnReEstablished = CheckAndUpdateConnection();
            if (isConnReEstablished) {
                retVal = DeleteFromCloudFileMaster(localFileName);
            }
        }
        return retVal;
    }

    /**
     * Reads up to 1000 pending upload rows of a global repository into a deque. Errors are logged
     * and an empty or partly filled deque is returned instead of being thrown.
     */
    public ArrayDeque<UploadDetails> GetDetailsFromCloudFileMaster(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int id) {
        ArrayDeque<UploadDetails> uploadDetailsArray = new ArrayDeque<UploadDetails>();
        String query = "SELECT * FROM CLOUD_UPLOAD_FILE_MASTER WHERE GLOBAL_REPO_ID=" + globalRepoID;
        // The cluster filter applies only when clustering is on and both IDs are set. A -1 in
        // either ID lists rows of every cluster.
        if (isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1) {
            query = query + " AND CLUSTER_ID=" + clusterID + " AND SUB_DOMAIN_ID=" + subDomainID;
        }
        // id acts as a cursor: 0 or less reads from the start, and a positive id such as 500
        // returns only rows with ID above 500.
        if (id > 0) {
            query = query + " AND ID>" + id;
        }
        // LIMIT is accepted by both MySQL and PostgreSQL, so the same text serves both dbType
        // values.
        query = query + " LIMIT 1000";
        try {
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(query);
        } catch (SQLException e) {
            System.out.println("Error while executing get query of Cloud upload file master::" + e.getMessage());
            e.printStackTrace();
            log4j.error("Error while executing get query of Cloud upload file master::" + e.getMessage());
            log4j.error(e.getStackTrace());
        }
        try {
            if (rSet != null) {
                while (rSet.next()) {
                    UploadDetails uploadDetails = new UploadDetails();
                    uploadDetails.localFileName = rSet.getString("LOCAL_FILE_NAME");
                    uploadDetails.s3FileKey = rSet.getString("CLOUD_FILE_KEY");
                    uploadDetails.keepLocal = rSet.getInt("KEEP_LOCAL");
                    uploadDetails.uploadType = rSet.getInt("UPLOAD_TYPE");
                    uploadDetails.clusterID = rSet.getInt("CLUSTER_ID");
                    uploadDetails.subDomainID = rSet.getInt("SUB_DOMAIN_ID");
                    uploadDetails.sgGroupID = rSet.getInt("SG_GROUP_ID");
                    uploadDetails.ID = rSet.getInt("ID");
                    uploadDetailsArray.add(uploadDetails);
                }
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + t.getMessage());
        }
        return uploadDetailsArray;
    }

    /**
     * Lists the parent directories of object repositories (types 11 and 12) whose GLOBAL_REPO_ID
     * is below 1. The public schema qualifier ties this query to the PostgreSQL layout.
     */
    public ArrayList<String> GetConfiguredStorageRepoPaths() {
        ArrayList<String> repoPathsList = new ArrayList<String>();
        String query = "select a.REPOSITORY_BACKUP_PATH from public.SG_REPOSITORY_PATH_DETAILS as a, public.SG_CHUNK_REPOSITORY_DETAILS as b where a.REPOSITORY_ID = b.REPOSITORY_ID and b.GLOBAL_REPO_ID < 1 and (b.REPOSITORY_TYPE=11 or b.REPOSITORY_TYPE=12)";
        try {
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(query);
        } catch (SQLException e) {
            System.out.println("Error while executing select query of SG_REPOSITORY_PATH_DETAILS");
            log4j.info("Error while executing select query of SG_REPOSITORY_PATH_DETAILS::" + query + "::ErrorMessage:" + e.getMessage());
            e.printStackTrace();
            return repoPathsList;
        }

        try {
            while (rSet.next()) {
                String repoPath = rSet.getString("REPOSITORY_BACKUP_PATH");
                log4j.info("The paths available in repo Path::" + repoPath);
                // Drops the last path segment. For example, /data/repos/r1 becomes /data/repos. A
                // stored path without any slash makes lastIndexOf return -1, and substring then
                // throws an unchecked exception that the SQLException handler does not catch.
                int pos = repoPath.lastIndexOf("/");
                repoPath = repoPath.substring(0, pos);
                repoPathsList.add(repoPath);
                log4j.info("repo Path inside List::" + repoPath);
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            return repoPathsList;
        } catch (SQLException e) {
            log4j.error("Error while fetching details from resultSet in GetConfiguredStorageRepoPaths::" + e.getMessage());
            e.printStackTrace();
        }
        return repoPathsList;
    }

    /**
     * Only clusters with CLUSTER_NATURE 1 are matched; -1 means none was found or the query
     * failed.
     */
    public int GetClusterID(String clusterName) {
        int clusterID = -1;
        String getClusterIDFromClusterNameQuery = "SELECT CLUSTER_ID FROM STOREGRID_CLUSTERS WHERE CLUSTER_NAME=? AND CLUSTER_NATURE=1";
        try {
            PreparedStatement preparedStatement = conn.prepareStatement(getClusterIDFromClusterNameQuery);
            preparedStatement.setString(1, clusterName);
            stmt = preparedStatement;
            rSet = preparedStatement.executeQuery();
            if (rSet.next()) {
                clusterID = rSet.getInt("CLUSTER_ID");
                log4j.info("Cluster id received::" + clusterID + ": for clusterName::" + clusterName);
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            System.out.println("Error while executing getClusterIDFromClusterNameQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getClusterIDFromClusterNameQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
        }
        return clusterID;
    }

    /**
     * Joins cluster systems to sub-domains on both cluster and sub-domain IDs. Returns the first
     * SUB_DOMAIN_ID, or -1 when none matches or the query fails.
     */
    public int GetSubDomainID(int clusterID, String storeGridID) {
        int subDomainID = -1;
        String getSubDomainIDQuery = "select * from STOREGRID_CLUSTER_SYSTEMS as a, CLUSTER_SUB_DOMAINS as b where ";
        getSubDomainIDQuery += "a.CLUSTER_ID=b.CLUSTER_ID and a.SUB_DOMAIN_ID=b.SUB_DOMAIN_ID";
        getSubDomainIDQuery += " and a.CLUSTER_ID=" + clusterID + " and a.STOREGRID_ID=?";
        try {
            PreparedStatement preparedStatement = conn.prepareStatement(getSubDomainIDQuery);
            preparedStatement.setString(1, storeGridID);
            stmt = preparedStatement;
            rSet = preparedStatement.executeQuery();
            if (rSet.next()) {
                subDomainID = rSet.getInt("SUB_DOMAIN_ID");
                log4j.info("SubDomain id received::" + subDomainID + ": for clusterID::" + clusterID);
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            System.out.println("Error while executing getSubDomainIDQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getSubDomainIDQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
        }
        return subDomainID;
    }

    /**
     * Builds the object storage settings for a global repository from OBJECT_STORAGE_REPO_CONFIG,
     * then fills the two keys through GetCredentialDetails using the row's UNIQUE_CRED_ID. Without
     * a row, the defaults are returned.
     */
    public CloudCredentials GetCloudCredentials(int globalRepoID) {
        CloudCredentials cloudCred = new CloudCredentials();
        String getCloudCredentialsQuery = "select * from OBJECT_STORAGE_REPO_CONFIG where global_repo_id=" + globalRepoID;
        try {
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(getCloudCredentialsQuery);
            if (rSet.next()) {
                int credID = rSet.getInt("UNIQUE_CRED_ID");
                Credentials cred = new Credentials();
                cred.credUniqID = credID;
                cloudCred.bucketName = rSet.getString("BUCKET_NAME");
                cloudCred.endPoint = rSet.getString("END_POINT");
                cloudCred.region = rSet.getString("REGION");
                int useSSLVal = rSet.getInt("USE_SSL");
                // Only an explicit 0 turns SSL off; any other value keeps the default true.
                if (useSSLVal == 0) {
                    cloudCred.useSSL = false;
                }

                // The scheme prefix is removed so only host and port remain. An end point starting
                // with the https scheme keeps everything after its eight characters, the http one
                // after its seven, and any other value stays unchanged.
                if (cloudCred.endPoint.startsWith("https://")) {
                    String https = "https://";
                    int lenOfHttps = https.length();
                    int pos = cloudCred.endPoint.indexOf(https);
                    log4j.info("Pos of https://:" + pos);
                    cloudCred.endPoint = cloudCred.endPoint.substring(pos + lenOfHttps, cloudCred.endPoint.length());
                } else if (cloudCred.endPoint.startsWith("http://")) {
                    String http = "http://";
                    int lenOfHttp = http.length();
                    int pos = cloudCred.endPoint.indexOf(http);
                    log4j.info("Pos of https://:" + pos);
                    cloudCred.endPoint = cloudCred.endPoint.substring(pos + lenOfHttp, cloudCred.endPoint.length());
                }

                // Runs while this method's rSet is open, and GetCredentialDetails reassigns and
                // closes the shared stmt and rSet fields, so nothing from the outer row may be
                // read after this call.
                GetCredentialDetails(cred);
                cloudCred.accessKey = cred.accessKey;
                cloudCred.secretKey = cred.secretKey;
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            System.out.println("Error while executing getCloudCredentialsQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getCloudCredentialsQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
        }
        return cloudCred;
    }

    /**
     * Returns every GLOBAL_REPO_ID in OBJECT_STORAGE_REPO_CONFIG, in result order.
     */
    public Queue<Integer> GetGlobalRepoIDAssociatedWithS3Accounts() {
        Queue<Integer> globalRepoIDList = new LinkedList<Integer>();
        String getGlobalRepoIDQuery = "select GLOBAL_REPO_ID from OBJECT_STORAGE_REPO_CONFIG";
        try {
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(getGlobalRepoIDQuery);
            while (rSet.next()) {
                int globalRepoID = rSet.getInt("GLOBAL_REPO_ID");
                globalRepoIDList.add(globalRepoID);
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            System.out.println("Error while executing getGlobalRepoIDQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getGlobalRepoIDQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
            // After a replaced closed connection the whole query is retried by recursion;
            // otherwise the empty or partial queue is returned.
            boolean isConnReEstablished = CheckAndUpdateConnection();
            if (isConnReEstablished) {
                globalRepoIDList = GetGlobalRepoIDAssociatedWithS3Accounts();
            }
        }
        return globalRepoIDList;
    }

    /**
     * Same query as GetGlobalRepoID, with errors also written to standard output and log4j; -1
     * means not found.
     */
    public int GetGlobalRepoIDFromRepoID(int repoID) {
        int globalRepoID = -1;
        String getGlobalRepoIDFromRepoIDQuery = "SELECT GLOBAL_REPO_ID FROM SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID=" + repoID;
        try {
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(getGlobalRepoIDFromRepoIDQuery);
            if (rSet.next()) {
                globalRepoID = rSet.getInt("GLOBAL_REPO_ID");
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            System.out.println("Error while executing getGlobalRepoIDQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getGlobalRepoIDQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
        }
        return globalRepoID;
    }

    /**
     * Fills cred.accessKey and cred.secretKey from the CREDENTIAL_MANAGER row with
     * cred.credUniqID. The EncryptionAPI instance is initialized before the query so decrypt can
     * run on the stored bytes. Without a row, the keys stay null.
     */
    public void GetCredentialDetails(Credentials cred) {
        EncryptionAPI encryptAPI = new EncryptionAPI();
        encryptAPI.Initialize("ENCRYPTION_KEY_PLACEHOLDER");
        String getCredentialQuery = "SELECT * FROM CREDENTIAL_MANAGER WHERE CRED_UNIQ_ID=" + cred.credUniqID;
        try {
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(getCredentialQuery);
            if (rSet.next()) {
                int sizeOfInt = 4;
                // The user name column holds Base64 text, decoded with the platform default
                // charset.
                cred.accessKey = new String(Base64.decode(rSet.getString("AGENT_USERNAME")));
                byte[] passWordBuffer = rSet.getBytes("AGENT_PASSWORD");

                int encryptedTextLength = 0;
                byte[] length = new byte[sizeOfInt];
                int lengthOfPassword = 0;

                // First four bytes hold the plain password length (little endian), the rest is the cipher text
                System.arraycopy(passWordBuffer, 0, length, 0, sizeOfInt);

                lengthOfPassword = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();

                encryptedTextLength = passWordBuffer.length - sizeOfInt;

                byte[] encryptedPassword = new byte[encryptedTextLength];

                System.arraycopy(passWordBuffer, sizeOfInt, encryptedPassword, 0, encryptedTextLength);

                cred.secretKey = encryptAPI.decrypt(encryptedPassword);

                // The decrypted text is cut to the stored length. For example, a length prefix of
                // 5 keeps only the first five characters. The stored value must be at least four
                // bytes long, and the decrypted text at least that many characters, or the copy or
                // the substring throws.
                cred.secretKey = cred.secretKey.substring(0, lengthOfPassword);
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            System.out.println("Error while executing getCredentialQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getCredentialQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
        }
    }

    /**
     * Returns the non-empty sub-level names configured for a backup and client. The row with an
     * empty name, which CreateShardDBConnection uses for the backup-level shard, is excluded. The
     * local rSet shadows the shared field.
     */
    public ArrayList<String> GetSubLevelNamesOfBackup(String clientName, String backupName) {
        ArrayList<String> bkpSubLevelNames = new ArrayList<String>();
        try {
            String query = "SELECT SUB_LEVEL_NAME FROM GROUP_SHARD_DATABASES WHERE CLIENT_NAME=? AND BACKUP_NAME=? AND SUB_LEVEL_NAME!=''";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setString(1, clientName);
            preparedStatement.setString(2, backupName);
            ResultSet rSet = preparedStatement.executeQuery();
            while (rSet.next()) {
                String subLevelStr = rSet.getString("SUB_LEVEL_NAME");
                bkpSubLevelNames.add(subLevelStr);
            }
            rSet.close();
            preparedStatement.close();

            return bkpSubLevelNames;
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return bkpSubLevelNames;
    }

    /**
     * Returns DISK_LEVEL_DB_STORAGE for the repository, or 0 when no row exists or the query
     * fails.
     */
    public int GetDiskLevelDBStorageStatus(int repoID) {
        int toRet = 0;
        try {
            String Query = "SELECT DISK_LEVEL_DB_STORAGE from SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID=" + repoID;
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(Query);
            if (rSet.next()) {
                toRet = rSet.getInt("DISK_LEVEL_DB_STORAGE");
            }
            rSet.close();
            stmt.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return toRet;
    }

    /**
     * Looks up REPOSITORY_NAME with globalRepoId as the REPOSITORY_ID key, returning an empty
     * string when none is found.
     */
    public String GetObjectRepositoryName(int globalRepoId) {
        String repoName = "";
        try {
            String query = "select REPOSITORY_NAME from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, globalRepoId);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                repoName = resultSet.getString("REPOSITORY_NAME");
                System.out.println("RepoId:::" + globalRepoId + ":::RepoType:::" + repoName);
            }

            resultSet.close();
            preparedStatement.close();
        } catch (SQLException e) {
            String error = "Error while fetching REPOSITORY_TYPE from repoId:" + globalRepoId + ":error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }
        return repoName;
    }

    /**
     * Inserts one notification row and returns the insert count, or 0 when the insert fails.
     */
    public int InsertIntoMenuNotifications(int sgGroupID, int errorCode, String notificationContent, int isRead, int toShow) {

        int insertStatus = 0;
        String insertQueryForMenuNotification = "insert into MENU_NOTIFICATION(SG_GROUP_ID"
                + "," + "MODULE"
                + "," + "MESSAGE"
                + "," + "CODE"
                + "," + "TIME"
                + "," + "IS_READ"
                + "," + "TO_SHOW"
                + ")"
                + " values(?,?,?,?,?,?,?)";

        try {
            PreparedStatement preparedStatement = conn.prepareStatement(insertQueryForMenuNotification);
            int index = 1;
            preparedStatement.setInt(index++, sgGroupID);
            preparedStatement.setString(index++, "Vembu_BDR_Backup_Server_Virtual_Physical_Workloads");

            // The message is bound as a PGobject of type json, so on PostgreSQL
            // notificationContent must be valid JSON for the insert to succeed.
            PGobject jsonObject = new PGobject();
            jsonObject.setType("json");
            jsonObject.setValue(notificationContent);
            preparedStatement.setObject(index++, jsonObject);

            preparedStatement.setInt(index++, errorCode);
            // Time is stored in whole seconds. For example, 12,345 ms becomes 12, because integer
            // division drops the remainder.
            long timeInSeconds = System.currentTimeMillis() / 1000L;
            preparedStatement.setLong(index++, timeInSeconds);
            preparedStatement.setInt(index++, isRead);
            preparedStatement.setInt(index++, toShow);
            insertStatus = preparedStatement.executeUpdate();
            if (preparedStatement != null) {
                preparedStatement.close();
                preparedStatement = null;
            }
        } catch (SQLException e) {
            log4j.error("Error while exeuting InsertIntoMenuNotifications query:" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return insertStatus;
    }

    /**
     * Deletes the notifications of a group that have this code and read flag, and returns the
     * number of rows removed. notificationContent takes no part in the match.
     */
    public int DeleteFromMenuNotifications(int sgGroupID, int errorCode, String notificationContent, int isRead) {

        String errorCodeString = String.valueOf(errorCode);
        int updateStatus = 0;
        String insertQueryForMenuNotification = "delete from MENU_NOTIFICATION where SG_GROUP_ID =? and CODE=? and IS_READ=?";
        try {
            PreparedStatement preparedStatement = conn.prepareStatement(insertQueryForMenuNotification);
            int index = 1;
            preparedStatement.setInt(index++, sgGroupID);
            // CODE is bound as the decimal text of errorCode. For example, 42 is matched as "42".
            preparedStatement.setString(index++, errorCodeString);
            preparedStatement.setInt(index++, isRead);
            updateStatus = preparedStatement.executeUpdate();
            if (preparedStatement != null) {
                preparedStatement.close();
                preparedStatement = null;
            }
        } catch (SQLException e) {
            log4j.error("Error while exeuting DeleteFromMenuNotifications query:" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return updateStatus;
    }

    /**
     * Matches on group and code regardless of IS_READ. When a row exists, its IS_READ value is
     * written to isRead[0], so the caller must pass an array of at least one element and read it
     * only when true is returned.
     */
    public boolean IsEntryExistsinMenuNotifications(int sgGroupID, int errorCode, String notificationContent, int[] isRead) {

        String errorCodeString = String.valueOf(errorCode);
        boolean isEntryExists = false;
        try {
            String existsCheckQuery = "select IS_READ from MENU_NOTIFICATION where SG_GROUP_ID =? and CODE=?";

            PreparedStatement preparedStatement = conn.prepareStatement(existsCheckQuery);
            int index = 1;
            preparedStatement.setInt(index++, sgGroupID);
            preparedStatement.setString(index++, errorCodeString);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                isRead[0] = resultSet.getInt("IS_READ");
                isEntryExists = true;
                log4j.info("Entry already exists for the sg_group_id:" + sgGroupID + ":errorCode:" + errorCode + ":notificationCOntent:" + notificationContent);
            }

            resultSet.close();
            preparedStatement.close();
        } catch (SQLException e) {
            log4j.error("Error while exeuting IsEntryExistsinMenuNotifications query:" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return isEntryExists;
    }

    /**
     * Re-initializes only when conn reports closed, after a one-second pause. A null conn throws
     * NullPointerException, which the Throwable handler turns into false. True means a new
     * connection was opened.
     */
    public boolean CheckAndUpdateConnection() {
        boolean isConnectionReEstablished = false;
        boolean isClosed = false;
        try {
            isClosed = conn.isClosed();
            if (isClosed) {
                Thread.sleep(1000);
                log4j.info("The connection was closed."
                        + "So, reinitializing the connection");
                // The empty name makes Initialize use the configured database. Passing -1 resets
                // VaccMinPer, so GetCFIDAndChunkNameMapToVacuum then selects every percentage.
                // Shard connections that are already open are kept, not reopened.
                Initialize("", -1);
                isConnectionReEstablished = true;
            }
        } catch (SQLException sqlEx) {
            log4j.error("Error while reinitializing DB connection::"
                    + sqlEx.getErrorCode() + "::" + sqlEx.getMessage());
            sqlEx.printStackTrace();
        } catch (Throwable t) {
            log4j.error("Error while reinitializing DB connection::"
                    + t.getMessage());
            t.printStackTrace();
        }
        return isConnectionReEstablished;
    }

    /**
     * Returns PARTNER_ID of the first PARTNER_INFO row, or an empty string when there is none.
     */
    public String GetPartnerID() {
        String partnerID = "";

        try {
            String query = "select PARTNER_ID, PARTNER_PARENT_ID from PARTNER_INFO";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                partnerID = resultSet.getString("PARTNER_ID");
            }

            resultSet.close();
            preparedStatement.close();
        } catch (SQLException e) {
            String error = "Error while fetching PARTNER_ID:error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }
        return partnerID;
    }

    /**
     * Returns PARTNER_CONFIG_ID for the partner, or 0 when none is found.
     */
    public int GetPartnerConfigID(String partnerID) {
        int partnerConfigID = 0;

        try {
            String query = "select PARTNER_CONFIG_ID from PARTNER_SCHEDULE_INFO where PARTNER_ID=?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setString(1, partnerID);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                partnerConfigID = resultSet.getInt("PARTNER_CONFIG_ID");
            }

            resultSet.close();
            preparedStatement.close();
        } catch (SQLException e) {
            String error = "Error while fetching PARTNER_CONFIG_ID:error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }
        return partnerConfigID;
    }

    public PartnerProxyDetails GetPartnerProxyDetails(int partnerConfigID) {
        //If partnerConfigID is invalid then assigning it to default one.
        if (partnerConfigID <= 0) {
            // For example, 0 from a failed GetPartnerConfigID becomes 1, so the lookup below still
            // runs.
            partnerConfigID = 1;
        }
        PartnerProxyDetails proxyDetails = new PartnerProxyDetails();
        // Set before the query, so the returned object carries the config ID actually used even
        // when no proxy row exists.
        proxyDetails.m_proxyConfigID = partnerConfigID;
        try {
            String query = "select * from PARTNER_PROXY_INFO where PARTNER_CONFIG_ID=?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, partnerConfigID);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                proxyDetails.m_isProxyAvailable = true;
                proxyDetails.m_proxyName = resultSet.getString("PROXY_NAME");
                proxyDetails.m_proxyPort = resultSet.getInt("PROXY_PORT");
                proxyDetails.m_proxyType = resultSet.getInt("PROXY_TYPE");
                proxyDetails.m_proxyUserName = resultSet.getString("PROXY_USER_NAME");
                proxyDetails.m_proxyPassword = resultSet.getString("PROXY_PASSWORD");
            }
            resultSet.close();
            preparedStatement.close();
        } catch (SQLException e) {
            String error = "Error while fetching PROXY_DETAILS from PARTNER_CONFIG_ID:"
                    + partnerConfigID + ":error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }
        return proxyDetails;
    }

    /**
     * Chains the three lookups. With no partner row, the empty ID finds no config and the 0
     * becomes 1 in the overload above.
     */
    public PartnerProxyDetails GetPartnerProxyDetails() {
        String partnerID = GetPartnerID();
        int partnerConfigID = GetPartnerConfigID(partnerID);
        return GetPartnerProxyDetails(partnerConfigID);
    }
}
