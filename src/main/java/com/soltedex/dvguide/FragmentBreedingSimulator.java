/*
 * Runs a breeding simulator screen. The user picks two parent dragons from spinners filled from
 * the local database, and the breed button fetches the possible offspring from a server on a
 * background task and lists them; tapping a row opens that dragon's detail screen. Unless ad
 * removal was bought, each breed costs one of up to five uses stored in shared preferences under
 * "uses". A five-minute CountDownTimer gives one use back per interval, and watching an
 * interstitial ad refills all five. The breed handler, restartTimer and onResume all write or read
 * the "countdown_start" timestamp, so time that passes while the screen is paused still counts
 * when onResume rebuilds the timer.
 */
package com.soltedex.dvguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.soltedex.dvguide.db.DatabaseManager;
import com.soltedex.dvguide.model.Dragon;
import com.soltedex.dvguide.model.Element;
import com.soltedex.dvguide.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBreedingSimulator extends Fragment {
	
	private TextView mUsesLeft, mTimeLeft;
	private Spinner mSpinnerLeft, mSpinnerRight;
	private ListView mListView;
	private Button mUses, mBreed;
	private BreedingSimulatorResultAdapter mAdapter;
	/**
	 * Parents sent to the server; first loaded from the fragment arguments, then replaced by each
	 * spinner selection.
	 */
	private Dragon mLeftDragon, mRightDragon;
	private CountDownTimer mCountDownTimer;
	/**
	 * Assigned in onCreateView; the listeners and the breeding task reach the database manager
	 * through it.
	 */
	private static DragonBreedApplication mApp;
    private SharedPreferences mPrefs;
    private ToggleButton mToggleUpgradedTime, mToggleMyDragons;
    private RelativeLayout mUsesLayout;
    /**
     * Latest filled interstitial from the ad listener; null until a request is filled.
     */
    private AdColonyInterstitial ad;
    private AdColonyInterstitialListener adColonyListener;
    /**
     * True while a countdown should be running; stops the breed handler from starting a second
     * timer and restamping countdown_start.
     */
    private boolean mIsCounterRunning = false;
    /**
     * Last values shown by onTick, shared by both timer variants.
     */
    private int minutes, seconds;

	/**
	 * Presets both parent ids to 1, so the spinners open on that dragon.
	 */
	public static final FragmentBreedingSimulator newInstance() {
		FragmentBreedingSimulator fragment = new FragmentBreedingSimulator();
		Bundle bdl = new Bundle(3);
		bdl.putInt("fstId", 1);
		bdl.putInt("sndId", 1);
		bdl.putBoolean("menu", true);
		fragment.setArguments(bdl);
		return fragment;
	}
	
	/**
	 * @param fstId The ID for the first dragon in the breeding combination.
	 * @param sndId The ID for the second dragon in the breeding combination.
	 * @return A simulator fragment preset with the given combination.
	 */
	public static final FragmentBreedingSimulator newInstance(int fstId, int sndId) {
		FragmentBreedingSimulator fragment = new FragmentBreedingSimulator();
		Bundle bdl = new Bundle(3);
		bdl.putInt("fstId", fstId);
		bdl.putInt("sndId", sndId);
		bdl.putBoolean("menu", false);
		fragment.setArguments(bdl);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Wires the whole screen: reads the stored uses, hooks the ad and buttons, loads the
		// preset parents and fills both spinners from the same dragon list.
		View v = inflater.inflate(R.layout.fragment_breeding_simulator, container, false);
		
		// AdColony configuration
		AdColony.configure(getActivity(), getResources().getString(R.string.adcolony_app_id), getResources().getString(R.string.adcolony_zone_id));
		// Keeps each filled ad for the uses button. Opening one stores 5 uses before updating the
		// labels and marks no countdown as running.
		adColonyListener = new AdColonyInterstitialListener() {
			@Override
			public void onRequestFilled(AdColonyInterstitial ad) {
				FragmentBreedingSimulator.this.ad = ad;
			}
			
			@Override
			public void onOpened(AdColonyInterstitial ad) {
				mPrefs.edit().putInt("uses", 5).apply();
				mUsesLeft.setText("5/5");
				mTimeLeft.setText("");
				mIsCounterRunning = false;
				// Uses are refilled, so stop the running countdown
				if (mCountDownTimer != null)
					mCountDownTimer.cancel();
			}
		};
		// Requested before mPrefs is assigned below; onOpened reads mPrefs, which is set by the
		// time the button can show an ad.
		AdColony.requestInterstitial(getResources().getString(R.string.adcolony_zone_id), adColonyListener);
        
		mPrefs = getActivity().getSharedPreferences("com.soltedex.dvguide", Context.MODE_PRIVATE);
		int uses = mPrefs.getInt("uses", 5);
		// Clamps only the displayed count; the stored value is left as it is.
		if (uses > 5)
			uses = 5;
		boolean removeAdsPurchased = mPrefs.getBoolean(FragmentPurchase.REMOVE_ADS_PURCHASED, false);
		mUsesLeft = (TextView) v.findViewById(R.id.uses_left);
		mUsesLayout = (RelativeLayout) v.findViewById(R.id.uses_container);
		// Buyers of ad removal never spend uses, so the counter block is hidden.
		if (removeAdsPurchased)
			mUsesLayout.setVisibility(View.GONE);
		
		mUsesLeft.setText(uses + "/5");
		mTimeLeft = (TextView) v.findViewById(R.id.time_left);
		mUses = (Button) v.findViewById(R.id.get_uses);
		mBreed = (Button) v.findViewById(R.id.breed);
		
		// Show an ad to refill the uses when the Get More Uses button is clicked
		mUses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int uses = mPrefs.getInt("uses", 5);
				// Shows the ad only when one is loaded and at least one use is missing; otherwise
				// a toast says which condition failed.
				if (ad != null && uses < 5) {
					ad.show();
				} else if (ad == null) {
					Toast.makeText(getContext(), "There are no ads available right now.", Toast.LENGTH_LONG).show();
				} else if (uses >= 5) {
					Toast.makeText(getContext(), "You have max uses.", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		mToggleUpgradedTime = (ToggleButton) v.findViewById(R.id.toggle_upgraded_time);
		mToggleMyDragons = (ToggleButton) v.findViewById(R.id.toggle_my_dragons);
		boolean checked = mPrefs.getBoolean("upgraded_time", false);
		// Restored before the listener is attached, so restoring the toggle neither rewrites the
		// preference nor refreshes the list.
		mToggleUpgradedTime.setChecked(checked);
		mToggleUpgradedTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.edit().putBoolean("upgraded_time", isChecked).apply();
				// The result adapter exists only after the first breed; before that there is
				// nothing to redraw.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		
		mApp = (DragonBreedApplication) getActivity().getApplication();
		final int leftId = getArguments().getInt("fstId");
		final int rightId = getArguments().getInt("sndId");
		DatabaseManager dbManager = mApp.getMyDatabaseManager();
		
		// An id of -1 skips the lookup and leaves that parent null.
		if (leftId != -1 && dbManager != null) {
			mLeftDragon = dbManager.getDragon(leftId);
		}
		
		if (rightId != -1 && dbManager != null) {
			mRightDragon = dbManager.getDragon(rightId);
		}
		
		mSpinnerLeft = (Spinner) v.findViewById(R.id.spinner1);
		mSpinnerRight = (Spinner) v.findViewById(R.id.spinner2);
		
		final List<Dragon> dragonList = mApp.getMyDatabaseManager().getAllDragons();
		final BreedingSimulatorAdapter myLeftSpinnerArrayAdapter = new BreedingSimulatorAdapter(getActivity(), android.R.layout.simple_spinner_item, dragonList, true);
		
		mSpinnerLeft.setAdapter(myLeftSpinnerArrayAdapter);
		// Preselects each preset parent in its spinner.
		int position = myLeftSpinnerArrayAdapter.getPosition(mLeftDragon);
		mSpinnerLeft.setSelection(position);
		
		// The right spinner has its own row layout and passes false for the last flag; both
		// adapters start from dragonList.
		final BreedingSimulatorAdapter myRightSpinnerArrayAdapter = new BreedingSimulatorAdapter(getActivity(), R.layout.breeding_simulator_right_row, dragonList, false);
		mSpinnerRight.setAdapter(myRightSpinnerArrayAdapter);
		position = myRightSpinnerArrayAdapter.getPosition(mRightDragon);
		mSpinnerRight.setSelection(position);
		
		// Saves the filter, then refills both spinners with either the user's own dragons or all
		// dragons.
		mToggleMyDragons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.edit().putBoolean("my_dragons", isChecked).apply();
				List<Dragon> myDragonList;
				if (isChecked) {
					myDragonList = mApp.getMyDatabaseManager().getDragons(isChecked);
				} else {
					myDragonList = mApp.getMyDatabaseManager().getAllDragons();
				}
				myLeftSpinnerArrayAdapter.clear();
				myLeftSpinnerArrayAdapter.addAll(myDragonList);
				myLeftSpinnerArrayAdapter.notifyDataSetChanged();
				
				myRightSpinnerArrayAdapter.clear();
				myRightSpinnerArrayAdapter.addAll(myDragonList);
				myRightSpinnerArrayAdapter.notifyDataSetChanged();
				// Both selections go back to the first row, because old positions may not exist in
				// the new list.
				mSpinnerLeft.setSelection(0);
				mSpinnerRight.setSelection(0);
			}
		});
		
		mBreed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSimulatorBreedingResults();
			}
		});
		
		// Each selection replaces the parent used by the next breed.
		mSpinnerLeft.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parentView,
		        View selectedItemView, int position, long id) {
		        mLeftDragon = dragonList.get(position);
		    }

            @Override
			public void onNothingSelected(AdapterView<?> parentView) {
		    }

		});
		
		mSpinnerRight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
			public void onItemSelected(AdapterView<?> parentView,
		        View selectedItemView, int position, long id) {
		        mRightDragon = dragonList.get(position);
		    }

            @Override
			public void onNothingSelected(AdapterView<?> parentView) {
		    }
		});
		
		mListView = (ListView) v.findViewById(R.id.results_list);
		
		return v;
	}
	
	/**
	 * Spends a use and starts the breeding task. Ad-removal buyers skip both the counting and the
	 * parent check. With uses left and both parents chosen, the stored count drops before the task
	 * runs; for example 3 stored uses become 2 and the label reads 2/5. With 0 uses only a toast
	 * is shown. With uses left but a parent missing, nothing happens.
	 */
	private void getSimulatorBreedingResults() {
		int pUses = mPrefs.getInt("uses", 5);
		boolean removeAdsPurchased = mPrefs.getBoolean(FragmentPurchase.REMOVE_ADS_PURCHASED, false);
		
		if (removeAdsPurchased) {
			new GetBreedingTask().execute();
		} else if (pUses > 0 && mLeftDragon != null && mRightDragon != null) {
			int uses = pUses - 1;
			mPrefs.edit().putInt("uses", uses).apply();
			mUsesLeft.setText(uses + "/5");
			// Starts a countdown only when none is running, so repeated breeds don't restart the
			// interval already counting.
			if (!mIsCounterRunning) {
				mIsCounterRunning = true;
				restartTimer();
				// countdown_start is stamped when a new countdown begins, and by restartTimer for each
				// interval. onResume measures elapsed time from this value.
				Date currentTime = Calendar.getInstance().getTime();
				long now = currentTime.getTime();
				mPrefs.edit().putLong("countdown_start", now).apply();
			}
			new GetBreedingTask().execute();
		} else if (pUses == 0) {
			Toast.makeText(getContext(), "Please, wait to get more uses or watch an ad.", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getResources().getString(R.string.menu_breeding_simulator));
		
 		// Stays 5 when the stored uses are already full, so no timer is started below.
 		int uses = 5;
		int pauseUses = mPrefs.getInt("uses", 5);
		// Left at 300000 only when no elapsed time was measured; the check further down treats
		// that value as a full interval.
		long diff = 300000;
		if (pauseUses < 5) { // Hay menos de 5 usos
			// Take the Time diff to know how much time has passed
			Date currentTime = Calendar.getInstance().getTime();
			// Convert current time to long
			long now = currentTime.getTime();
			// Take the default value of now if countdown_start not found in the SharedPreferences
			long countdownStart = mPrefs.getLong("countdown_start", now);
			// Difference between countdown_start and now. Countdown running
			diff = now - countdownStart;
			// Uses regained while the App was paused
			int usesWhilePaused = (int) (diff / 300000);
			// Example: 2 stored uses and a countdown_start 12 minutes old give diff 720000 and
			// usesWhilePaused 2, so uses becomes 4. countdown_start then moves 600000 ms later,
			// and the 120000 ms already spent in the current interval still count.
			if (pauseUses + usesWhilePaused >= 5) {
				uses = 5;
			} else {
				uses = pauseUses + usesWhilePaused;
			}
			
			// countdown_start moves on by the intervals given back, so none is given twice.
			mPrefs.edit().putInt("uses", uses).putLong("countdown_start", countdownStart + usesWhilePaused * 300000L).apply();
			mUsesLeft.setText(uses + "/5");
			// Full again, so the time label shows zero and no timer is started.
			if (uses == 5) {
				mTimeLeft.setText(String.format("%1$dm %2$ds", 0, 0));
			}
		}
		
		// No elapsed time tracked, so count down the full interval.
		if (diff == 300000) {
			diff = 0;
		}
		// Counts down only the remainder of the current interval. For example, a countdown started
		// 7 minutes ago gives diff = 420000, so this timer runs 180000 ms (3m 0s).
		mCountDownTimer = new CountDownTimer(300000 - diff % 300000, 1000) {
			// Turns the remaining milliseconds into whole minutes and seconds; 125400 gives 125 s,
			// shown as 2m 5s.
			public void onTick(long millisUntilFinished) {
				minutes = (int) (millisUntilFinished / 1000) / 60;
		        seconds = (int) (millisUntilFinished / 1000) % 60;
				mTimeLeft.setText(String.format("%1$dm %2$ds", minutes, seconds));
			}
			
			// Adds one use, capped at 5, and chains restartTimer for another full interval while
			// uses are still short.
			public void onFinish() {
				mTimeLeft.setText(String.format("%1$dm %2$ds", 0, 0));
				int onFinishUses = mPrefs.getInt("uses", 5) + 1;
				if (onFinishUses > 5)
					onFinishUses = 5;
				mPrefs.edit().putInt("uses", onFinishUses).apply();
				mUsesLeft.setText(onFinishUses + "/5");
				if (onFinishUses < 5) {
					restartTimer();
				} else {
					mIsCounterRunning = false;
				}
			}
		};
		// The timer is built on every resume but started only while uses are short.
		if (uses < 5) {
			mIsCounterRunning = true;
			mCountDownTimer.start();
		}
		
		// Requests a new ad when none is held or the held one has expired.
		if (ad == null || ad.isExpired()) {
			AdColony.requestInterstitial(getResources().getString(R.string.adcolony_zone_id), adColonyListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The countdown stops while paused; onResume starts it again from countdown_start.
		if (mCountDownTimer != null)
			mCountDownTimer.cancel();
		mIsCounterRunning = false;
	}
	
	/**
	 * Starts a fresh full 300000 ms countdown with the same finish rule as onResume: add one
	 * capped use, then chain again while uses are short.
	 */
	private void restartTimer() {
		mCountDownTimer = new CountDownTimer(300000, 1000) {
			public void onTick(long millisUntilFinished) {
				minutes = (int) (millisUntilFinished / 1000) / 60;
		        seconds = (int) (millisUntilFinished / 1000) % 60;
				mTimeLeft.setText(String.format("%1$dm %2$ds", minutes, seconds));
			}
			
			public void onFinish() {
				mTimeLeft.setText(String.format("%1$dm %2$ds", 0, 0));
				int onFinishUses = mPrefs.getInt("uses", 5) + 1;
				if (onFinishUses > 5)
					onFinishUses = 5;
				mPrefs.edit().putInt("uses", onFinishUses).apply();
				mUsesLeft.setText(onFinishUses + "/5");
				if (onFinishUses < 5) {
					// Another full 300000 ms interval, with its own countdown_start.
					restartTimer();
				} else {
					mIsCounterRunning = false;
				}
			}
		};
		// Stamped before the timer starts, so a pause right afterwards measures from the start of
		// this interval.
		mPrefs.edit().putLong("countdown_start", Calendar.getInstance().getTime().getTime()).apply();
		mCountDownTimer.start();
	}
	
	/**
	 * Fetches the breeding results for the two selected parents. It hands onPostExecute a list,
	 * which is empty when a parent is missing, or null when the request or its response fails.
	 */
	public class GetBreedingTask extends AsyncTask<String, Void, List<Dragon>> {
		@Override
		protected List<Dragon> doInBackground(String... params) {
			List<Dragon> dragons = new ArrayList<Dragon>(); 
	        HttpURLConnection urlConnection = null;
	        try {
	        	// With a parent missing, no request is made and the empty list is returned.
	        	if (mLeftDragon != null && mRightDragon != null) {
	        		StringBuilder builder = new StringBuilder();
				    String url = mPrefs.getString("server_url", "https://simulator.example") + "/resources/Dragons/Breeding?parent1=" + mLeftDragon.getId() + "&parent2=" + mRightDragon.getId();
				    Context context = getContext();
				    if (Utils.isLoggedIn("GetBreedingTask") && !Utils.getUserId(context).isEmpty()) {
				    	String userId = Utils.getUserId(context);
				    	url += "&user_id=" + userId;
					    User user = Utils.getLoggedUser(context);
					    // Each optional identity field is appended only when it is non-empty.
					    if (user != null && !user.getFacebookId().isEmpty()) {
				    		url += "&facebook_id=" + user.getFacebookId();
				    	}
					    String accessToken = Utils.getAccessToken();
					    if (!accessToken.isEmpty()) {
					    	url += "&access_token=" + accessToken;
					    }
					    url += "&os=Android";
					    String androidId = Settings.Secure.getString(context.getContentResolver(),
					    	    Settings.Secure.ANDROID_ID); 
					    url += "&vendor_id=" + androidId;
				    }
		            URL uri = new URL(url);
		            urlConnection = (HttpURLConnection) uri.openConnection();
		            // An HTTP error status makes getInputStream throw, which ends in the catch and
		            // returns null.
		            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		            String line;
		            while ((line = reader.readLine()) !=null)
		                builder.append(line);
		            
		            JSONObject jsonObj = new JSONObject(builder.toString());
			        // The response must hold a top-level "dragons" array. A missing field throws
			        // into the catch below, which drops the dragons parsed before the failure.
			        JSONArray jsonArray = jsonObj.getJSONArray("dragons");
			        int length = jsonArray.length();
			        for(int i = 0; i < length; i++) {
			            JSONObject drag = jsonArray.getJSONObject(i);  
			            Dragon dragon = new Dragon();
			            // Every key is required; one missing or mistyped field in any entry fails
			            // the whole list.
			            dragon.setId(drag.getInt("id"));
			            dragon.setFeatured(drag.getBoolean("featured"));
			            dragon.setFeaturedDate(drag.getString("featuredDate"));
			            dragon.setLimited(drag.getBoolean("limited"));
			            dragon.setExpired(drag.getBoolean("expired"));
			            dragon.setName(drag.getString("name"));
			            dragon.setIconUrl(drag.getString("iconUrl"));
			            dragon.setEggUrl(drag.getString("eggUrl"));
			            dragon.setIncubationTime(drag.getInt("incubationTime"));
			            JSONArray elementIds = drag.getJSONArray("elementIds");
			            int numElements = elementIds.length();
			            ArrayList<Element> dragonElements = new ArrayList<Element>();
				        // Elements are built with only their ids here; the finished list is then
				        // passed to the database manager's setElements.
				        for (int j = 0; j < numElements; j++) {
				        	Element ele = new Element();
				        	ele.setId(elementIds.getInt(j));
				        	dragonElements.add(ele);
				        }
				        dragon.setElements(dragonElements);
			            dragons.add(dragon);
			        }
			        
			        mApp.getMyDatabaseManager().setElements(dragons);
	        	}
	        }
	        catch( Exception e) {
	            e.printStackTrace();
	            // Null tells onPostExecute that the request or the parse failed, as distinct from
	            // an empty result.
	            dragons = null;
	        }
	        finally {
	            // Runs on success and on failure, so the connection is always released.
	            if (urlConnection != null)
	                urlConnection.disconnect();
	        }
	        return dragons;
	    }
		
		@Override
	    protected void onPostExecute(List<Dragon> result) {
			if (getActivity() != null) {
				// A failed request shows a message and no results.
				if (result == null) {
					Toast.makeText(getActivity(), "The breeding results could not be loaded. Please, try again.", Toast.LENGTH_LONG).show();
					result = new ArrayList<Dragon>();
				}
				mAdapter = new BreedingSimulatorResultAdapter(getActivity(), R.layout.breeding_simulator_result_row, result);
			}
		    mListView.setAdapter(mAdapter);
		    
		    // Tapping a result swaps in that dragon's detail fragment and adds it to the back
		    // stack, so Back returns here with the results still listed.
		    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, final View view,
		            int position, long id) {
		            final Dragon drag = (Dragon) mListView.getItemAtPosition(position);
		    		FragmentManager fm = getActivity().getSupportFragmentManager();
		    		Fragment newFragment = FragmentDragon.newInstance(drag.getId());
		    		FragmentTransaction transaction = fm.beginTransaction();
		    		transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		    		transaction.replace(R.id.content_frame, newFragment);
		    		transaction.addToBackStack(null);
		    		transaction.commit();
		        }
		    });
			super.onPostExecute(result);
	    }
	}
}
