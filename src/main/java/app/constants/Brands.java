/*
 * Shared string constants: one tag marker and the upper-case brand names of five handset makers,
 * each a public static final field.
 */
package app.constants;

public class Brands {
	public static final String simTag = "@sim@";

	/**
	 * 小米
	 */
	public static final String brandXiaomi = "XIAOMI";
	/**
	 * 华为
	 */
	public static final String brandHuawei = "HUAWEI";
	/**
	 * 荣耀
	 */
	public static final String brandHonor = "HONOR";
	/**
	 * OPPO
	 */
	public static final String brandOppo = "OPPO";
	/**
	 * VIVO
	 */
	public static final String brandVivo = "VIVO";
}
