/*
 * Describes one contact video with its locations, mime type, raw resource id and an optional
 * nested ContactPhoto, and converts it to and from the JSON in a contact's video array. The JSON
 * constructor reads only present, non-null keys; toJson writes the same names, with active as 1 or
 * 0 and the photo as a nested object. clone copies every field and clones the nested photo as
 * well, so a copied contact's videos share nothing with the source.
 */
package com.ralnelor.totalk.contact2;

import java.io.Serializable;

import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactVideo implements Serializable, Cloneable {

	public ContactVideo(){
		
	}
	private String uid;
	private int raw;
	private String remoteUri;
	private String filePath;
	private long date;
	private String mime;
	private boolean active;
	
	/**
	 * Optional; left out of JSON when null and rebuilt through the ContactPhoto JSON constructor
	 * when present.
	 */
	private ContactPhoto photo;

	public ContactVideo(JSONObject json) throws JSONException{
		if (!json.isNull("uid")) {
			setUid(json.getString("uid"));
		}
		if (!json.isNull("mime")) {
			setMime(json.getString("mime"));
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
			// Only an integer 1 reads as active, matching the 1 or 0 that toJson writes.
			setActive(json.getInt("active") == 1);
		}
		if (!json.isNull("raw")) {
			setRaw(json.getInt("raw"));
		}
		if (!json.isNull("photo")) {
			setPhoto(new ContactPhoto(json.getJSONObject("photo")));
		}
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
	
	public void setPhoto(ContactPhoto photo){
		this.photo = photo;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public ContactPhoto getPhoto() {
		return photo;
	}

	public void setRemoteUri(String remoteUri) {
		this.remoteUri = remoteUri;
	}

	@Override
	protected ContactVideo clone(){
		ContactVideo video = new ContactVideo();
		video.uid = uid == null ? null : new String(uid);
		video.raw = raw;
		video.remoteUri = remoteUri == null ? null : new String(remoteUri);
		video.filePath = filePath == null ? null : new String(filePath);
		
		video.date = date;
		video.mime = mime == null ? null : new String(mime);
		video.active = active;
		
		// Clones the nested photo rather than sharing it, so edits to the copy's photo leave the
		// original alone.
		video.photo = photo == null ? null : photo.clone();
		
		return video;
	}

	public int getRaw(){
		return raw;
	}
	
	public void setUid(String uid){
		this.uid = uid;
	}

	public String getUid() {

		return uid;
	}

	/**
	 * Two videos are equal when their uids are equal; a video without a uid equals only itself.
	 * Contact.addVideo relies on this to drop duplicates.
	 */
	@Override
	public boolean equals(Object o){
		if (!(o instanceof ContactVideo)) {
			return false;
		}
		return this == o || this.uid != null && this.uid.equals(((ContactVideo)o).uid);
	}

	@Override
	public int hashCode(){
		// Agrees with equals: a null uid hashes to 0 and equal uids hash alike.
		return uid == null ? 0 : uid.hashCode();
	}
	
	public boolean isActive() {

		return active;
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			if (uid != null) {
				json.put("uid", uid);
			}
			if (remoteUri != null) {
				json.put("remoteUri", remoteUri);
			}
			if (filePath != null) {
				json.put("filePath", filePath);
			}
			// A date of zero or less is omitted and reads back as zero.
			if (date > 0) {
				json.put("date", date);
			}
			if(mime != null){
				json.put("mime", mime);
			}
			json.put("active", active?1:0);
			json.put("raw", raw);

			if (photo != null) {
				JSONObject photoJson = photo.toJson();
				json.put("photo", photoJson);
			}

		} catch (Exception te) {
			// Any failure is logged and the partly built object is returned.
			Logger.debug("FAKETIME:video", te.getMessage());
		}
		return json;
	}
}
