/*
 * Holds one contact record with its photos and videos, and moves it between a database row, a JSON
 * form and in-memory copies. A row is read by parsing its contact column as JSON through the
 * private JSON constructor, then laying favorite, timestamps and source from other columns over
 * it. toJson writes the JSON form back, leaving favorite out, since the JSON constructor refuses
 * an active key. Photos and videos live in lists that addPhoto and addVideo de-duplicate, and
 * clone copies each media item so the copy holds its own objects; equality and hashing rest on the
 * uid, while sorting uses the name.
 */
package com.ralnelor.totalk.contact2;

import android.database.Cursor;

import app.util.Logger;

import com.ralnelor.totalk.database.ContactDatabaseHelper.ContactSource;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Comparable<Contact>, Serializable, Cloneable {

	/**
	 * Key for equals and hashCode; a contact with a null uid equals only itself.
	 */
	private String uid;
	private String name;
	private String number;
	private List<ContactPhoto> photos;
	private List<ContactVideo> videos;

	/**
	 * Stored in JSON by its toString text, which setSourceFromString maps back to the enum.
	 */
	private ContactSource source;
	/**
	 * Read from the row's active column; the JSON form never carries it in either direction.
	 */
	private boolean favorite;
	private int count;

	/**
	 * Defaults to Messenger in the no-arg and JSON constructors, and toJson writes Messenger when
	 * it is null.
	 */
	private String theme;
	private long created;
	private long updated;
	private boolean locked;

	/**
	 * Starts with empty media lists so toJson and the primary getters can iterate without null
	 * checks.
	 */
	public Contact(){
		setThemeName("Messenger");
		videos = new ArrayList<ContactVideo>();
		photos = new ArrayList<ContactPhoto>();
	}
	
	/**
	 * Parses the row's contact column first; a JSONException from that step passes through
	 * unwrapped because it runs before the try.
	 */
	public Contact(Cursor c) throws IOException, JSONException {
		this(c.getString(c.getColumnIndex("contact")));

		try {
			
			setFavorite(c.getInt(c.getColumnIndex("active")) == 1);

			// Column timestamps replace the JSON ones only when later: JSON created 1000 with a
			// column value of 2000 gives 2000, while a column value of 500 keeps 1000.
			long createdCursor = c.getLong(c.getColumnIndex("created_date"));
			if (createdCursor > getCreated()) {
				setCreated(createdCursor);
			}

			long updatedCursor = c.getLong(c.getColumnIndex("updated_date"));
			if (updatedCursor > getUpdated()) {
				setUpdated(updatedCursor);
			}

			// The source column overrides any source in the JSON; an unknown or null value throws
			// here and is rethrown below as an IOException.
			setSourceFromString(c.getString(c.getColumnIndex("source")));
		} catch (Exception e) {
			Logger.error("FACEBOOK", "create contact " + c + e.getMessage(), e);
			throw new IOException(e);
		}
	}

	private Contact(String contact) throws JSONException {
		this(new JSONObject(contact));
	}

	/**
	 * Reads each known key only when present and not JSON null, so absent keys leave the defaults
	 * set by the no-arg constructor.
	 */
	private Contact(final JSONObject contact) throws JSONException {
		this();
		// Any non-null active key makes this throw IllegalArgumentException, so favorite is never
		// taken from JSON.
		if(!contact.isNull("active")){
			throw new IllegalArgumentException("not allow 'ative' here");
		}
		if(!contact.isNull("uid")){
			setUid(contact.getString("uid"));
		}
		if (!contact.isNull("name")) {
			setName(contact.getString("name"));
		}
		if (!contact.isNull("number")) {
			setNumber(contact.getString("number"));
		}
		// Unlike the cursor path, an unrecognised source here reaches the caller as
		// IllegalArgumentException.
		if (!contact.isNull("source")) {
			setSourceFromString(contact.getString("source"));
		}
		if (!contact.isNull("updated")) {
			setUpdated(contact.getLong("updated"));
		}
		if (!contact.isNull("count")) {
			setCount(contact.getInt("count"));
		}
		if (!contact.isNull("created")) {
			setCreated(contact.getLong("created"));
		}

		// Each entry goes through addVideo, so an entry whose uid is already in the list is
		// dropped.
		if (!contact.isNull("video")) {
			JSONArray videoList = contact.getJSONArray("video");
			for (int i = 0; i < videoList.length(); i++) {
				JSONObject videoObject = videoList.getJSONObject(i);
				addVideo(new ContactVideo(videoObject));
			}
		}
		if(!contact.isNull("themeApp")){
			setThemeName(contact.getString("themeApp"));
		} else {
			setThemeName("Messenger");
		}
				
		if(!contact.isNull("locked")){
			setLocked(contact.getBoolean("locked"));
		}		
		
		if(!contact.isNull("photo")){
			JSONArray photoList = contact.getJSONArray("photo");
			for (int i = 0; i < photoList.length(); i++){
				JSONObject photoObject = photoList.getJSONObject(i);
				addPhoto(new ContactPhoto(photoObject));
			}
		}
	}

	/**
	 * Replaces the list instead of emptying it, so a list obtained earlier from getVideos keeps
	 * its items.
	 */
	public void clearVideos(){
		videos = new ArrayList<ContactVideo>();
	}
	
	/**
	 * Builds the form the JSON constructor reads back: count, locked and both media arrays are
	 * always written, even when empty, while created and updated appear only when positive.
	 */
	public JSONObject toJson(){
		JSONObject json = new JSONObject();

		try {
			if (null != uid) {
				json.put("uid", uid);
			}
			if (null != name) {
				json.put("name", name);
			}
			if (null != number) {
				json.put("number", number);
			}
			if (null != source) {
				json.put("source", source.toString());
			}
			json.put("count", count);
			if(created > 0){				
				json.put("created", created);
			}
			if (updated > 0) {
				json.put("updated", updated);
			}
			json.put("locked", locked);
 
			JSONArray videoList = new JSONArray();
			for (int i = 0; i < videos.size(); i++) {
				JSONObject videoJson = videos.get(i).toJson();
				videoList.put(videoJson);
			}
			json.put("video", videoList);
						
			JSONArray photoList = new JSONArray();
			for (int i = 0; i < photos.size(); i++) {
				JSONObject photoJson = photos.get(i).toJson();
				photoList.put(photoJson);
			}
			json.put("photo", photoList);
			
			json.put("themeApp", theme == null ? "Messenger" : theme);
		} catch (Exception te){
			Logger.debug("FAKETIME:Contact", te.getMessage());
		}

		return json;
	}

	@Override
	public int compareTo(Contact contact) {
		// A contact without a name sorts before the named ones; two without a name are equal.
		return name == null ? (contact.name == null ? 0 : -1) : contact.name == null ? 1 : name.compareTo(contact.name);
	}
	
	// returns the first active photo, or the last photo if none is active
	public ContactPhoto getPrimaryPhoto(){
		// Stays null for an empty list; with photos inactive A, active B, active C the loop stops
		// at B.
		ContactPhoto primaryPhoto = null;
		for(ContactPhoto photo: photos){
			primaryPhoto = photo;
			if(photo.isActive()){
				break;
			}
		}
		
		return primaryPhoto;
	}
	
	public void setCount(int count) {
		this.count = count;
	}

	public void setCreated(long created) {
		this.created = created;
	}
	
	public void applyTheme(ContactSettings settings){
		this.setThemeName(settings.theme);
	}
	
	/**
	 * Recreates the list if it is null and skips a photo that equals one already held, as
	 * ContactPhoto.equals decides.
	 */
	public void addPhoto(ContactPhoto photo){
		if(photos == null){
			photos = new ArrayList<ContactPhoto>();
		}
		if(!photos.contains(photo)){
			photos.add(photo);
		}
	}
	public void addVideo(ContactVideo video){
		if(videos == null){
			videos = new ArrayList<ContactVideo>();
		}
		if (!videos.contains(video)) {
			videos.add(video);
		}
	}
	
	public void setSource(ContactSource source) {
		this.source = source;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFavorite(boolean active) {
		this.favorite = active;
	}

	// returns the first active video, or the last video if none is active
	public ContactVideo getPrimaryVideo(){
		ContactVideo primaryVideo = null;
		for(ContactVideo video: videos){
			primaryVideo = video;
			if(video.isActive()){
				break;
			}
		}
		
		return primaryVideo;
	}
	
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public long getCreated() {
		return created;
	}

	/**
	 * Compares the text with the toString of asset, drm and user in turn; any other value, null
	 * included, throws IllegalArgumentException.
	 */
	public void setSourceFromString(String source) {
		if (ContactSource.asset.toString().equals(source)) {
			setSource(ContactSource.asset);
		} else if (ContactSource.drm.toString().equals(source)) {
			setSource(ContactSource.drm);
		} else if (ContactSource.user.toString().equals(source)) {
			setSource(ContactSource.user);
		} else {
			throw new IllegalArgumentException("no source");
		}
	}

	@Override
	public Contact clone() {
		
		// Starts from the no-arg constructor for fresh lists, then overwrites every scalar field.
		Contact c = new Contact();
		c.uid = this.uid == null ? null : new String(this.uid);
		c.name = this.name == null ? null : new String(this.name);
		c.number = this.number == null ? null : new String(this.number);
		c.source = this.source;
		c.favorite = this.favorite;
		c.count = this.count;
		c.theme = this.theme == null ? null : new String(this.theme);
		c.created = this.created;
		c.updated = this.updated;
		c.locked = this.locked;
		
		// Media items are cloned and re-added through addPhoto and addVideo, so a video whose uid
		// matches one already copied is dropped.
		for(ContactPhoto photo: this.photos){
			c.addPhoto(photo.clone());
		}
		
		for(ContactVideo video: this.videos){
			c.addVideo(video.clone());
		}
	
		return c;
	}

	public void setThemeName(String themeName) {
		this.theme = themeName;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public boolean equals(Object o){
		// A null uid never equals another contact, which agrees with hashCode returning 0 for it.
		if (!(o instanceof Contact)) {
			return false;
		}
		Contact obj = (Contact)o;
		return this == obj || this.uid != null && this.uid.equals(obj.uid);
	}

	@Override
	public int hashCode(){
		return uid == null ? 0 : uid.hashCode();
	}
	
	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Returns the live list, so a caller's changes alter this contact.
	 */
	public List<ContactPhoto> getPhotos() {
		return photos;
	}

	public ContactSource getSource() {
		return source;
	}

	public String getTheme() {
		return theme;
	}

	public String getUid() {
		return uid;
	}

	public long getUpdated() {
		return updated;
	}

	public List<ContactVideo> getVideos() {
		return videos;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void clearPhotos() {
		photos = new ArrayList<ContactPhoto>();
	}
}
