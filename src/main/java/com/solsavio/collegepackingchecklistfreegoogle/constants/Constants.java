package com.solsavio.collegepackingchecklistfreegoogle.constants;

public class Constants {

	public static String DOODLY_APP;

	/**
	 * 1 bought, 2 purchase available, 3 purchase unavailable, 4 unreadable.
	 */
	public static int GOOGLE_IAP_STATUS;
}
