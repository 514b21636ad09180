/*
 * Robolectric tests of pasted SMS text. One goes through the paste dialog end to end and reads
 * back the row saved by OfflinePastedMessagesStore. The others call SmsPasteParse.parse directly
 * with different date spellings. Expected times are built in the JVM's default time zone, except
 * in the ISO case, which is built in London time.
 */
package com.ixdavan.airlertmessagewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pasted SMS text: the paste dialog on the saved-messages screen and SmsPasteParse's rules. */
@RunWith(RobolectricTestRunner.class)
public class SmsPasteParseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calendar months count from 0, so March is passed as 3 and stored as 2. The result is in the
     * default time zone.
     */
    private static long local(int y, int mo, int d, int h, int mi) {
        return new GregorianCalendar(y, mo - 1, d, h, mi).getTimeInMillis();
    }

    @Test
    public void pasteDialog_storesClipboardTextWithItsSentTime() throws Exception {
        app.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("sms", "Tue 5 Mar 2024, 14:30\n\nBed 3 call\nRoom 2"));
        OfflineMessagesActivity a = Robolectric.buildActivity(OfflineMessagesActivity.class).setup().get();
        // The button opens the paste dialog, and its positive button then saves the clipboard text
        // set above.
        a.findViewById(R.id.offline_paste_sms_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper, so the row is stored before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject row = OfflinePastedMessagesStore.loadAll(app).getJSONObject(0);
        assertEquals("SMS · +447700900123", row.getString("hub_line"));
        // The leading date line leaves the body and is shown without its weekday.
        assertEquals("5 Mar 2024, 14:30", row.getString("when_display"));
        assertEquals(local(2024, 3, 5, 14, 30), row.getLong("sort_ms"));
        assertEquals("Bed 3 call\nRoom 2", row.getString("body"));
    }

    @Test
    public void ukSlashDashOrDotDate_andIsoLondonLine_areTakenOutOfTheBody() {
        SmsPasteParse.Result r = SmsPasteParse.parse(app, "Bed 3 call\n05-03-2024, 09:05");
        // The day comes first: 05-03-2024 is 5 March, not 3 May.
        assertEquals(local(2024, 3, 5, 9, 5), r.whenMs);
        assertEquals("Bed 3 call", r.body);
        // Dots and no comma before the time; a two-digit year.
        assertEquals(local(2024, 3, 5, 9, 5), SmsPasteParse.parse(app, "Bed 3 call\n05.03.2024 09:05").whenMs);
        // A two-digit year of 24 is read as 2024.
        assertEquals(local(2024, 3, 5, 9, 5), SmsPasteParse.parse(app, "Bed 3 call\n05/03/24, 09:05").whenMs);
        // The whole timestamp line is removed from the body, including the text after the time.
        r = SmsPasteParse.parse(app, "2024-07-01 12:00:00 Fall\nRoom 9");
        // The ISO form is read as London time. In July London is one hour ahead of UTC, so 12:00
        // here is 11:00 UTC.
        GregorianCalendar london = new GregorianCalendar(TimeZone.getTimeZone("Europe/London"));
        london.clear();
        london.set(2024, 6, 1, 12, 0, 0);
        assertEquals(london.getTimeInMillis(), r.whenMs);
        assertEquals("Room 9", r.body);
    }

    @Test
    public void timeLineAlone_blankAndDatelessText_keepTextAndDateNow() {
        // A date line with no other text is not taken out. It stays as the trimmed body.
        assertEquals("05/03/2024, 09:05", SmsPasteParse.parse(app, " 05/03/2024, 09:05 ").body);
        long before = System.currentTimeMillis();
        SmsPasteParse.Result blank = SmsPasteParse.parse(app, "  \n ");
        assertEquals("", blank.body);
        // With no date found, the time is taken when parsing, so it cannot be earlier than before.
        assertTrue(blank.whenMs >= before);
        // A bare time without a date does not count as a date line, so the text is kept whole and
        // only trimmed.
        SmsPasteParse.Result plain = SmsPasteParse.parse(app, " Bed 3 call\nat 14:30 ");
        assertEquals("Bed 3 call\nat 14:30", plain.body);
        assertTrue(plain.whenMs >= before);
    }
}
