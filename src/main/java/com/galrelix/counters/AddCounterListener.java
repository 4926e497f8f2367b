/*
 * Handles the confirm click on InfoActivity's new-counter form. It reads the form rows by index
 * and stops with an error dialog at the first failed check: empty serial, empty code, serial
 * already stored, then a bad IP address or port when IP use is on. Otherwise it saves the counter
 * through MainActivity.counterStore and looks it up again by serial to get its row id. It then
 * turns the screen into the normal info view and goes back, handing the id over in
 * InfoActivity.pendingCounterId.
 */
package com.galrelix.counters;

import android.view.View;
import android.widget.SimpleAdapter;

class AddCounterListener implements View.OnClickListener
	{
		final InfoActivity activity;

		AddCounterListener(InfoActivity activity)
			{
				this.activity = activity;

			} //*** AddCounterListener constructor ***//

		@Override
		public void onClick(View v)
			{
				// Row indexes follow the order InfoItemsLoader builds: 0 serial, 1 code, 2
				// company, 3 inn, 4 location, 6 to 13 the connection fields; row 5 is not read
				// here.
				String serial = activity.getMessage(0);
				String code = activity.getMessage(1);

				if (serial.isEmpty())
					{
						MessageDialog dlg = new MessageDialog(activity.getString(R.string.dlg_error_h), activity.getString(R.string.dlg_wrong_serial));
						dlg.show(activity.getFragmentManager(), "no_sn");
					}

				else if (code.isEmpty())
					{
						MessageDialog dlg = new MessageDialog(activity.getString(R.string.dlg_error_h), activity.getString(R.string.dlg_wrong_code));
						dlg.show(activity.getFragmentManager(), "no_code");
					}

				else if (MainActivity.counterStore.findCounter(0, serial, null, null, null) != null)
					{
						MessageDialog dlg = new MessageDialog(activity.getString(R.string.dlg_error_h), activity.getString(R.string.dlg_counter_exist));
						dlg.show(activity.getFragmentManager(), "no_cnt");
					}

				else
					{
						String company = activity.getMessage(2);
						String inn = activity.getMessage(3);
						String location = activity.getMessage(4);
						int netAddr = activity.getIntMessage(6);
						int secLevel = activity.getIntMessage(7);
						int password = activity.getIntMessage(8);
						int tc = activity.findItemIndex(9, R.string.option_list);
						int counterType = activity.findItemIndex(10, R.string.counters_list);
						int ipUse = activity.findItemIndex(11, R.string.option_list);
						String ipAdr = activity.getMessage(12);
						int ipPort = activity.getIntMessage(13);

						// IP address and port are checked only when IP access is enabled
						if (ipUse > 0)
							{
								if (CounterStore.parseIpBytes(ipAdr) == null)
									{
										MessageDialog dlg = new MessageDialog(activity.getString(R.string.dlg_error_h), "Неверный IP адрес");
										dlg.show(activity.getFragmentManager(), "wrong_ip_adr");
										return;
									}

								// Only ports 1 to 65535 pass, so the default row value 0 is
								// rejected, as is 70000.
								if (ipPort <= 0 || ipPort > 65535)
									{
										MessageDialog dlg = new MessageDialog(activity.getString(R.string.dlg_error_h), "Неверный номер IP порта");
										dlg.show(activity.getFragmentManager(), "wrong_ip_port");
										return;
									}
							}

						boolean added = MainActivity.counterStore.saveCounter(0, serial, inn, location, company, netAddr, secLevel, password, tc, counterType, code, ipUse, ipAdr, ipPort);

						boolean done = false;

						if (added)
							{
								// The save result carries no id, so the new record is found by
								// serial; if that lookup returns null, the add is reported as
								// failed even though saveCounter returned true.
								Counter record = MainActivity.counterStore.findCounter(0, serial, null, null, null);

								if (record != null)
									{
										activity.counterId = record.rowId;
										done = true;
									}
							}

						if (!done)
							{
								MessageDialog dlg = null;

								int maxCount = License.getCount();
								int counterCount = MainActivity.counterStore.countCounters("_id", false);

								// A license count above zero caps stored counters: with maxCount
								// 10 and 10 counters stored, the license dialog replaces the
								// generic error; a count of 0 or less never shows it.
								if (maxCount > 0 && counterCount >= maxCount)
									{
										dlg = new MessageDialog(activity.getString(R.string.license), activity.getString(R.string.license_max_counters));
									}

								else
									{
										dlg = new MessageDialog(activity.getString(R.string.dlg_error_h), activity.getString(R.string.dlg_cant_add_counter));
									}

								dlg.show(activity.getFragmentManager(), "add_cnt_err");
							}

						else
							{
								// Success switches the form to the info view: header, read and
								// report buttons, and a fresh adapter over the same infoItems.
								activity.headerText.setText(R.string.title_activity_info);

								activity.readButton.setText(R.string.btn_read);
								activity.readButton.setOnClickListener(activity.readClickListener);

								activity.reportButton.setText(R.string.btn_report);
								activity.reportButton.setOnClickListener(activity.reportClickListener);

								activity.adapter = new SimpleAdapter(activity, activity.infoItems, R.layout.item2lines, new String[] { "name", "message" }, new int[] { R.id.name, R.id.value });

								activity.infoList.setAdapter(activity.adapter);

								// add_new is removed from the intent, and pendingCounterId is set
								// before onBackPressed so the static value is in place as this
								// screen closes.
								activity.getIntent().removeExtra("add_new");

								InfoActivity.pendingCounterId = activity.counterId;
								activity.onBackPressed();
							}
					}

			} //*** onClick ***//

	} //*** AddCounterListener class ***//
