/*
 * Shows the stored contacts as a sorted list with one extra "new contact" row at the end, plus a
 * banner ad at the top. Tapping a row saves its position in lastPosition and may show an
 * interstitial ad first. The contact then opens either at once or from the ad listener's
 * onAdClosed. onCreateView sets up the database helper and adapter that onResume, the adapter and
 * openContact use later. Each onResume reloads the contacts and calls loadAds, which builds a new
 * interstitial and ad helper.
 */
package com.ralnelor.totalk.contactlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralnelor.totalk.AnalyticsTrackers;
import com.ralnelor.totalk.MainActivity;
import com.ralnelor.totalk.MainApplication;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact.ContactCRUDActivity;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.photo.ContactPhotoLoader;
import com.ralnelor.totalk.setting.FakeTimeSettingActivity;

import app.ads.BannerAdHelper;
import app.ads.InterstitialAdHelper;
import app.util.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Acts as its own item click listener so that a tap can go through the ad flow before openContact
 * runs.
 */
public class ContactListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Opened in onCreateView and closed in onDestroyView, so it is only usable while the view
     * exists.
     */
    private ContactDatabaseHelper contactStore;
    /**
     * The adapter reads this field directly, so assigning a new list and calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private List<Contact> contacts;
    private ContactAdapter adapter;
	/** For ads **/
    protected int lastPosition;
	/**
	 * Replaced on every loadAds call; showAdThenOpen only shows it once it reports isLoaded.
	 */
	protected InterstitialAd interstitialAd;
    /**
     * Set true when the interstitial fails to load and false when one loads.
     */
    protected boolean adFailed;
    /**
     * Used by openContact to show an ad before the time setting screen. It is created in loadAds,
     * so it exists only after onResume has run.
     */
    private InterstitialAdHelper adManager;
    
    @Override
    public void onDestroyView() {
        // Closed before the view goes away; the next onCreateView creates a new helper.
        contactStore.close();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	 View view = inflater.inflate(R.layout.fragment_contacts, container, false);
    	 AdView mAdView = (AdView) view.findViewById(R.id.adView);
    	 // The banner is set up with the test device list as keywords before its load call.
    	 BannerAdHelper adHelper = new BannerAdHelper(getActivity(), null);
    	 adHelper.setKeywords(getResources().getStringArray(R.array.ads_test_devices));
         adHelper.loadAd(mAdView, -1);

        contactStore = new ContactDatabaseHelper(getActivity());
        // Collections.sort below depends on Contact's natural ordering, so the list order follows
        // Contact's compareTo.
        contacts = contactStore.getContacts(null);
        Collections.sort(contacts);

        adapter = new ContactAdapter();
        ListView lvContacts = (ListView) view.findViewById(R.id.listViewContacts);
        lvContacts.setOnItemClickListener(this);
        lvContacts.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that changes made in the screens opened from this list show
        // up on return.
        contacts = contactStore.getContacts(null);
        Collections.sort(contacts);
        adapter.notifyDataSetChanged();
        // Requests a fresh interstitial each time the fragment comes back to the foreground.
        loadAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Caches the row's child views in the view tag. For the "new contact" row all three fields
     * stay null.
     */
    class ViewHolder {
        ImageView photo;
        TextView name;
        TextView number;
    }

    /**
     * Lists the contacts first and then one trailing row that opens the new-contact screen.
     */
    class ContactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int contactCount = contacts == null ? 0 : contacts.size();
            // The +1 is the trailing "new contact" row. With no contacts, or a null list, the
            // count is 1 and only that row is shown.
            return contactCount + 1;
        }

        @Override
        public Contact getItem(int position) {
            // Example: with 3 contacts the count is 4; positions 0 to 2 return contacts and
            // position 3 returns null.
            if (position < getCount() - 1) {
                return contacts.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle each layout separately, so a recycled
            // convertView always matches the type of its position.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the trailing "new contact" row and type 1 is a contact row; getView and
            // its inflation switch rely on these values.
            return (position == getCount() - 1) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int type = getItemViewType(position);
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case 0:
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_contact_new, parent, false);
                        break;
                    case 1:
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_contact, parent, false);
                        holder.photo = (ImageView) convertView.findViewById(R.id.imageViewPhoto);
                        holder.name = (TextView) convertView.findViewById(R.id.textViewName);
                        holder.number = (TextView) convertView.findViewById(R.id.textViewNumber);
                        break;
                }
                // The tag is set for both types so the cast in the else branch always finds a
                // ViewHolder.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Contact contact = getItem(position);

            // Only contact rows are bound; for type 0 both the contact and the holder fields are
            // null.
            if (type == 1) {
                holder.name.setText(contact.getName());
                holder.number.setText(contact.getNumber());
                // The number is still written to the view, but the view is hidden.
                holder.number.setVisibility(View.GONE);
                // load contact photo
                ContactPhotoLoader.showPhoto(getActivity(), holder.photo, R.drawable.userprofile, contact);
            }
            return convertView;

        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Positions inside the contact list are handled by the contact's source; the trailing row goes
     * to MainActivity.openNewContact.
     */
    public void openContact(int position) {
        Intent intent = null;
        // A position equal to contacts.size() is the trailing "new contact" row, so it falls to
        // the else branch.
        if (position < contacts.size()) {
        	Contact selectedContact = contacts.get(position);
            switch (contacts.get(position).getSource()) {
                case user:
                	// A user contact with a video file is marked favorite, saved and
                	// opened in the time setting screen. Otherwise it opens the editor for a
                	// result.
                	if (ContactPhotoLoader.hasVideoFile(selectedContact)) {
                		selectedContact.setFavorite(true);
                		contactStore
                		.saveContact(selectedContact, selectedContact.getSource());
                		intent = new Intent(getActivity(), FakeTimeSettingActivity.class);
        	            intent.putExtra(Contact.class.getName(), selectedContact);

        	            boolean shouldShowInterstitialAds = ((MainApplication)getActivity().getApplication()).shouldShowInterstitialAds();
        	            // When showAd returns true the method returns here and does not start the
        	            // intent itself; otherwise control falls through to startActivity below.
        	            if (shouldShowInterstitialAds && adManager.showAd(intent)){
        	            	return;
        	            }
        	        	
                	} else {
                		intent = new Intent(getActivity(), ContactCRUDActivity.class);
        	            intent.putExtra(Contact.class.getName(), selectedContact);
        	            // The editor is started for a result with request code 0, and the early
        	            // return skips the slide transition used below.
        	            startActivityForResult(intent, 0);
        	            return;
                	}
                    // Leaves the switch with the time setting intent, which is then started with
                    // the slide animation.
                    break;
                case asset:
                case drm:
                	intent = new Intent(getActivity(), ContactCRUDActivity.class);
                	// Asset and drm contacts open the time setting screen only when a video file
                	// is found, just like user contacts with a video.
                	if (ContactPhotoLoader.hasVideoFile(selectedContact)) {
                		selectedContact.setFavorite(true);
                		contactStore
                		.saveContact(selectedContact, selectedContact.getSource());
                		intent = new Intent(getActivity(), FakeTimeSettingActivity.class);
        	            intent.putExtra(Contact.class.getName(), selectedContact);

        	            boolean shouldShowAds = ((MainApplication)getActivity().getApplication()).shouldShowInterstitialAds();
        	            if (shouldShowAds && adManager.showAd(intent)){
        	            	return;
        	            }
        	        
        	            break;
                	} else {
                		// Asset and drm contacts without a video file only show a
                		// toast.
                		Toast.makeText(getActivity(), "Video not found!", Toast.LENGTH_LONG).show();
                		return;
                	}
                // Any other source opens nothing.
                default:
                    return;
            }
            
            
            startActivity(intent);
            // The slide transition is applied right after the activity starts.
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } else {
            ((MainActivity) getActivity()).openNewContact();
        }
    }

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Stored so that onAdClosed can open the same row after the ad is dismissed.
		lastPosition = position;
		showAdThenOpen();
	}
	
	public void showAdThenOpen(){
		Logger.info("FAKETIME:AD", "displayInterstitial...");
        // If an ad is ready it is shown and the row opens later from onAdClosed; otherwise the row
        // opens at once.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            MainApplication application = ((MainApplication)getActivity().getApplication());
            application.getAdCount();
            interstitialAd.show();

            //Track request ads
            AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_oncall,
            		R.string.analytic_category_request_ads, R.string.analytic_evt_req_ads_full);
            Logger.info("FAKETIME:AD", "request ads");
            
        } else {
           openContact(lastPosition);
        }
	}
	/**
     * Loads the interstitial ad.
     */
    void loadAds() {
    	// Each call builds a new helper and interstitial; the earlier interstitial and its
    	// listener are no longer referenced.
    	adManager = new InterstitialAdHelper(this.getActivity().getApplication(), getString(R.string.ads_unit_ID), null);
		// Initial ad on the first time
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getString(R.string.ads_unit_ID));
		AdListener adListener = new AdListener() {
			
			@Override
            public void onAdClosed() {
                Logger.debug("FAKETIME:AD", "onAdClosed");
                // Finishes the tap that showAdThenOpen deferred, using the position saved in
                // onItemClick.
                openContact(lastPosition);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            	adFailed = true;
                String message = "";
                // Maps the known error codes to their names for the log; any other code leaves the
                // name empty.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        message = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        message = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        message = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        message = "ERROR_CODE_NO_FILL";
                        break;
                }
                Logger.debug("FAKETIME:AD", "onAdFailed " + errorCode + ":" + message);
            }

            @Override
            public void onAdLeftApplication() {
                Logger.debug("FAKETIME", "onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                adFailed = false;
                Logger.debug("FAKETIME:AD", "onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                MainApplication application = ((MainApplication)getActivity().getApplication());
                // Records when an interstitial was shown in the application object.
                application.updateAdShowTime(System.currentTimeMillis());
                Logger.debug("FAKETIME:AD", "onAdOpened");
               
            }
			
		};
		interstitialAd.setAdListener(adListener);
		AdRequest.Builder builder = new AdRequest.Builder();
        // Load test-devices
        String[] testDevices = getResources().getStringArray(R.array.ads_test_devices);
        // Each listed device is registered as a test device for this request.
        for (String device : testDevices) {
            builder.addTestDevice(device);
        }
        Bundle extras = new Bundle();
        // Caps the ad content rating at "T" through the AdMob network extras.
        extras.putString("max_ad_content_rating", "T");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        AdRequest request = builder.build();
        interstitialAd.loadAd(request);
    }
}
