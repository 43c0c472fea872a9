/*
 * Fills a post's public fields from a JSON object by reflection, delegating the nested "userData"
 * object to UserDataObject.
 */
package com.bellero.costco.object;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class PostMessageObject {
	public String timestamp = "";
	public String message = "";
	public String messageID = "";
	public String commentID = "";
	public String content = "";
	public String commentCount = "0";
	public UserDataObject userData = new UserDataObject();
	
	public void setPostMessage(JSONObject jsonObject){
		
		// Each String field reads the key of its own name; a missing key keeps the default because
		// the exception is swallowed.
		Field[] fields = PostMessageObject.class.getFields();
		
		for(Field field:fields){
			try {
				if(field.getName().equals("userData")){
					// userData is filled in place, not replaced.
					userData.setUserData(jsonObject.getJSONObject(field.getName()));
				}else{
					field.set(this, jsonObject.getString(field.getName()));
				}
			} catch (IllegalArgumentException e) {
	
			} catch (IllegalAccessException e) {
	
			} catch (JSONException e) {
	
			}
		}
	}
}
