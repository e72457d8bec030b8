/*
 * Robolectric tests of BaseDiscCache, each using an anonymous subclass over a temporary folder.
 * Saved streams must be found again by key with their exact bytes and no temporary files left
 * behind. A copy stopped by its listener must leave nothing, and a reserve directory must be used
 * when the main one cannot be created.
 */
package com.rentanix.adlib.auil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import com.rentanix.adlib.auil.cache.disc.DiscCache;
import com.rentanix.adlib.auil.cache.disc.impl.BaseDiscCache;
import com.rentanix.adlib.auil.utils.IoUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiscCacheTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fills a repeatable pattern in which byte i holds the low eight bits of i * 31, so two arrays
	 * of the same size are equal. For example, byte 9 is 279, which wraps to 23.
	 */
	private static byte[] data(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) b[i] = (byte) (i * 31);
		return b;
	}

	@Test public void savedStreamIsFoundAgainByItsKey() throws Exception {
		File dir = new File(tmp.getRoot(), "cache");
		// The empty braces make an anonymous subclass, which lets the test build the cache
		// directly.
		DiscCache cache = new BaseDiscCache(dir) {};
		byte[] a = data(100000), b = data(10);
		assertTrue(cache.saveStream("http://127.0.0.1/a.png", new ByteArrayInputStream(a), null));
		assertTrue(cache.saveStream("http://127.0.0.1/b.png", new ByteArrayInputStream(b), null));

		File fa = cache.getFile("http://127.0.0.1/a.png");
		assertEquals(dir, fa.getParentFile());
		assertArrayEquals(a, Files.readAllBytes(fa.toPath()));
		assertArrayEquals(b, Files.readAllBytes(cache.getFile("http://127.0.0.1/b.png").toPath()));
		// Two different keys must map to two different files in the same directory.
		assertNotEquals(fa, cache.getFile("http://127.0.0.1/b.png"));
		assertEquals(2, dir.list().length); // no .tmp left behind
	}

	@Test public void stoppedCopyLeavesNoFile() throws Exception {
		File dir = new File(tmp.getRoot(), "cache");
		DiscCache cache = new BaseDiscCache(dir) {};
		IoUtils.CopyListener stop = new IoUtils.CopyListener() {
			@Override public boolean onBytesCopied(int current, int total) {
				// Returning true lets the copy go on; once 40000 of the 100000 bytes have been
				// copied it returns false, and saveStream must then report false.
				return current < 40000;
			}
		};
		assertFalse(cache.saveStream("k", new ByteArrayInputStream(data(100000)), stop));
		assertFalse(cache.getFile("k").exists());
		assertEquals(0, dir.list().length);
	}

	@Test public void reserveDirServesWhenCacheDirCannotBeMade() throws Exception {
		// A plain file stands where a directory is needed, so blocker/cache cannot be created and
		// the cache has to fall back to the reserve directory.
		File blocker = tmp.newFile("blocker");
		File reserve = new File(tmp.getRoot(), "reserve");
		DiscCache cache = new BaseDiscCache(new File(blocker, "cache"), reserve,
				new com.rentanix.adlib.auil.cache.disc.naming.DefaultFileNameGenerator()) {};
		assertTrue(cache.saveStream("k", new ByteArrayInputStream(data(5)), null));
		assertEquals(reserve, cache.getFile("k").getParentFile());
		assertArrayEquals(data(5), Files.readAllBytes(cache.getFile("k").toPath()));
	}
}
