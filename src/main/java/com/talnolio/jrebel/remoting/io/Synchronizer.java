package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Parse server-side list to determine which files should be uploaded, updated or deleted for successful synchronization.
 * 
 */
public class Synchronizer {

  private static final Logger log = Logger.getInstance();

  private static final Log localLog = JRebelClientAdapter.getInstance().getLogger(Synchronizer.class);

  private Synchronizer() {

  }

  /**
   * Get list of added, updated or deleted files
   * 
   * @param is stream with remote hashes in 'hashString path' format
   */
  public static Map<String, RebelAction> synchronize(Transaction trans, InputStream is) {
    Map<String, String> serverCpFileHashes = new HashMap<String, String>();
    Map<String, String> serverWebFileHashes = new HashMap<String, String>();
    // Read in remote files
    readHashes(serverCpFileHashes, serverWebFileHashes, is);
    log.debug("CP: " + serverCpFileHashes.toString());
    log.debug("WEB: " + serverWebFileHashes.toString());
    return buildSyncList(serverCpFileHashes, serverWebFileHashes, trans);
  }

  private static void readHashes(Map<String, String> serverCpFileHashes, Map<String, String> serverWebFileHashes,
                                 InputStream is) {
    BufferedReader reader = null;
    boolean cp = true;
    try {
      reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {

        if (line.trim().isEmpty()) {
          // empty line means that classpath files have already been written and now comes web part
          cp = false;
          continue;
        }
        String hash = line.substring(0, 32);
        String filePath = line.substring(33);
        if (cp) {
          serverCpFileHashes.put(filePath, hash);
        }
        else {
          serverWebFileHashes.put(filePath, hash);
        }
      }
    }
    catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_IO_EXCEPTION, e);
    }
    finally {
      // Always close the reader
      IoUtil.closeStream(reader);
    }
  }

  static Map<String, RebelAction> buildSyncList(Map<String, String> remoteCpFileHashes,
                                                Map<String, String> remoteWebFileHashes, Transaction trans) {
    // list of local files to sync (project source managed files)
    Map<String, RebelFile> localFiles = trans.getProject().getManagedFiles();
    log.debug("Local files. count: " + localFiles.size() + " list: " + localFiles.keySet());
    Map<String, RebelAction> actions = new HashMap<String, RebelAction>();

    // Get/clear local cache of hashes for files
    Map<String, String> hashesCache = trans.getProject().getHashCache(trans.getUrl());
    hashesCache.clear(); // Old local cache (if any) is dropped, as we are syncing with the server

    // go thru local files, compare with remote and queue for upload/update
    for (Map.Entry<String, RebelFile> entry : localFiles.entrySet()) {
      RebelFile localFile = entry.getValue();
      String localHash;
      try {
        localHash = localFile.getSource().getHash();
      }
      catch (final RemotingException e) {
        if (RemotingException.ErrorCode.IO_EXCEPTION.equals(e.getErrorCode())) {
          localLog.warn("Error while reading " + localFile.getSource() + ", skipping file", e);
          continue;
        }
        throw e;
      }
      hashesCache.put(localFile.getSource().getPath(), localHash);

      String remoteHash = (localFile.resType == ResType.classpath ? remoteCpFileHashes : remoteWebFileHashes)
          .remove(localFile.remotePath);

      if (remoteHash != null) {
        // exists
        if (!localHash.equals(remoteHash)) {
          // was changed
          log.debug("Changed file: '" + localFile.remotePath + "'; local: " + localHash + " remote: " + remoteHash);
          actions.put(entry.getKey(), new RebelAction(localFile, OpType.fileModified));
        }
      }
      else {
        // No such file in remote, needs to be uploaded
        log.debug("new file: '" + localFile.remotePath + "'");
        actions.put(entry.getKey(), new RebelAction(localFile, OpType.fileAdded));
      }
    }
    Configuration conf = trans.getProject().getConf();
    if (trans.getProject().getDeleteFilesOnSync(trans.getRemoteServer())) {
      // Locate whats left remote files not just uploaded/updated => nonexisting files
      int i = addRemovedFiles(actions, remoteCpFileHashes, ResType.classpath, conf, 0);
      addRemovedFiles(actions, remoteWebFileHashes, ResType.web, conf, i);
    }
    return actions;
  }

  private static int addRemovedFiles(Map<String, RebelAction> actions, Map<String, String> remoteFileHashes,
                                     ResType resType, Configuration conf, int i) {
    log.debug("Add removable files(" + resType + ")");
    for (String relPath : remoteFileHashes.keySet()) {
      // don't try to delete files that weren't added by filesets
      if (conf.isManagedResource(relPath, resType)) {
        log.debug("Mark for deletion: '" + relPath + "'");
        RebelFile rf = new RebelFile(null, relPath, resType);
        actions.put("#del" + i++, new RebelAction(rf, OpType.fileDeleted));
      }
    }
    return i;
  }

}
