/*
 * Serializable set of search filters read by SearchUserEvent, which leaves null strings out of the
 * request.
 */
package com.bellero.costco.object;

import java.io.Serializable;

public class SearchConditionObject implements Serializable{
	private static final long serialVersionUID = 1L;
	public String sex;
	public boolean pic;
	public String userName;
	public String lastLoginTime;
	public String lineID;
	public String amount;
	public String s_age;
	public String e_age;
}
