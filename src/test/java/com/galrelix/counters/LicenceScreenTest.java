/*
 * Robolectric test of CheckActivity opened from the main menu with no licence. It checks the
 * status texts and the dialog shown on opening. Sending without a device id must show an error and
 * keep the screen open. Once the shadow TelephonyManager has an id, sending must start a chooser
 * around an ACTION_SEND mail that carries the request line, and must close the screen. Help must
 * open the help_url resource with ACTION_VIEW. A fresh screen is opened from the menu before each
 * of these steps.
 */
package com.galrelix.counters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Job 13: the licence screen, unlicensed. */
@RunWith(RobolectricTestRunner.class)
public class LicenceScreenTest {

    private static CheckActivity open(ActivityController<MainActivity> main) {
        // Fires the licence menu item; Ui.next then starts the CheckActivity that the main screen
        // requested.
        main.get().onMenuItemClick(new RoboMenuItem(R.id.action_license));
        return Ui.next(main.get(), CheckActivity.class).get();
    }

    @Test
    public void licenceScreenShowsStatusRequestAndHelp() {
        ActivityController<MainActivity> main = Ui.main();
        CheckActivity check = open(main);
        assertEquals(View.VISIBLE, check.noText.getVisibility());
        assertEquals(View.GONE, check.yesText.getVisibility());
        assertEquals("Нет действующей лицензии", ((MessageDialog) Ui.dialog(check, "del_rep")).message);

        check.sendButton.performClick();
        assertEquals("Не удалось получить идентификатор устройства", ((MessageDialog) Ui.dialog(check, "no_id")).message);
        assertFalse(check.isFinishing());

        // Set before reopening, so the next screen finds a device id when it sends.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        check = open(main);
        check.sendButton.performClick();
        Intent chooser = shadowOf(check).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The request line sits between two "--" lines in the mail text, and ends with the device
        // id and the fields after it.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("--\n#ESXML80020#356938035643809#00000000#0#1#\n--"));
        assertTrue(check.isFinishing());

        check = open(main);
        check.helpButton.performClick();
        Intent help = shadowOf(check).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(check.getString(R.string.help_url), help.getDataString());
    }
}
