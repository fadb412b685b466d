/*
 * Runs av and aw over one event list and checks, through au's sent list, that each run hands over
 * the whole list and that only a true last flag empties it.
 */
package com.tencent.wxop.stat;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatRunnableTest {

	@Test
	public void eventsAreSentAndClearedOnlyWhenAsked() {
		au owner = new au();
		List<Object> events = new ArrayList<Object>(asList("e1", "e2"));
		new av(owner, events, 10, true, false).run();
		new aw(owner, events, true, false).run();
		assertEquals(asList("e1", "e2", "e1", "e2"), owner.sent);
		assertEquals(2, events.size());

		new av(owner, events, 10, true, true).run();
		assertEquals(0, events.size());
		// The list was emptied above, so only e3 is left for aw to send.
		events.add("e3");
		new aw(owner, events, false, true).run();
		assertEquals(asList("e1", "e2", "e1", "e2", "e1", "e2", "e3"), owner.sent);
		assertEquals(0, events.size());
	}
}
