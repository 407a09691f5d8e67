/*
 * Robolectric tests drive the plug-in's startup flow against a local app-store server: the region
 * lookup, the privacy agreement, entry of the real-name ID number, the age check and the offer of
 * a plug-in update. Before each test, the JVM hosts file is rewritten so that the store's two host
 * names resolve to a chosen address. The activity stack is registered with plug-in version 66217,
 * and a host activity is created. The helpers find dialog views by resource name and click them.
 * `settle` runs the main looper until no thread named "HttpRequest" is left. Agreement and birth
 * data persist in files read and written through `FileUtils`.
 */
package com.mitanor.archiver.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mitanor.archiver.ui.MitanorPlugin;
import com.mitanor.archiver.ui.dialog.ArchiveDialog;
import com.mitanor.archiver.ui.dialog.UpdateDialog;
import com.mitanor.archiver.ui.net.ApiConfig;
import com.mitanor.archiver.ui.util.FileUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs against the app-store stand-in of stubs/, which stubs/start.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreFlowTest {
    private static final String HOSTS = "127.0.0.1 app2.appstore.example cache-app2.appstore.example\n";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        hosts(HOSTS);
        ActivityStackManager.getInstance().register();
        // The assertions depend on 66217: the privacy link must contain "privacy/66217.html", and
        // the update on offer is 66300, which is newer.
        ActivityStackManager.getInstance().setPluginVersion(66217);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreHosts() throws Exception {
        hosts(HOSTS);
    }

    /** Points the app-store names elsewhere, through the JVM's hosts file. */
    private static void hosts(String lines) throws Exception {
        // The target path comes from the `jdk.net.hosts.file` property, which the JDK resolver
        // reads in place of the system hosts file. If the property is unset, `Paths.get(null)`
        // throws `NullPointerException`.
        Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")), lines.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until no request is under way. */
    private static void settle() throws InterruptedException {
        // The loop ends only after two quiet passes in a row. Trace: a busy pass sets `quiet` to 0
        // and sleeps 20 ms, a quiet pass gives 1, and a second quiet pass gives 2 and exits. This
        // gives work queued by the idle pass one more chance to start a request.
        for (int quiet = 0; quiet < 2; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the thread name marks a request under way. A request on a thread with another
            // name would not hold the loop.
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("HttpRequest"));
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 20 : 0);
        }
    }

    private static View view(Dialog dialog, String id) {
        // `getIdentifier` returns 0 for an unknown name, and `findViewById` then finds nothing.
        // `isRealNameDialog` relies on that null.
        return dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier(id, "id", dialog.getContext().getPackageName()));
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    private static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        // Idling after the click runs what the click posted to the main looper, so the assertions
        // that follow see any dialog it opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isRealNameDialog(Dialog dialog) {
        // The real-name dialog is recognised by its `auth_id_number` field, not by its class.
        return dialog != null && dialog.isShowing() && view(dialog, "auth_id_number") != null;
    }

    private static Dialog enterIdNumber(String idNumber) {
        // This acts on the latest dialog, so the caller must have opened the real-name dialog just
        // before.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) view(dialog, "auth_id_number")).setText(idNumber);
        click(dialog, "auth_confirm");
        return dialog;
    }

    @Test
    public void pluginStartSetsEverythingGoing() throws Exception {
        // `init` comes before the activity is built, so the assertion below checks that the new
        // activity becomes the top of the stack.
        MitanorPlugin.init(RuntimeEnvironment.getApplication(), "demo-key");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        settle();
        assertEquals(host, ActivityStackManager.getInstance().getTopActivity());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertTrue(text(ShadowDialog.getLatestDialog(), "dialog_content").contains("privacy/66217.html"));

        // Advancing the looper clock by two seconds runs the delayed work that leads to the update
        // check. The second settle waits for its request to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals("Plug-in update 66300", text(ShadowDialog.getLatestDialog(), "title"));
    }

    @Test
    public void regionCnShowsAgreementThenAgreeLeadsToRealName() throws Exception {
        PrivacyChecker.fetchCountry();
        settle();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof UpdateDialog);
        // The agreement links to the privacy page on the cache host, named by the plug-in version.
        assertTrue(text(agreement, "dialog_content").contains("https://cache-app2.appstore.example/privacy/66217.html"));

        click(agreement, "confirm");
        // Confirming stores "true" in the agreement file, closes the agreement and opens the
        // real-name dialog.
        assertEquals("true", FileUtils.readFile(activity, "/mitanor_privacy_agreement.t"));
        assertFalse(agreement.isShowing());
        assertTrue(isRealNameDialog(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void unknownIdGetsDefaultUrl() throws Exception {
        // The server has no page for version 1, and the content is expected to fall back to
        // `ApiConfig.DEFAULT_PRIVACY_URL`.
        ActivityStackManager.getInstance().setPluginVersion(1);
        PrivacyChecker.fetchCountry();
        settle();
        assertTrue(text(ShadowDialog.getLatestDialog(), "dialog_content").contains(ApiConfig.DEFAULT_PRIVACY_URL));
    }

    @Test
    public void otherRegionShowsNothing() throws Exception {
        // Only the region host moves, to the IPv6 loopback, while the cache host stays put. The
        // expected outcome is that no dialog appears at all.
        hosts("::1 app2.appstore.example\n127.0.0.1 cache-app2.appstore.example\n");
        PrivacyChecker.fetchCountry();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverDownStillRunsTheFlow() throws Exception {
        hosts("127.0.0.2 app2.appstore.example cache-app2.appstore.example\n");
        PrivacyChecker.fetchCountry();
        settle();
        assertTrue(isRealNameDialog(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void storedAgreementGoesStraightToRealName() throws Exception {
        // Upper-case "TRUE" must also count as agreed: exactly one dialog is shown, and it is the
        // real-name one.
        FileUtils.writeFile(activity, "/mitanor_privacy_agreement.t", "TRUE");
        PrivacyChecker.fetchCountry();
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(isRealNameDialog(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void storedAdultBirthTimeShowsNoDialog() throws Exception {
        FileUtils.writeFile(activity, "/mitanor_privacy_agreement.t", "true");
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -18);
        birth.add(Calendar.DAY_OF_MONTH, -1);
        // The birth time is stored in epoch seconds, 18 years and one day back, so the user is
        // just past 18 and no dialog may appear.
        FileUtils.writeFile(activity, "/mitanor_authentication.t", String.valueOf(birth.getTimeInMillis() / 1000));
        PrivacyChecker.fetchCountry();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void malformedIdNumberKeepsRealNameDialogOpen() {
        PrivacyChecker.checkAuthentication(activity);
        // The cases are: empty, 12 characters, 18 characters with month 13, and 18 characters with
        // "0a" as the day. Each must leave the dialog open with an error set on the field.
        for (String idNumber : new String[] {"", "110101199003", "11010119901307123X", "1101011990030a123X"}) {
            Dialog dialog = enterIdNumber(idNumber);
            assertTrue(idNumber, dialog.isShowing());
            assertNotNull(((EditText) view(dialog, "auth_id_number")).getError());
        }
    }

    @Test
    public void validIdNumberStoresBirthDateAndChecksAge() throws Exception {
        PrivacyChecker.checkAuthentication(activity);
        // The date digits at positions 7 to 14 read 19900307. Taking that as 7 March 1990, the
        // dialog closes and the date is stored as epoch seconds.
        Dialog dialog = enterIdNumber("110101199003071234");
        assertFalse(dialog.isShowing());
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(Long.parseLong(FileUtils.readFile(activity, "/mitanor_authentication.t")) * 1000);
        assertEquals(1990, birth.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, birth.get(Calendar.MONTH));
        assertEquals(7, birth.get(Calendar.DAY_OF_MONTH));
        // An adult birth date opens no further dialog, so the real-name dialog stays the latest
        // one.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        PrivacyChecker.checkAuthentication(activity);
        int minorYear = Calendar.getInstance().get(Calendar.YEAR) - 10;
        // A birth year ten years back, on 1 January, makes the user a minor. That must open an
        // `ArchiveDialog`.
        enterIdNumber("110101" + minorYear + "0101123X");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ArchiveDialog);
    }

    @Test
    public void newerVersionOffersUpdate() throws Exception {
        // Without `fetchCountry`, only the delayed update check runs here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("Plug-in update 66300", text(update, "title"));
        assertEquals("Later", text(update, "cancel"));
        click(update, "confirm");
        // Confirming opens an `ACTION_VIEW` intent for the APK of version 66300 on the store host.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://app2.appstore.example/download/plugin-66300.apk", download.getDataString());
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        // If the installed version equals the store's 66300, no update is offered.
        ActivityStackManager.getInstance().setPluginVersion(66300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
