/*
 * Shows the settings screen and applies changes one row at a time. applySetting writes rows 0 to 3
 * to the sender record through MainActivity.counterStore.saveSender. Rows 4 to 6 go to static
 * fields of MainActivity, which savePreferences stores. After that it updates the row's text in
 * items and posts an adapter redraw to the UI thread. onResume posts PopulateSetupRunnable each
 * time. A file path returned under request code 0 is handed to ImportResultCallback on a warning
 * dialog.
 */
package com.galrelix.counters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetupActivity extends Activity
	{
		private final String logTag = "SetupActivity";
		private final boolean debugFlag = false;

		ListView settingsList;
		SimpleAdapter adapter;

		List items;

		private final String keyName = "name";
		private final String keyMessage = "message";

		private TextView titleView;
		private ImageButton backButton;
		private ImageButton menuButton;
		private Button importButton;
		private Button exportButton;

		/**
		 * Builds the energy row text from the four enabledFlags, joined by commas. If no flag is
		 * set, flag 0 is switched on first, which changes MainActivity state; with flags false,
		 * true, false, true the result is the B label, a comma, then the D label.
		 */
		final String getEnergyOptions()
			{
				String energyOptions = "";

				int flagsCount = 0;
				for (int i = 0; i < 4; i++)
					if (MainActivity.enabledFlags[i])
						flagsCount++;

				if (flagsCount == 0)
					MainActivity.enabledFlags[0] = true;

				if (MainActivity.enabledFlags[0])
					energyOptions += getString(R.string.option_energy_A) + ",";

				if (MainActivity.enabledFlags[1])
					energyOptions += getString(R.string.option_energy_B) + ",";
				if (MainActivity.enabledFlags[2])
					energyOptions += getString(R.string.option_energy_C) + ",";
				if (MainActivity.enabledFlags[3])
					energyOptions += getString(R.string.option_energy_D) + ",";

				// Drops the comma left after the last label.
				if (energyOptions.length() > 1)
					energyOptions = energyOptions.substring(0, energyOptions.length() - 1);

				return (energyOptions);

			} //*** getEnergyOptions ***//

		final Map buildItem(int resId, String message)
			{
				// A row is a two-entry map: the resolved title under name and the value text under
				// message.
				Map map = new HashMap(2);

				map.put(keyName, getString(resId));
				map.put(keyMessage, message);

				return (map);

			} //*** buildItem ***//

		private void refreshItems()
			{
				// runOnUiThread runs the runnable at once when called on the UI thread, as it is
				// from onResume.
				runOnUiThread(new PopulateSetupRunnable(this));

			} //*** refreshItems ***//

		/**
		 * Applies one setting. position is also the row index in items, so the row order must match
		 * these cases.
		 */
		final void applySetting(int position, String name, int selectIndex, boolean[] checkList)
			{
				// Each case fills only what its row needs; sender arguments it leaves null reach
				// saveSender as null.
				String message = null;
				String senderInn = null;
				String portSettings = null;
				String summerTime = null;
				String senderName;

				// Items 0..3 are sender records, 4..6 are local preferences
				switch (position) {
					case 0:
						senderName = name;
						message = name;
						break;

					case 1:
						senderName = null;
						message = name;
						senderInn = name;
						break;

					case 2:
						// Any text other than the exact option_yes string stores "0".
						summerTime = name.equals(getString(R.string.option_yes)) ? "1" : "0";

						senderName = null;
						message = name;
						break;

					case 3:
						senderName = null;
						message = name;
						portSettings = name;
						break;

					case 4:
						// Any select index above 0 turns the flag on.
						MainActivity.gaEnabled = selectIndex > 0 ? true : false;
						senderName = null;
						message = getString(MainActivity.gaEnabled ? R.string.option_yes : R.string.option_no);
						break;

					case 5:
						// Index 0 picks 30, any other index 60.
						MainActivity.refreshPeriod = selectIndex == 0 ? 30 : 60;
						senderName = null;
						message = getString(MainActivity.refreshPeriod < 60 ? R.string.option_30m : R.string.option_60m);
						break;

					case 6:
						// checkList must hold at least four entries; each overwrites one enabled
						// flag before the text is rebuilt.
						for (int i = 0; i < 4; i++)
							MainActivity.enabledFlags[i] = checkList[i];

						senderName = null;
						message = getEnergyOptions();
						break;

					default:
						// Unknown positions change nothing and skip both saves.
						return;
				} //*** switch

				boolean isPreference = 4 <= position && position <= 6;

				if (isPreference)
					MainActivity.savePreferences();

				else if (!MainActivity.counterStore.saveSender(senderName, senderInn, portSettings, summerTime))
					{
						// A failed sender save leaves the row text unchanged and shows an error
						// instead.
						MessageDialog dlg = new MessageDialog(getString(R.string.dlg_error_h), getString(R.string.dlg_cant_update_sender), true);
						dlg.show(getFragmentManager(), "set_sender_err");

						return;
					}

				// The row map is edited in place; position must be a valid index into items.
				Map map = (Map) items.get(position);
				map.put(keyMessage, message);
				items.set(position, map);

				// The redraw is posted through runOnUiThread, so this method also works when
				// called off the UI thread.
				runOnUiThread(new NotifyAdapterRunnable(this));

			} //*** applySetting ***//

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				// Only request code 0 is handled; a result without file_path is ignored.
				if (resultCode == Activity.RESULT_OK && requestCode == 0)
					{
						if (data.hasExtra("file_path"))
							{
								File file = new File(data.getStringExtra("file_path"));

								String title = getString(R.string.warning_import_h);
								String message = getString(R.string.warning_import_m);

								MessageDialog dlg = new MessageDialog(title, message, true);
								dlg.setCallback(new ImportResultCallback(this, file, title));
								dlg.show(getFragmentManager(), "import");
							}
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

				setContentView(R.layout.activity_setup);

				titleView = (TextView) findViewById(R.id.header_title);
				titleView.setText(R.string.title_activity_setup);

				backButton = (ImageButton) findViewById(R.id.b_title_back);
				backButton.setOnClickListener(new SetupBackClickListener(this));

				menuButton = (ImageButton) findViewById(R.id.b_title_menu);
				// The menu button keeps its place in the header but is hidden.
				menuButton.setVisibility(View.INVISIBLE);

				settingsList = (ListView) findViewById(R.id.setup_list);
				settingsList.setOnItemClickListener(new SetupItemClickListener(this));

				importButton = (Button) findViewById(R.id.b_import);
				importButton.setOnClickListener(new ImportClickListener(this));

				exportButton = (Button) findViewById(R.id.b_export);
				exportButton.setOnClickListener(new ExportClickListener(this));

			} //*** onCreate ***//

		@Override
		public void onResume()
			{
				super.onResume();

				refreshItems();

			} //*** onResume ***//

	} //*** SetupActivity class ***//
