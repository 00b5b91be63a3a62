/*
 * Wraps the private "scrap" SharedPreferences file, keeping the health and tip scrap uid strings
 * under separate keys. Getters return "" when a key is unset. Setters write through one editor
 * created in the constructor.
 */
package com.Lansatec.scrap;

import android.content.Context;
import android.content.SharedPreferences;

public class ScrapPreferences {
	
	private static final String APP_SHARED_PREFS = "scrap";
	
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	
	public ScrapPreferences(Context context) {
		this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		this.prefsEditor = appSharedPrefs.edit();
	}
	
	public String getHealthScrapUid(){
		return appSharedPrefs.getString("healthScrapUid", "");
	}
	public void setHealthScrapUid(String uid){
		prefsEditor.putString("healthScrapUid", uid);
		// commit writes synchronously, so the new value is already stored when the fragment
		// reloads.
		prefsEditor.commit();
	}
	
	public String getTipScrapUid(){
		return appSharedPrefs.getString("tipScrapUid", "");
	}
	public void setTipScrapUid(String uid){
		if("".equals(uid)){
			prefsEditor.putString("tipScrapUid", "");
		}else{
			prefsEditor.putString("tipScrapUid", uid);
		}
		
		prefsEditor.commit();
	}
	
	
}
