/*
 * Plain holder for the user ID, session ID and user name that a login result carries.
 */
package com.rentadex.sdk;

public class LoginCallBackData
{
    /** 用户ID */
    public String userId;
    /** sessionId */
    public String sessionId;
    /** 用户名 */
    public String username;
}
