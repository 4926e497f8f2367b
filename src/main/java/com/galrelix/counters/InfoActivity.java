package com.galrelix.counters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoActivity extends Activity {
		
	// a 'static' return value
	static long pendingCounterId = -1;
	final int nameColumn = 1;
	final int messageColumn = 2;
	final private String nameKey = "name";
	final private String messageKey = "message";

	private final boolean readOnly = false;  

	boolean resultReady, isNewCounter;
	long counterId;
	List infoItems;
	SimpleAdapter adapter;
	ListView infoList;
	/**
	 * This holds a new counter's infoItems across onPause and is cleared together with
	 * pendingCounterId on back.
	 */
	static List cachedItems = null;
	
	private long startDate, endDate;

	// main buttons	
	Button readButton, reportButton;
	View.OnClickListener readClickListener = new ReadClickListener(this);
	View.OnClickListener reportClickListener = new ReportClickListener(this);
	
	// 'add new' buttons	
	private View.OnClickListener cancelClickListener = new InfoCancelClickListener(this);
	private View.OnClickListener saveClickListener = new AddCounterListener(this);
	// header widgets
	TextView headerText;
	private ImageButton backButton;
	private ImageButton menuButton;
	
	/**
	 * Returns 0 when the message is empty or not an integer.
	 */
	final int getIntMessage(int position) {
		String s = getMessage(position);
		int ret = 0;
		try {
			ret = Integer.parseInt(s);
		} catch(NumberFormatException e) {
		}	
		return ret;
	}
	
	// index of the item's value in a ';'-separated string resource, or -1 if absent
	int findItemIndex(int position, int listRes) {
		// t must start with ';' and end each item with ';', since the first character is always
		// skipped as a separator. For t ";a;b;c;" and message "b" the result is 1.
		String s = getMessage(position);
		String t = getString(listRes);
		int pos = 0;
		int ret = 0;
		while(true) {
			int p = t.indexOf(';', pos+1);
			// indexOf returns -1 once no ';' is left, so a message not in the list yields -1.
			if(p <= 0) {
				ret = -1;
				break;
			}
			String u = t.substring(pos+1, p);
			if(s.equals(u))
				break;
			ret++;
			pos = p;
		}
		return ret;
	}
	
	private int parseIntOr(String s, int r) {
		// On bad text this logs it and falls back to r.
		int ret = r;
		try {
			ret = Integer.parseInt(s);
		} catch(NumberFormatException e) {
			Log.w(InfoActivity.class.getSimpleName(), "Wrong integer value: "+s+"\n"+e.getMessage());
		}
		return ret;
	}
	
   	  /**
     * Get value of item in infoList.
     *
     * @param pos Get item index
     * @return String value of item at index position {@code pos}
     */
	final String getMessage(int pos) {
		// This never returns null: a missing list, an index out of range, a null item or a null
		// message all give an empty string.
		if(infoItems == null)
			return ""; 
		if(pos < 0 || pos >= infoItems.size())
			return "";
		Map item = (Map)infoItems.get(pos);
		if(item == null)
			return "";
		String s = (String)item.get(messageKey);
		if(s == null)
			s = "";
		return s;
	}
	
	/**
	 * Creates standard HashMap with type as key and message as value.
   *
	 * @param type this is shown in property column
	 * @param message this is shown in value column
	 * @return HashMap to be added to list
	 */
	Map createItem(int type, String message) {
		// The label is the resolved string resource 'type', and the value is stored as given.
		Map st = new HashMap(2);
   	st.put(nameKey, getString(type));
   	st.put(messageKey, message);
   	return st;		
	}	
	// loads the list for a new counter on the UI thread
	private void refreshList() {
		runOnUiThread(new InfoItemsLoader(this));
	}
	/**
	 * Stores counter property in database and updates UI.
   *
	 * @param position property index in the list
	 * @param prop value to be stored
	 * @param pos in case of {@code prop} being string array, this is position in that array
	 */
	final void updateCounter(int position, String prop, int pos) {
		// try to update database
		String serial = null;
		String code = null;
		String ipAdr = null;
		String name = null;
		String location = null;
		int addr = -1;
		int level = 0;
		int cType = -1;
		int useIp = -1;
		int psw = -1;
		String inn = null;
		int useTc = -1;
		int ipPort = -1;
		// Only the argument for 'position' is set, and every other one keeps its initial null, -1
		// or, for level, 0. Position 5 and anything above 13 return with no change. Positions
		// 9 to 11 store the array index 'pos', while the list shows 'prop'.
		switch(position) {
		case 0:
			serial = prop;
			break;
		case 1:
			code = prop;
			break;
		case 2:
			name = prop;
			break;
		case 3:
			inn = prop;
			break;
		case 4:
			location = prop;
			break;
		case 6:
			addr = parseIntOr(prop, -1);
			break;
		case 7:
			level = parseIntOr(prop, 0);
			break;
		case 8:
			psw = parseIntOr(prop, -1);
			break;
		case 9:
			useTc = pos;
			break;
		case 10:
			cType = pos;
			break;
		case 11:
			useIp = pos;
			break;
		case 12:
			ipAdr = prop;
			break;
		case 13:
			ipPort = parseIntOr(prop, -1);
			break;
		default:
			return;
		}
		// in case of new counter, nothing to update
		boolean done = isNewCounter ? true : MainActivity.counterStore.saveCounter(counterId, serial, inn, location, name, addr, level, psw, useTc, cType, code, useIp, ipAdr, ipPort);
		// if update successful then update list
		if(done) {
			// A new counter skips the store and only updates the list. 'position' must be a valid
			// index into infoItems.
			Map item = (Map)infoItems.get(position);
			item.put(messageKey, prop);
			infoItems.set(position, item);
			runOnUiThread(new AdapterRefresher(this));
		} else {
			// there was an error - report to user
			MessageDialog errmsg = new MessageDialog(getString(R.string.dlg_error_h), getString(R.string.dlg_cant_update_counter), true);
			errmsg.show(this.getFragmentManager(), "upd_cnt_err");				
		}
	}
	
	/**
	 * Data update procedure.
   *
	 */
	private void refreshView() {
		runOnUiThread(new InfoListLoader(this));        
	}

  /**
   * Clears the static state when the activity is collected.
   *
   */
	@Override
    protected void finalize() {
		pendingCounterId = -1;
		cachedItems = null;
	}

	/**
   * Captures the date range from GetDateActivity; ReadActivity is then started in onResume.
   *
   */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
    	// Only request code 1 with RESULT_OK is handled; other codes and cancelled results are
    	// ignored.
    	if(resultCode == Activity.RESULT_OK && requestCode == 1) {
  		counterId = GetDateActivity.counterId;
    		startDate = CounterStore.dateToKey(result.getStringExtra("date_start"));
    		endDate = CounterStore.dateToKey(result.getStringExtra("date_end"));
    		// ReadActivity is started from onResume, which runs after this callback.
    		resultReady = true;
    	}
    }
    
	@Override
	public void onBackPressed() {
        super.onBackPressed();
        // Clearing the statics lets the next launch go by its own intent.
        pendingCounterId = -1;
        cachedItems = null;
    	finish();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(MainActivity.portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);		
        setContentView(R.layout.activity_info);
		headerText = (TextView)findViewById(R.id.header_title);
		headerText.setText(R.string.title_activity_info);
		backButton = (ImageButton)findViewById(R.id.b_title_back);
		backButton.setOnClickListener(new InfoBackClickListener(this));
		menuButton = (ImageButton)findViewById(R.id.b_title_menu);
		menuButton.setVisibility(View.INVISIBLE);        
        infoList = (ListView)findViewById(R.id.info_list);
		infoList.setOnItemClickListener(new InfoItemClickListener(this));
		readButton = (Button)findViewById(R.id.b_read);
		reportButton = (Button)findViewById(R.id.b_report);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only a new, unsaved counter keeps its list across the pause, not a closing screen.
		if(isNewCounter && !isFinishing())
			cachedItems = infoItems;
	}

	@Override
	public void onResume() {
		super.onResume();
       	if(resultReady) {
       		resultReady = false;
       		Intent i = new Intent(this, ReadActivity.class);
			i.putExtra("counter_id", counterId);
			i.putExtra("date_start", startDate);
			i.putExtra("date_end", endDate);
       		// Results for request code 2 are not handled in onActivityResult.
       		startActivityForResult(i, 2);
       	} else {
       		Intent i = getIntent();
       		isNewCounter = i.getBooleanExtra("add_new", false);
       		// New-counter mode applies only when no pending id is set, and the read and report
       		// buttons turn into cancel and save.
       		if(isNewCounter && pendingCounterId < 0) {
           		headerText.setText(R.string.add_counter);
           		readButton.setText(R.string.btn_cancel);
           		readButton.setOnClickListener(cancelClickListener);
           		reportButton.setText(R.string.btn_save);
           		reportButton.setOnClickListener(saveClickListener);
    			refreshList();
       		} else {
       			// use the pending id if one is set, else the one from the intent
       			if(pendingCounterId >= 0)
       				counterId = pendingCounterId;
       			else
           			counterId = i.getLongExtra("counter_id", -1);
           		// With neither a pending id nor a counter_id extra there is nothing to show.
           		if(counterId < 0)
           			finish();
           		else {
           			readButton.setOnClickListener(readClickListener);
           			reportButton.setOnClickListener(reportClickListener);
           			refreshView();
           		}
       		}
       	}
	}
}
