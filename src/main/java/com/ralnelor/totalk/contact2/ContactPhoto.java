/*
 * Describes one contact photo, holding file, thumbnail and remote locations plus a drawable
 * resource id in raw, and converts it to and from the JSON nested in a contact or video. The JSON
 * constructor reads only keys that are present and non-null, and toJson writes the same names,
 * storing the thumbnail path under fileThumbPath and active as 1 or 0. clone gives Contact.clone
 * and ContactVideo.clone an independent copy.
 */
package com.ralnelor.totalk.contact2;

import android.content.Context;
import android.content.res.TypedArray;

import app.util.Logger;

import com.ralnelor.totalk.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhoto implements Serializable, Cloneable{

	public ContactPhoto(){	
	}
	
	private String uid;
	/**
	 * Drawable resource id; resolveProfileImage replaces it with R.drawable.contact_1 when it is
	 * not listed in profile_photos.
	 */
	private int raw;
	private String remoteUri;
	private String filePath;
	private String thumbPath;
	private long date;
	private boolean active;
	
	public ContactPhoto(JSONObject json) throws JSONException{
		if (!json.isNull("uid")) {
			setUid(json.getString("uid"));
		}
		
		if (!json.isNull("remoteUri")) {
			setRemoteUri(json.getString("remoteUri"));
		}
		
		if (!json.isNull("filePath")) {
			setFilePath(json.getString("filePath"));
		}
		if (!json.isNull("date")) {
			setDate(json.getLong("date"));
		}
		if (!json.isNull("active")) {
			// Active is stored as an integer, and only 1 counts as true.
			setActive(json.getInt("active") == 1);
		}
		if (!json.isNull("raw")) {
			setRaw(json.getInt("raw"));
		}
		
		if (!json.isNull("fileThumbPath")) {
			setThumbPath(json.getString("fileThumbPath"));
		}
		
	}
	
	/**
	 * Checks raw against each id in R.array.profile_photos, where entries that are not resources
	 * read as R.drawable.contact_1. An unmatched raw is overwritten with contact_1 and stays
	 * changed on this photo.
	 */
	public int resolveProfileImage(Context context){
		TypedArray images = context.getResources().obtainTypedArray(R.array.profile_photos);		
		boolean exists = false;
		for(int i = 0; i < images.length(); i++){
			if(raw == images.getResourceId(i, R.drawable.contact_1)){
				exists = true;
			}
		}
		// A TypedArray must be recycled once read, so the lookup loop has to finish before this
		// call.
		images.recycle();
		// in case that the raw does not exist
		if(!exists){
			this.raw = R.drawable.contact_1;
		}
		
		return this.raw;
	}
	
	public String getFilePath() {
		return filePath;
	}

	public void setRaw(int raw) {
		this.raw = raw;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public String getUid() {
		return uid;
	}

	public void setRemoteUri(String remoteUri) {
		this.remoteUri = remoteUri;
	}

	/**
	 * The name this photo's files are stored under: its remote uri where it has one, else its own
	 * uid, so no two photos share a file.
	 */
	public String getRemoteUri() {
		return remoteUri == null ? uid : remoteUri;
	}

	@Override
	protected ContactPhoto clone(){
		// Copies every field into a new photo, so later changes to either object leave the other
		// alone.
		ContactPhoto clone = new ContactPhoto();
		clone.uid = this.uid == null ? null : new String(this.uid);
		clone.remoteUri = this.remoteUri == null ? null : new String(this.remoteUri);
		clone.filePath = this.filePath == null ? null : new String(this.filePath);
		clone.thumbPath = this.thumbPath == null ? null : new String(this.thumbPath);
		clone.date = this.date;
		clone.active = this.active;		
		clone.raw = raw;
		
		return clone;
	}
	
	public void setUid(String uid){
		this.uid = uid;
	}

	public boolean isActive() {

		return active;
	}
	public JSONObject toJson() { 
			JSONObject json = new JSONObject();
			
			try{
				if(uid != null){
					json.put("uid", uid);
				}
				if(remoteUri != null){
					json.put("remoteUri", remoteUri);
				}				
				if(filePath != null){
					json.put("filePath", filePath);
				}
				if(thumbPath != null){
					json.put("fileThumbPath", thumbPath);
				}
				// A date of zero or less is left out and reads back as zero.
				if(date > 0){
					json.put("date", date);
				}			
				json.put("active", active?1:0);
				json.put("raw", raw);
			} catch (Exception te){
				Logger.debug("FAKETIME:Photo", te.getMessage());
			}
			return json;
	}
}
