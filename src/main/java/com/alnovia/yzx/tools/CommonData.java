/*
 * Holds maximum character lengths for user-entered text fields, grouped in the nested Length
 * class.
 */
package com.alnovia.yzx.tools;

public class CommonData {
	public static class Length{
		public static final int l_signature = 50;
		public static final int l_notice = 500;
		public static final int l_money_desc = 500;
		public static final int l_site_desc = 500;
		public static final int l_site_name = 100;
		public static final int l_self_desc = 300;
	}
}
