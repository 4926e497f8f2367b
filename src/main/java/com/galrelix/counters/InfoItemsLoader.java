/*
 * Fills InfoActivity's info list with a fresh set of fourteen rows holding default values, or once
 * with the rows kept in InfoActivity.cachedItems. It then wraps infoItems in a new SimpleAdapter
 * and sets it on infoList, so it must run on the UI thread.
 */
package com.galrelix.counters;

import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Map;

class InfoItemsLoader implements Runnable
	{
		final InfoActivity activity;

		InfoItemsLoader(InfoActivity activity)
			{
				this.activity = activity;

			} //*** InfoItemsLoader constructor ***//

		@Override
		public void run()
			{
				if (InfoActivity.cachedItems == null)
					{
						// Row order defines the indexes other code reads by, such as getMessage(0)
						// for the serial and getIntMessage(13) for the port in AddCounterListener.
						activity.infoItems = new ArrayList<Map>();

						activity.infoItems.add(activity.createItem(R.string.serial_number, ""));
						activity.infoItems.add(activity.createItem(R.string.code, ""));
						activity.infoItems.add(activity.createItem(R.string.company_title, ""));
						activity.infoItems.add(activity.createItem(R.string.inn, ""));
						activity.infoItems.add(activity.createItem(R.string.company_location, ""));
						activity.infoItems.add(activity.createItem(R.string.last_date, ""));
						activity.infoItems.add(activity.createItem(R.string.network_address, activity.getString(R.string.dft_net_addr)));
						activity.infoItems.add(activity.createItem(R.string.security_level, activity.getString(R.string.dft_sec_level)));
						activity.infoItems.add(activity.createItem(R.string.password, activity.getString(R.string.dft_sec_psw)));
						activity.infoItems.add(activity.createItem(R.string.use_tc, activity.getString(R.string.option_no)));
						activity.infoItems.add(activity.createItem(R.string.counter_type, activity.getString(R.string.counter_M230)));
						activity.infoItems.add(activity.createItem(R.string.use_ip, activity.getString(R.string.option_no)));
						activity.infoItems.add(activity.createItem(R.string.ip_adr, ""));
						activity.infoItems.add(activity.createItem(R.string.ip_port, "0"));
					}

				else
					{
						activity.infoItems = InfoActivity.cachedItems;
						// The cache is cleared after one use, so the next run builds default rows
						// unless items are cached again.
						InfoActivity.cachedItems = null;
					}

				// Keys name and message map to R.id.name and R.id.value in the item2lines layout.
				activity.adapter = new SimpleAdapter(activity, activity.infoItems, R.layout.item2lines, new String[] { "name", "message" }, new int[] { R.id.name, R.id.value });

				activity.infoList.setAdapter(activity.adapter);

			} //*** run ***//

	} //*** InfoItemsLoader class ***//
