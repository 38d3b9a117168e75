/*
 * Pairs a title string with an int image resource; MARKET and SMS number the billing kinds.
 */
package ixviza.video;

public class BillingType
{
	public static final int MARKET = 0;
	public static final int SMS = 1;
	
	public String title;
	public int imgRes;
	
	public BillingType(String t, int res)
	{
		title = t;
		imgRes = res;
	}
}
