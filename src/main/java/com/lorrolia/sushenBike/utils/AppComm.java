/*
 * Shared request constants: the suffix appended before signing, page sizes, verification-code
 * types, and the all-records query type. Also provides a filter that removes every character
 * outside the CJK range U+4E00–U+9FA5; for example, "张三abc1" becomes "张三".
 */
package com.lorrolia.sushenBike.utils;

public class AppComm {
	// Placeholder signing key; the stand-in server reads the same value from its seed file.
	public static final String Key = "sushenBike-dev-key";
	public static final String ItemNum = "10";// 每页条数
	public static final String ItemNumMAX = "1000";
	public static final String Type0 = "0";
	public static final String Type1 = "1";// 注册验证码
	public static final String Type2 = "2";// 找回密码验证码
	public static final String queryTypeAll = "0";// 全部骑行记录

	/** 只保留汉字 */
	public static String stringFilter(String str) {
		return str.replaceAll("[^\\u4e00-\\u9fa5]", "");
	}
}
