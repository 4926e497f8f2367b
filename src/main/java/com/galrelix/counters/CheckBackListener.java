/*
 * When the bound view is clicked, runs the back handling of the CheckActivity it was built with,
 * closing that screen.
 */
package com.galrelix.counters;

import android.view.View;

class CheckBackListener implements View.OnClickListener
	{
		final CheckActivity activity;

		CheckBackListener(CheckActivity activity)
			{
				this.activity = activity;

			} //*** CheckBackListener constructor ***//

		@Override
		public void onClick(View v)
			{
				activity.onBackPressed();

			} //*** onClick ***//

	} //*** CheckBackListener class ***//
