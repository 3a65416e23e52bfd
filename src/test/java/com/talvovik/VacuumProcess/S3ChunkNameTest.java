/*
 * Checks how VacuumThread maps a local cache path to an S3 key, with two cache roots in the static
 * repoPathList. The part after the matching root gets storeGridID in front, or clusterName once
 * isClusterEnabled is 1; a path under no root maps to "". Block info names swap .sgcf for
 * .blkinfo, and any other extension gives "".
 */
package com.talvovik.VacuumProcess;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** How a chunk of an object repository's local cache maps to its S3 key and block info file. */
public class S3ChunkNameTest {

	@Test
	public void ChunkPathsMapToKeysUnderTheNodeOrCluster() {
		// repoPathList is static, so it is set before the thread is made.
		VacuumThread.repoPathList = new ArrayList<>(List.of("/cache/a", "/cache/b"));
		VacuumThread thread = new VacuumThread();
		thread.storeGridID = "node1";
		thread.clusterName = "cluster1";

		assertEquals("node1/r/1.sgcf", thread.GetS3ChunkFileName("/cache/b/r/1.sgcf"));
		assertEquals("", thread.GetS3ChunkFileName("/elsewhere/r/1.sgcf"));
		thread.isClusterEnabled = 1;
		assertEquals("cluster1/r/1.sgcf", thread.GetS3ChunkFileName("/cache/a/r/1.sgcf"));
		assertEquals("cluster1/r/1.blkinfo", thread.GetBlockInfoFileNameFromChunkFileName("cluster1/r/1.sgcf"));
		assertEquals("", thread.GetBlockInfoFileNameFromChunkFileName("cluster1/r/1.fbm"));
	}
}
