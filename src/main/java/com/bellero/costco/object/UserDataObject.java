/*
 * Holds one user's profile, filled from a JSON object by reflection.
 */
package com.bellero.costco.object;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataObject {
	public String userName = "";
	public String pic = "";
	public String userID = "";
	public String age = "";
	public String sex = "";
	public String lineID = "";
	public String lastLoginTime = "";
	
	
	public void setUserData(JSONObject jsonObject){
		
		Field[] fields = UserDataObject.class.getFields();
		
		for(Field field:fields){
			try {
				// Each public field takes the string under the key of the same name; a missing key
				// is swallowed, so the field keeps "", and extra keys are ignored.
				field.set(this, jsonObject.getString(field.getName()));
			} catch (IllegalArgumentException e) {
	
			} catch (IllegalAccessException e) {
	
			} catch (JSONException e) {
	
			}
		}
	}
	
}
