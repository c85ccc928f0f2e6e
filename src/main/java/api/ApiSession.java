/*
 * Holds one process-wide login user string; setLoginUser replaces it under the class lock, and a
 * null argument clears it.
 */
package api;

/**
 * The user the store page reports as logged in (MainActivity reads it from the page's login_user after a list page
 * loads), kept for the process.
 */
public class ApiSession
{
	private static String loginUser = null;

	public static synchronized void setLoginUser(String user)
	{
		loginUser = user;
	}
}
