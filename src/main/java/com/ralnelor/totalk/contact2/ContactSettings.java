package com.ralnelor.totalk.contact2;

import java.io.Serializable;

/**
 * Only the theme field is read here, by Contact.applyTheme.
 */
public class ContactSettings implements Serializable{

	public int startIndex;
	public int endIndex;
	public String theme;
	public int totalCount;
	public int activeCount;
	public int pageSize;
	public int pageIndex;
}
