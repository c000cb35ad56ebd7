package com.rentadex.sdk.Util;

/**
 * 用户账号类，用于存储各种用户数据以及登录数据
 * 
 *
 */
public class UserAccount {
	/** 当前账号的用户名 */
	public static String currentUserName = "";
	/** 当前账号的密码 */
	public static String currentPassword = "";
	/** 短信验证码的发送时间（秒），为0表示没有重发倒计时 */
	public static int codeSentTime = 0;
	/** 支付状态 */
	public static int payState = 0;
	/** 登录凭证，为空表示未登录 */
	public static String token = "";
	/** 是否已登录 */
	public static boolean isLoggedIn = false;

	/** 服务器ID */
	public static String serverId = "";
	/** 角色ID */
	public static String roleId = "";
	/** 角色名 */
	public static String roleName = "";
	/** 角色等级 */
	public static String roleLevel = "";

	/** 记录ID */
	public int recordId = 0;
	/** 用户名 */
	public String userName = "";
	/** 密码 */
	public String password = "";
	/** 是否自动登录 */
	public boolean isLogin = false;
	/** 最后登录时间 */
	public String lastTime = "";

	/**
	 * 获取解密密码
	 * 
	 * @return 返回解密密码
	 */
	public String getPassword() {
		return Md5Util.decrypt(this.password);
	}

	/**
	 * 设置加密密码
	 * 
	 * @param newPassword
	 *            待加密的新密码
	 */
	public void setPassword(String newPassword) {
		this.password = Md5Util.encrypt(newPassword);
	}
}
