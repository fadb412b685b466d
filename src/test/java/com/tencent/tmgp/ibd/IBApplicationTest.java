/*
 * Checks how server settings follow the distribution and the servercfg.properties overrides, and
 * checks the static text and file helpers.
 */
package com.tencent.tmgp.ibd;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IBApplicationTest {

	private static void serverConfig(String properties) throws Exception {
		Files.write(new File(Environment.getExternalStorageDirectory(), "servercfg.properties").toPath(), properties.getBytes());
		// Reloads the settings from the file just written.
		IBApplication.getInstance().ServerConfigInit();
	}

	private static Object[] settings() {
		return new Object[] {IBApplication.GetOverrideGameServers(), IBApplication.getTVersionServiceID(),
				IBApplication.getTVersionServiceHost(), IBApplication.getTVersionServicePort(),
				IBApplication.getUpdateBaseUrl(), IBApplication.getMIDASEnv()};
	}

	@Test
	public void serverSettingsFollowTheDistributionUnlessOverridden() throws Exception {
		assertEquals(IBApplication.KIBDistributionValue_Download, IBApplication.mDistribution);
		serverConfig("");
		// With no overrides, the download and internal builds share the test hosts and differ only
		// in service id, while release has its own hosts.
		assertArrayEquals(new Object[] {"", 132120577, "test.service.example", 10001, "http://test.update.example/ibd/", "test"}, settings());
		IBApplication.mDistribution = IBApplication.KIBDistributionValue_InternalRelease;
		assertArrayEquals(new Object[] {"", 132120579, "test.service.example", 10001, "http://test.update.example/ibd/", "test"}, settings());
		IBApplication.mDistribution = IBApplication.KIBDistributionValue_Release;
		assertArrayEquals(new Object[] {"", 132120578, "release.service.example", 20011, "http://release.update.example/ibd/", "release"}, settings());

		String overrides = "serverQQ=qq:1\nserverWC=wc:2\nserverid=7\nserverhost=localhost\nserverport=99\nupdateurl=/tmp/u";
		serverConfig(overrides);
		// In a release build the same overrides are ignored.
		assertArrayEquals(new Object[] {"", 132120578, "release.service.example", 20011, "http://release.update.example/ibd/", "release"}, settings());
		IBApplication.mDistribution = IBApplication.KIBDistributionValue_Download;
		serverConfig(overrides);
		// In the download build each override replaces its default, the server entries are joined
		// with a trailing space each, and MIDAS stays test.
		assertArrayEquals(new Object[] {"serverQQ=qq:1 serverWC=wc:2 ", 7, "localhost", 99, "/tmp/u", "test"}, settings());
		serverConfig("serverWC=wc:2");
		// Each reload drops earlier overrides, so only serverWC remains.
		assertEquals("serverWC=wc:2 ", IBApplication.GetOverrideGameServers());
	}

	@Test
	public void textHelpers() {
		// Lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", IBApplication.md5("abc"));
		// The unit goes up only while the value exceeds 1024, with truncation: 1024 stays 1024,
		// 1025 gives 1KB, 1024 × 1024 gives 1024KB, and 3 GiB + 5 gives 3GB.
		assertEquals(asList("1024", "1KB", "1024KB", "1MB", "3GB"), asList(IBApplication.getSize(1024), IBApplication.getSize(1025),
				IBApplication.getSize(1024 * 1024), IBApplication.getSize(1025 * 1024), IBApplication.getSize(3L << 30 | 5)));
		// Zero parts are dropped: 3723 s is 1h2min3s, 60 is 1min and 0 gives an empty string.
		assertEquals(asList("1h2min3s", "1min", "59s", ""), asList(IBApplication.getTime(3723), IBApplication.getTime(60),
				IBApplication.getTime(59), IBApplication.getTime(0)));
	}

	@Test
	public void fileHelpers() throws Exception {
		File root = Files.createTempDirectory("tree").toFile();
		File source = new File(root, "a/b/source.bin");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), new byte[] {1, 2, 3});
		File dest = new File(root, "dest.bin");
		Files.write(dest.toPath(), new byte[] {9, 9, 9, 9, 9});
		// The whole target is replaced, even when the new content is shorter.
		IBApplication.copyFile(source.getPath(), dest.getPath());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dest.toPath()));
		// A missing source creates no target and throws nothing.
		IBApplication.copyFile(new File(root, "none").getPath(), new File(root, "copy").getPath());
		assertFalse(new File(root, "copy").exists());

		new File(root, "a/empty").mkdirs();
		// Removes the whole tree, empty folders included.
		IBApplication.delete(root);
		assertFalse(root.exists());
	}
}
