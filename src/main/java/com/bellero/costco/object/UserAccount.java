package com.bellero.costco.object;

/**
 * A single shared instance, created on the first getInstance call. Its fields go unchanged into
 * UpdateUserInfoEvent.
 */
public class UserAccount {
	private static UserAccount	mUserAccount;
	public String userID = "";
	public String userName = "";
	public String sex = "3";
	public String pic = "";
	public String age = "";
	public String LineID = "";
	public static UserAccount getInstance(){
		if(mUserAccount==null){
			mUserAccount = new UserAccount();
		}
		return mUserAccount;
	}
	
	private UserAccount(){

	}
}
