/*
 * Shows the accounts for a date range and a set of counters. onResume takes the start and end
 * dates and the counter id array from the launching intent, and leaves the screen when they are
 * unusable. Otherwise it shows the progress bar and starts LoadAccountsTask. showAccounts posts a
 * row list to the UI thread through AccountsListUpdater. The popup menu handler does nothing while
 * adapter is null.
 */
package com.galrelix.counters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists accounts for the date range and counter ids passed in the starting intent. The header
 * buttons and the popup menu drive selection.
 */
public class SelectAccountsActivity extends Activity implements PopupMenu.OnMenuItemClickListener
	{
		private final String logTag = "SelectCountersActivity";
		private final boolean logEnabled = true;

		ListView listView;

		ProgressBar progressBar;

		TextView emptyView;

		private TextView titleView;
		private ImageButton backButton;
		private ImageButton menuButton;
		private Button exportButton;

		AccountsAdapter adapter;

		/**
		 * Filled in onResume from the intent; startDate and endDate keep their previous values
		 * when the intent lacks that extra.
		 */
		long[] counterIds;
		long startDate;
		long endDate;

		@SuppressWarnings("unchecked")
		private void loadAccounts()
			{
				// The progress bar is made visible before the task starts, so it shows for the
				// whole load.
				progressBar.setVisibility(View.VISIBLE);

				new LoadAccountsTask(this).execute((Void) null);

			} //*** loadAccounts ***//

		final void showAccounts(List accountItems)
			{
				// runOnUiThread runs the updater at once when already on the UI thread and queues
				// it otherwise, so a background caller may use this.
				runOnUiThread(new AccountsListUpdater(this, accountItems));

			} //*** showAccounts ***//

		@Override
		public void onBackPressed()
			{
				super.onBackPressed();

				finish();

			} //*** onBackPressed ***//

		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);

				setRequestedOrientation(MainActivity.portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				setContentView(R.layout.activity_selcnt);

				titleView = (TextView) findViewById(R.id.header_title);
				titleView.setText(R.string.title_activity_selacc);

				backButton = (ImageButton) findViewById(R.id.b_title_back);
				backButton.setOnClickListener(new AccountsBackClickListener(this));

				menuButton = (ImageButton) findViewById(R.id.b_title_menu);
				menuButton.setOnClickListener(new AccountsMenuClickListener(this));

				progressBar = (ProgressBar) findViewById(R.id.progressBar);

				listView = (ListView) findViewById(R.id.counter_list);
				emptyView = (TextView) findViewById(R.id.no_counters);

				exportButton = (Button) findViewById(R.id.b_export);
				exportButton.setOnClickListener(new AccountsNextClickListener(this));

			} //*** onCreate ***//

		@Override
		public boolean onMenuItemClick(MenuItem menuItem)
			{
				boolean result = false;
				ArrayList<AccountItem> accountItems;

				if (adapter != null)
					{
						// Each case sets the selected flag on the items adapter.copyItems()
						// returns; an unknown menu id leaves result false, so nothing is redrawn
						// and the click is reported unhandled.
						switch (menuItem.getItemId()) {
							case R.id.select_all: {
								accountItems = adapter.copyItems();

								for (AccountItem item : accountItems)
									{
										item.selected = true;
									}

								result = true;
							}

							break;

							case R.id.select_none: {
								accountItems = adapter.copyItems();

								for (AccountItem item : accountItems)
									{
										item.selected = false;
									}

								result = true;
							}

							break;

							case R.id.select_inverse: {
								accountItems = adapter.copyItems();

								for (AccountItem item : accountItems)
									{
										item.selected = !item.selected;
									}

								result = true;
							}

							break;
						}

						if (result)
							adapter.notifyDataSetChanged();
					}

				return (result);

			} //*** onMenuItemClick ***//

		@Override
		public void onResume()
			{
				super.onResume();

				Intent intentStart = getIntent();

				if (intentStart.hasExtra("start"))
					startDate = intentStart.getLongExtra("start", 0);
				if (intentStart.hasExtra("end"))
					endDate = intentStart.getLongExtra("end", 0);

				// A zero date or a start after the end closes the screen; equal dates pass.
				if (startDate == 0 || endDate == 0 || startDate > endDate)
					{
						if (logEnabled)
							Log.w(logTag, "Wrong dates: " + startDate + " or " + endDate);

						onBackPressed();
					}

				else
					{
						// The ids of the chosen counters arrive under "c_list", as on the counter
						// screens.
						counterIds = intentStart.getLongArrayExtra("c_list");
						// A missing or empty id array also closes the screen, and the return keeps
						// loadAccounts from running.
						if (counterIds == null || counterIds.length == 0)
							{
								onBackPressed();
								return;
							}

						// Runs on every resume, so coming back to this screen reloads the list.
						loadAccounts();
					}

			} //*** onResume ***//

	} //** SelectAccountsActivity ***//
