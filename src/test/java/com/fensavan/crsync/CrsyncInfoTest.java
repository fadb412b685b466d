/*
 * Checks both text formats: FileInfo's name#hash#total#cache#complete records joined by @, and the
 * flat name;hash;size triples that Crsync.Sum reads.
 */
package com.fensavan.crsync;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fensavan.crsync.CrsyncInfo.FileInfo;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The string forms that CrsyncProvider stores file lists in, and the magnet list parser. */
@RunWith(RobolectricTestRunner.class)
public class CrsyncInfoTest {

	@Test
	public void fileInfoStringForms() {
		// Each file ends with @, and an empty hash, as in b##5#5#1, is kept.
		FileInfo[] files = FileInfo.arrayFromString("a.bin#abc#100#40#0@b##5#5#1@");
		assertEquals(asList("a.bin#abc#100#40#0", "b##5#5#1"), asList(files[0].toString(), files[1].toString()));
		assertEquals("a.bin#abc#100#40#0@b##5#5#1@", FileInfo.arrayToString(files));
		assertEquals(1, FileInfo.arrayFromString(FileInfo.arrayToString(new FileInfo[] {files[0]})).length);
		// An empty or null array gives null, not an empty string.
		assertNull(FileInfo.arrayToString(new FileInfo[0]));
		assertNull(FileInfo.arrayToString(null));

		// Anything other than exactly five fields gives null, while a non-numeric size throws.
		for (String reject : asList(null, "", "a.bin", "a.bin#abc#100#40", "a.bin#abc#100#40#0#x")) {
			assertNull(FileInfo.fromString(reject));
		}
		// The list must end with @ and every entry must parse.
		for (String reject : asList(null, "", "a.bin#abc#100#40#0", "@", "a.bin#abc#100#40#0@bad@")) {
			assertNull(FileInfo.arrayFromString(reject));
		}
		assertThrows(NumberFormatException.class, () -> FileInfo.fromString("a.bin#abc#big#40#0"));
	}

	@Test
	public void sumFromString() {
		// Sizes are read as long.
		Vector<Crsync.Sum> sums = Crsync.Sum.fromString("a;h1;10;b;h2;20");
		assertEquals(asList("a", "h1", 10L, "b", "h2", 20L),
				asList(sums.get(0).name, sums.get(0).hash, sums.get(0).size, sums.get(1).name, sums.get(1).hash, sums.get(1).size));
		for (String reject : asList(null, "", "a", "a;h1", "a;h1;10;b")) {
			assertNull(Crsync.Sum.fromString(reject));
		}
		assertThrows(NumberFormatException.class, () -> Crsync.Sum.fromString("a;h1;ten"));
	}
}
