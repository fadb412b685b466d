/*
 * Gives each test a freshly set-up UE3JavaApp, with System.out captured, sign-in and the last
 * Midas request reset, and the engine's start-up calls already drained, so a test sees only its
 * own calls.
 */
package com.tencent.tmgp.ibd;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.msdk.SignIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts UE3JavaApp, which loads the engine stand-in, and reads what the engine prints. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream engineOut = new ByteArrayOutputStream();
	protected UE3JavaApp app;

	@Before
	public void startGame() {
		// Autoflush sends each printed line to the buffer at once.
		System.setOut(new PrintStream(engineOut, true));
		SignIn.signIn(0);
		APMidasPayAPI.lastRequest = null;
		app = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
		idle();
		takeEngineCalls();
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** The calls the engine printed since the last take, shown on the real output too. */
	protected List<String> takeEngineCalls() {
		List<String> calls = new ArrayList<String>();
		for (String line : engineOut.toString().split("\n")) {
			if (line.startsWith("UnrealEngine3: ")) {
				// 15 is the length of the "UnrealEngine3: " prefix.
				calls.add(line.substring(15));
				stdout.println(line);
			}
		}
		// Cleared so that the next take returns only later output.
		engineOut.reset();
		return calls;
	}
}
