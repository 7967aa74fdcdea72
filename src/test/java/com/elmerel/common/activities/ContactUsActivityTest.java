/*
 * Robolectric tests of the contact form: one reaches ContactUsActivity from Home's tile, sends a
 * filled form to the replacement server and checks that closing the success dialog finishes the
 * form with RESULT_OK, and one checks the validation messages. The fill helper writes all three
 * fields and the send helper taps send and reads the message of whichever dialog is then showing.
 * Because the main looper is paused, every tap has to be followed by idling, or the work the click
 * posts never runs.
 */
package com.elmerel.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.weltevex.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.HostSupport;
import app.R;
import app.WithReplacementServer;

/** The contact form, from Home's contact tile and the site's info/contactus link, sent to the feedback address. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContactUsActivityTest extends WithReplacementServer {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets all three fields on every call, so text from one validation case never carries over
     * into the next.
     */
    private static void fill(Activity form, String email, String subject, String message) {
        ((EditText) form.findViewById(R.id.contactEmail)).setText(email);
        ((EditText) form.findViewById(R.id.contactSubject)).setText(subject);
        ((EditText) form.findViewById(R.id.contactMessage)).setText(message);
    }

    /** Taps send and returns the message of the dialog then on screen. */
    private static String send(Activity form) {
        form.findViewById(R.id.contactSendButton).performClick();
        // With a paused looper, the click's posted work only runs once the looper is idled; 500 ms
        // of virtual time is enough for a validation dialog to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog or the latest one was dismissed, so the caller's
        // assertEquals fails on the message rather than on a NullPointerException.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.messageView)).getText().toString() : null;
    }

    @Test
    public void contactTileSendsTheMessage() throws Exception {
        HostSupport.startProviders();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup().get();
        // One virtual second lets Home finish its setup, and clearing the started activities
        // afterwards leaves only the tile's intent in the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(app()).clearNextStartedActivities();
        home.findViewById(R.id.ID_CONTACT_US_TILE).performClick();
        Intent opened = HostSupport.nextStartedActivity(2);
        assertEquals(ContactUsActivity.class.getName(), opened.getComponent().getClassName());

        ContactUsActivity form = Robolectric.buildActivity(ContactUsActivity.class, opened).setup().get();
        fill(form, "reader@example.com", "A missing word", "Please add \"serendipity\".");
        form.findViewById(R.id.contactSendButton).performClick();
        Dialog sent = null;
        // Polls up to 50 rounds of 200 ms virtual time plus 50 ms of real sleep, which gives the
        // network call to the replacement server time on its own thread; an error dialog does not
        // match the success text, so the loop keeps waiting until a showing dialog says the mail
        // was sent.
        for (int i = 0; i < 50 && sent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            Dialog d = ShadowDialog.getLatestDialog();
            sent = d != null && d.isShowing() && d.findViewById(R.id.messageView) != null
                    && form.getString(R.string.mail_sent_successfully).equals(((TextView) d.findViewById(R.id.messageView)).getText().toString()) ? d : null;
        }
        assertTrue("the server took the message", sent != null);
        android.view.ViewGroup buttons = sent.findViewById(R.id.buttonContainer);
        // The last child of buttonContainer is taken as the dialog's confirming button; tapping it
        // is what finishes the form.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // the site's contact link opens the same form
        shadowOf(app()).clearNextStartedActivities();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dictionary.example/info/contactus"))).setup();
        Intent link = HostSupport.nextStartedActivity(3);
        // The splash's intent is resolved through the package manager instead of read with
        // getComponent, so an implicit intent whose filter leads to ContactUsActivity also passes.
        assertEquals(ContactUsActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    @Test
    public void formRefusesABadEmailAndEmptyFields() throws Exception {
        HostSupport.startProviders();
        ContactUsActivity form = Robolectric.buildActivity(ContactUsActivity.class, new Intent(app(), ContactUsActivity.class)).setup().get();
        String badEmail = form.getString(R.string.errorYourEmail);
        String required = form.getString(R.string.contact_us_required_field);

        fill(form, "", "", "");
        // With every field empty, the e-mail check decides the message, so the e-mail is validated
        // before the required fields.
        assertEquals("all empty: the e-mail error wins", badEmail, send(form));
        fill(form, "reader@example", "Hello", "Text");
        // An address with no dot after the @ counts as a bad e-mail.
        assertEquals(badEmail, send(form));
        fill(form, "reader@example.com", "", "Text");
        assertEquals(required, send(form));
        fill(form, "reader@example.com", "Hello", "");
        // The dialog from the previous send is kept to prove that the next message replaces it
        // instead of stacking.
        Dialog previous = ShadowDialog.getLatestDialog();
        assertEquals(required, send(form));
        assertFalse("one message at a time", previous.isShowing());
        // The button is still enabled after four refusals, which shows no send was started.
        assertTrue("nothing was sent", form.findViewById(R.id.contactSendButton).isEnabled());
    }
}
