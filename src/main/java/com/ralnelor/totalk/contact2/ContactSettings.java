/*
 * Public fields with no logic; Contact.applyTheme copies only theme from it.
 */
package com.ralnelor.totalk.contact2;

import java.io.Serializable;

public class ContactSettings implements Serializable{

	public int videoLayout;
	public int onCallLayout;
	public String theme;
	public int voiceLayout;
	public int iconResId;
	public int videoOnCallLayout;
	public int ringtoneResId;
}
