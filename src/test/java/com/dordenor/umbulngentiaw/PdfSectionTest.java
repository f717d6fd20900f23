/*
 * Robolectric tests of how a PDF section opens its document from the home screen. A test registers
 * apps with the shadow package manager as activities with view intent filters, chooses a section
 * through AppStart.choose, then reads the next started activity. With a PDF viewer present, the
 * section views a content URI served by the app's provider. Without one, it tries the reader
 * package. When activity checks make that attempt fail, it shows an install dialog whose yes
 * button picks a store link from the installed apps and the device maker.
 */
package com.dordenor.umbulngentiaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** A PDF section opens its document; else the reader, the install dialog and the store. */
@RunWith(RobolectricTestRunner.class)
public class PdfSectionTest {
    /** One section of each of the six code forms. */
    private static final String[] FORMS = {"Pdf45100", "Pdf45107", "Pdf45113", "Pdf45119", "Pdf45125", "Pdf45131"};

    /**
     * JUnit makes a new instance per test, so each test gets a fresh home screen.
     */
    private final HomeActivity home = AppStart.home().get();
    private final PackageManager packageManager = home.getPackageManager();

    /**
     * For example, Pdf45100 becomes a content URI ending in /pdf45100.pdf under the provider's
     * authority.
     */
    private static Uri document(String section) {
        return Uri.parse("content://com.dordenor.umbulngentiaw.provider.PDFAssetProvider/" + section.toLowerCase() + ".pdf");
    }

    /** Installs an activity of the package that views the given schemes, and the type if one is given. */
    private void install(String packageName, String type, String... schemes) throws Exception {
        // Names the activity package + ".View"; the shadow resolver matches intents against the
        // filter added for it.
        ComponentName activity = new ComponentName(packageName, packageName + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            // With a type set, only intents of that MIME type match; with none, only typeless
            // intents of the listed schemes match.
            filter.addDataType(type);
        }
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(packageManager).addActivityIfNotPresent(activity);
        shadowOf(packageManager).addIntentFilterForActivity(activity, filter);
    }

    /** Chooses the section on the home screen with no app for its document and no reader. */
    private AlertDialog installDialog(String section) {
        // Makes startActivity throw when no activity resolves the intent, so the section falls
        // back to its install dialog.
        shadowOf(home.getApplication()).checkActivities(true);
        AppStart.choose(home, section);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Adobe Reader", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private Intent click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The looper pass runs the button's click work before the recorded start is read; the
        // result is null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void eachFormOpensItsOwnDocumentInAViewerThroughTheProvider() throws Exception {
        install("org.example.viewer", "application/pdf", "content");
        // Activity checks are on, yet the view intent resolves through the viewer registered
        // above.
        shadowOf(home.getApplication()).checkActivities(true);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        for (String section : FORMS) {
            Uri uri = document(section);
            AppStart.choose(home, section);

            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(uri, view.getData());
            assertEquals("application/pdf", view.getType());
            // The provider reports the same MIME type for the URI.
            assertEquals("application/pdf", home.getContentResolver().getType(view.getData()));
            // Finds the row title by the section's index in the classes array, so rows are taken
            // to follow that array's order.
            String title = (String) home.getListAdapter().getItem(Arrays.asList(classes).indexOf(section));
            try (InputStream in = home.getContentResolver().openInputStream(view.getData())) {
                // ISO-8859-1 maps each byte to one char, so the binary PDF survives for the text
                // search; "(title) Tj" is the PDF operator that draws the title as text.
                String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                assertTrue(section, pdf.startsWith("%PDF-") && pdf.contains("(" + title + ") Tj"));
            }
        }
    }

    @Test
    public void withoutViewerTheReaderIsAskedThenEachFormOffersGooglePlay() throws Exception {
        // Without activity checks, the unresolved start to the reader package is still recorded,
        // carrying the document URI.
        AppStart.choose(home, "Pdf45100");
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals("com.adobe.reader", reader.getPackage());
        assertEquals(document("Pdf45100"), reader.getData());

        // With a store app for market links, yes opens the reader's details page for every form.
        install("com.android.vending", null, "market");
        for (String section : FORMS) {
            Intent store = click(installDialog(section), DialogInterface.BUTTON_POSITIVE);
            assertEquals(section, "market://details?id=com.adobe.reader", store.getDataString());
        }
    }

    @Test
    public void yesOpensTheStoreAppOfTheDevicesMaker() throws Exception {
        install("com.amazon.venezia", null, "amzn");
        install("com.sec.android.app.samsungapps", null, "samsungapps");
        // With both maker stores installed, the manufacturer decides which store scheme is used.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=com.adobe.reader",
                click(installDialog("Pdf45119"), DialogInterface.BUTTON_POSITIVE).getDataString());
        ShadowBuild.setManufacturer("samsung");
        assertEquals("samsungapps://ProductDetail/com.adobe.reader",
                click(installDialog("Pdf45119"), DialogInterface.BUTTON_POSITIVE).getDataString());
    }

    @Test
    public void withoutTheStoreAppYesOpensTheStoresWebPage() throws Exception {
        // With only a browser for http and https, yes falls back to the store's web page.
        install("org.example.browser", null, "http", "https");
        assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader",
                click(installDialog("Pdf45125"), DialogInterface.BUTTON_POSITIVE).getDataString());
    }

    @Test
    public void noCancelsTheInstallDialog() {
        AlertDialog dialog = installDialog("Pdf45131");
        // No starts nothing and closes the dialog.
        assertNull(click(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
    }
}
