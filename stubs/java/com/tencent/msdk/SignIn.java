package com.tencent.msdk;

/**
 * Stand-in for MSDK's sign-in: the signed-in platform (1 QQ, 2 WeChat) and its local values
 * (0 openId, 2 QQ pay token, 3 WeChat access token, 5 pf, 6 pfKey). Nobody is signed in
 * (platform 0, empty values) until a test's own call to signIn.
 */
public class SignIn {
	private static int platform = 0;
	private static String[] values = new String[0];

	public static void signIn(int signedInPlatform, String... localValues) {
		platform = signedInPlatform;
		values = localValues;
	}

	public static int getPlatform() {
		return platform;
	}

	public static String getLocalValue(int index) {
		return index < values.length && values[index] != null ? values[index] : "";
	}
}
