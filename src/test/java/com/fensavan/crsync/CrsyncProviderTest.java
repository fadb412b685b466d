/*
 * Works the provider only through the CrsyncInfo helpers on the Robolectric resolver. It covers
 * state and config rows, the current and new file lists, the totals taken from the new list, what
 * persists across a provider restart, URI checks and the patching notification. The tests rely on
 * values the provider starts with, such as currentVersion 1.0.1 and allowUpdate ALLOW_ASK.
 */
package com.fensavan.crsync;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.fensavan.crsync.CrsyncInfo.ConfigInfo;
import com.fensavan.crsync.CrsyncInfo.FileInfo;
import com.fensavan.crsync.CrsyncInfo.StateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CrsyncProvider through CrsyncInfo, as CrsyncService and the game use it. */
@RunWith(RobolectricTestRunner.class)
public class CrsyncProviderTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	private static FileInfo file(String name, long totalSize, long cacheSize) {
		FileInfo fi = new FileInfo();
		fi.name = name;
		fi.hash = "h-" + name;
		fi.totalSize = totalSize;
		fi.cacheSize = cacheSize;
		return fi;
	}

	/**
	 * Returns the config as read back, so callers see what the provider kept rather than what they
	 * sent.
	 */
	private ConfigInfo setNewVersion(String newVersion, int allowUpdate) {
		ConfigInfo config = CrsyncInfo.queryContent(cr);
		config.newVersion = newVersion;
		config.allowUpdate = allowUpdate;
		CrsyncInfo.updateContent(cr, config);
		return CrsyncInfo.queryContent(cr);
	}

	/**
	 * A fresh provider instance on the same authority, so only what it persisted comes back.
	 */
	private static void restartProvider() {
		Robolectric.setupContentProvider(CrsyncProvider.class, Constants.URIAUTHORITY);
	}

	@Test
	public void stateAndConfigAreWrittenAndReadBack() {
		StateInfo state = new StateInfo();
		state.state = Crsync.State_Diff;
		state.code = Crsync.Code_File_Error;
		CrsyncInfo.updateState(cr, state);
		state = CrsyncInfo.queryState(cr);
		// Both state and code are stored as given, even a failure code outside State_Patch.
		assertEquals(asList(Crsync.State_Diff, Crsync.Code_File_Error), asList(state.state, state.code));

		ConfigInfo config = CrsyncInfo.queryContent(cr);
		String fileDir = config.fileDir;
		assertEquals("1.0.1", config.currentVersion);
		assertTrue(fileDir.endsWith("/UnrealEngine3/SwordGame/"));
		config.currentVersion = "9.9.9";
		config.fileDir = "/elsewhere";
		config.newVersion = "1.1.2";
		config.forceUpdate = 0;
		config.allowGPRS = Constants.ALLOW_NO;
		config.tversionDesp = "new maps";
		CrsyncInfo.updateContent(cr, config);
		config = CrsyncInfo.queryContent(cr);
		// currentVersion and fileDir come back unchanged whatever is written, while the other
		// fields are stored.
		assertEquals(asList("1.0.1", fileDir, "1.1.2", 0, Constants.ALLOW_ASK, Constants.ALLOW_NO, "new maps"), asList(config.currentVersion,
				config.fileDir, config.newVersion, config.forceUpdate, config.allowUpdate, config.allowGPRS, config.tversionDesp));
	}

	@Test
	public void fileListsTotalsAndCacheSum() {
		setNewVersion("1.1.2", Constants.ALLOW_ASK);
		CrsyncInfo.updateFile(cr, file("a.bin", 10, 1), true);
		// updateFile on an empty new list creates no row, and an empty list reads back as null.
		assertNull(CrsyncInfo.queryFile(cr, true));
		CrsyncInfo.bulkInsertFile(cr, new FileInfo[] {file("a.bin", 10, 0), file("b.bin", 20, 0), file("data.obb", 30, 0)}, true);
		assertEquals(3, CrsyncInfo.queryFile(cr, true).length);
		// Only the new list was filled, so the current list is still empty.
		assertNull(CrsyncInfo.queryFile(cr, false));
		// totalSize is the sum of the new list's totals: 10 + 20 + 30 = 60.
		assertEquals(60, CrsyncInfo.queryContent(cr).totalSize);

		FileInfo b = file("B.BIN", 21, 5);
		b.hash = "other";
		b.complete = 1;
		// Matching ignores case, and the stored name and hash are kept while total, cache and
		// complete are replaced, giving b.bin#h-b.bin#21#5#1.
		CrsyncInfo.updateFile(cr, b, true);
		// A name with no row adds nothing, so the list still has three entries.
		CrsyncInfo.updateFile(cr, file("missing.bin", 1, 1), true);
		FileInfo[] files = CrsyncInfo.queryFile(cr, true);
		assertEquals(asList("a.bin#h-a.bin#10#0#0", "b.bin#h-b.bin#21#5#1", "data.obb#h-data.obb#30#0#0"),
				asList(files[0].toString(), files[1].toString(), files[2].toString()));
		assertEquals(0, CrsyncInfo.queryContent(cr).cacheSize);

		CrsyncInfo.updateFile(cr, file("Data.obb", 30, 7), true);
		// 12 is b.bin's 5 plus data.obb's 7; after data.obb moves to 9 the sum still reads 12.
		assertEquals(12, CrsyncInfo.queryContent(cr).cacheSize);
		CrsyncInfo.updateFile(cr, file("data.obb", 30, 9), true);
		assertEquals(12, CrsyncInfo.queryContent(cr).cacheSize);

		// Writing the same version keeps the new list, and a different version drops it.
		setNewVersion("1.1.2".toUpperCase(), Constants.ALLOW_ASK);
		assertEquals(3, CrsyncInfo.queryFile(cr, true).length);
		setNewVersion("1.1.3", Constants.ALLOW_ASK);
		assertNull(CrsyncInfo.queryFile(cr, true));
	}

	@Test
	public void whatSurvivesARestartAndANewInstall() {
		// false fills the current list, here before any new version is set.
		CrsyncInfo.bulkInsertFile(cr, new FileInfo[] {file("old.bin", 1, 1)}, false);
		setNewVersion("1.1.2", Constants.ALLOW_YES);
		CrsyncInfo.bulkInsertFile(cr, new FileInfo[] {file("a.bin", 10, 0), file("data.obb", 30, 0)}, true);
		CrsyncInfo.updateFile(cr, file("data.obb", 30, 4), true);

		restartProvider();
		ConfigInfo config = CrsyncInfo.queryContent(cr);
		// newVersion and allowUpdate survive the restart, and allowGPRS reads ALLOW_ASK.
		assertEquals(asList("1.1.2", Constants.ALLOW_YES, Constants.ALLOW_ASK), asList(config.newVersion, config.allowUpdate, config.allowGPRS));
		// Index 1 is data.obb, so rows come back in insertion order.
		assertEquals("data.obb#h-data.obb#30#4#0", CrsyncInfo.queryFile(cr, true)[1].toString());
		assertEquals("old.bin#h-old.bin#1#1#0", CrsyncInfo.queryFile(cr, false)[0].toString());

		// the new version, once installed, is the current one and its list the current list
		setNewVersion("1.0.1", Constants.ALLOW_YES);
		CrsyncInfo.bulkInsertFile(cr, new FileInfo[] {file("a.bin", 10, 10), file("data.obb", 30, 30)}, true);
		// The sp_crsync preference currentversion is set to 0.9.1 before the restart. After the
		// restart newVersion is empty, allowUpdate is back to ALLOW_ASK and the new list is read
		// as the current one.
		RuntimeEnvironment.getApplication().getSharedPreferences("sp_crsync", Context.MODE_PRIVATE)
				.edit().putString("currentversion", "0.9.1").commit();
		restartProvider();
		config = CrsyncInfo.queryContent(cr);
		assertEquals(asList("", Constants.ALLOW_ASK), asList(config.newVersion, config.allowUpdate));
		assertNull(CrsyncInfo.queryFile(cr, true));
		assertEquals("data.obb#h-data.obb#30#30#0", CrsyncInfo.queryFile(cr, false)[1].toString());
	}

	@Test
	public void unknownUrisAndRefusedCalls() {
		// Each URI takes only some operations, and the rest throw IllegalArgumentException; the
		// base URI takes none.
		assertThrows(IllegalArgumentException.class, () -> cr.query(Constants.URI_BASE, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> cr.insert(Constants.URI_STATE, new ContentValues()));
		assertThrows(IllegalArgumentException.class, () -> cr.delete(Constants.URI_STATE, null, null));
		assertThrows(IllegalArgumentException.class, () -> cr.bulkInsert(Constants.URI_CONFIG, new ContentValues[0]));
		assertThrows(IllegalArgumentException.class, () -> cr.update(Constants.URI_BASE, new ContentValues(), null, null));
		String item = "vnd.android.cursor.item/" + Constants.URIAUTHORITY;
		String dir = "vnd.android.cursor.dir/" + Constants.URIAUTHORITY;
		// State and config are single-row item types, and the two file lists are dir types.
		assertEquals(asList(item, item, dir, dir), asList(cr.getType(Constants.URI_STATE), cr.getType(Constants.URI_CONFIG),
				cr.getType(Constants.URI_CURRENTFILE), cr.getType(Constants.URI_NEWFILE)));
	}

	@Test
	public void ongoingNotificationOnlyWhilePatching() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		StateInfo state = new StateInfo();
		state.state = Crsync.State_Patch;
		CrsyncInfo.updateState(cr, state);
		// Entering State_Patch posts notification 0 with the ongoing flag, and State_Done removes
		// it.
		Notification n = shadowOf(nm).getNotification(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Updating game files", shadowOf(n).getContentText());
		state.state = Crsync.State_Done;
		CrsyncInfo.updateState(cr, state);
		assertEquals(0, shadowOf(nm).size());
	}
}
