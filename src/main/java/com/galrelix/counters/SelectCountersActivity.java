/*
 * Lists counters for selection, either to export data for a date range or, when the intent sets
 * multi_read, to read several counters in one pass. onResume acts as a small state machine fed by
 * onActivityResult, which Android calls before onResume when a started screen returns. A dates
 * result sets datesPicked, and the next resume starts ReadActivity with the selected ids. A
 * ReadActivity result sets readDone, and the next resume reports how many counters were processed.
 * Any other resume loads the list again through LoadCountersTask, and showCounters brings rows to
 * the UI thread.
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

public class SelectCountersActivity extends Activity implements PopupMenu.OnMenuItemClickListener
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

		CounterAdapter adapter;

		long[] counterIds;
		long startDate;
		long endDate;

		/**
		 * requestDates answers carry date_start and date_end strings; requestCounters answers
		 * carry the processed ids in c_list.
		 */
		final int requestDates = 1;
		final int requestCounters = 2;

		/**
		 * The read range, converted by CounterStore.dateToKey and passed on to ReadActivity.
		 */
		private long readStartDate;
		private long readEndDate;

		/**
		 * datesPicked and readDone are one-shot flags consumed by the next onResume; readCount
		 * keeps the processed count for its dialog.
		 */
		boolean multiRead;
		private boolean datesPicked;
		private int readCount;
		private boolean readDone;

		@SuppressWarnings("unchecked")
		private void loadCounters()
			{
				progressBar.setVisibility(View.VISIBLE);

				new LoadCountersTask(this).execute((Void) null);

			} //*** loadCounters ***//

		final void showCounters(List counterItems)
			{
				runOnUiThread(new UpdateListRunnable(this, counterItems));

			} //*** showCounters ***//

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				if (resultCode == Activity.RESULT_OK && requestCode == requestDates)
					{
						readStartDate = CounterStore.dateToKey(data.getStringExtra("date_start"));
						readEndDate = CounterStore.dateToKey(data.getStringExtra("date_end"));

						datesPicked = true;
					}

				if (resultCode == Activity.RESULT_OK && requestCode == requestCounters)
					{
						long[] doneList = data.getLongArrayExtra("c_list");
						long id;
						// Each selected item whose id is in doneList is deselected: with selected
						// ids 3, 5 and 8 and doneList 5 and 8, only 3 stays selected and readCount
						// becomes 2.
						ArrayList<CounterItem> list = adapter.getSelectedItems();

						for (CounterItem item : list)
							{
								for (int i = 0; i < doneList.length; i++)
									{
										id = doneList[i];
										if (id == item.id)
											{
												item.selected = false;
												break;
											}
									}
							}

						readCount = doneList.length;
						readDone = true;
					}

			} //*** onActivityResult ***//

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
				titleView.setText(R.string.title_activity_selcnt);

				backButton = (ImageButton) findViewById(R.id.b_title_back);
				backButton.setOnClickListener(new CountersBackClickListener(this));

				menuButton = (ImageButton) findViewById(R.id.b_title_menu);
				menuButton.setOnClickListener(new CountersMenuClickListener(this));

				progressBar = (ProgressBar) findViewById(R.id.progressBar);

				listView = (ListView) findViewById(R.id.counter_list);
				emptyView = (TextView) findViewById(R.id.no_counters);

				exportButton = (Button) findViewById(R.id.b_export);
				exportButton.setOnClickListener(new CountersNextClickListener(this));

				// Both flags start false so the first resume takes the loading branch.
				datesPicked = false;
				readDone = false;

			} //*** onCreate ***//

		@Override
		public boolean onMenuItemClick(MenuItem menuItem)
			{
				boolean result = false;
				ArrayList<CounterItem> counterItems;

				if (adapter != null)
					{
						switch (menuItem.getItemId()) {
							case R.id.select_all: {
								counterItems = adapter.copyItems();

								for (CounterItem item : counterItems)
									{
										item.selected = true;
									}

								result = true;
							}

							break;

							case R.id.select_none: {
								counterItems = adapter.copyItems();

								for (CounterItem item : counterItems)
									{
										item.selected = false;
									}

								result = true;
							}

							break;

							case R.id.select_inverse: {
								counterItems = adapter.copyItems();

								for (CounterItem item : counterItems)
									{
										item.selected = !item.selected;
									}

								result = true;
							}

							break;

							// select_com selects the items whose enabled is false and select_ip
							// those whose enabled is true, each replacing the previous selection.
							case R.id.select_com: {
								counterItems = adapter.copyItems();

								for (CounterItem item : counterItems)
									{
										item.selected = !item.enabled;
									}

								result = true;
							}

							break;

							case R.id.select_ip: {
								counterItems = adapter.copyItems();

								for (CounterItem item : counterItems)
									{
										item.selected = item.enabled;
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

				if (datesPicked)
					{
						// Cleared first so a later resume does not start ReadActivity again.
						datesPicked = false;

						ArrayList<CounterItem> list = adapter.getSelectedItems();
						// The id array is rebuilt from the current selection, in the order
						// getSelectedItems returns.
						counterIds = new long[list.size()];
						int i = 0;

						for (CounterItem item : list)
							{
								counterIds[i++] = item.id;
							}

						Intent readActivity = new Intent(SelectCountersActivity.this, ReadActivity.class) //
								.putExtra("date_start", readStartDate) //
								.putExtra("date_end", readEndDate) //
								.putExtra("c_list", counterIds);

						startActivityForResult(readActivity, requestCounters);
					}

				else if (readDone)
					{
						readDone = false;

						// The list is redrawn only when something was processed, since an empty
						// doneList changed no selection.
						if (readCount > 0)
							adapter.notifyDataSetChanged();

						// The header is the attention title when at least one counter was
						// processed, and the error title when none was.
						MessageDialog dlg = new MessageDialog(getString(readCount > 0 ? R.string.dlg_attention_h : R.string.dlg_error_h), "Обработано счетчиков: " + readCount, false);
						dlg.show(getFragmentManager(), "read_done");
					}

				else
					{
						Intent intentStart = getIntent();

						startDate = intentStart.getLongExtra("start", 0);
						endDate = intentStart.getLongExtra("end", 0);
						// In multi_read mode the dates are not checked and the button is labelled
						// for reading.
						multiRead = getIntent().getBooleanExtra("multi_read", false);

						if (multiRead)
							{
								exportButton.setText(R.string.btn_read);
							}

						else
							{
								exportButton.setText(R.string.btn_export);

								if (startDate == 0 || endDate == 0 || startDate > endDate)
									{
										if (logEnabled)
											Log.w(logTag, "Wrong dates: " + startDate + " or " + endDate);

										onBackPressed();
										return;
									}
							}

						// Reached on the first resume and on any resume without a pending result,
						// so the list reloads each time.
						loadCounters();
					}

			} //*** onResume ***//

	} //** SelectCountersActivity ***//
