/*
 * Shows the bundled PDF whose name is stored in R.string.Pdf45133_pdf using an external app.
 * runIntent forms a PDFAssetProvider content URI from the name, checks the PackageManager for
 * default activities that view application/pdf, and sends the URI to openUsingGenericViewer or to
 * openUsingAdobe. A failed generic start falls back to the pinned-package path. That path opens a
 * dialog pointing to an app store when its package is not installed. No fields exist, so calls
 * share no state.
 */
package com.dordenor.umbulngentiaw;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.List;

public class Pdf45133 {
    /**
     * Returns a newly built ACTION_VIEW intent typed application/pdf with CATEGORY_DEFAULT, so
     * changes a caller makes, such as setPackage, stay local to that caller.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(uri, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(uri, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /**
     * True whenever the list holds at least one default activity, because non-emptiness is the
     * whole test; a device with just one viewer answers true.
     */
    boolean isMoreThanOnePDFReaderInstalled(final Context context, Uri uri) {
        if (context != null) {
            final Intent pdfIntent = getBasePDFIntent(uri);
            PackageManager pack = context.getPackageManager();
            List<ResolveInfo> list = pack
                    .queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return (list != null && !list.isEmpty());
        }
        // A null context skips the query and returns false, so runIntent goes to openUsingAdobe.
        return false;
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent adobeIntent = getBasePDFIntent(uri);
            // Once the package is fixed, only that app can resolve the intent, and when it is
            // missing startActivity throws ActivityNotFoundException.
            adobeIntent.setPackage("com.adobe.reader");
            try {
                context.startActivity(adobeIntent);
            } catch (ActivityNotFoundException e) {
                // Adobe Reader is missing: offer to get it from the device's app store
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int id) {
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                                "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        final String samsungUri = StoreLauncher.getSamsungStoreUri(
                                                "com.adobe.reader");
                                        StoreLauncher.openStore(context, samsungUri,
                                                "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                } catch (ActivityNotFoundException e3) {
                    // Only an ActivityNotFoundException from building or showing the dialog lands
                    // here, and the user then sees the market_not_installed text as a short toast.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT)
                            .show();
                }
            }
            uri.toString();
        }
    }

    void openUsingGenericViewer(final Context context, Uri uri) {
        if (context != null || uri != null) {
            final Intent pdfIntent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                // Nothing handled the generic intent, so the pinned-package path takes over and
                // offers the store dialog if that app is absent too.
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(final Context context) {
        String pdfFile = context.getApplicationContext().getResources().getString(R.string.Pdf45133_pdf);
        // An empty resource value ends the method at once, with no query, intent or dialog.
        if (!"".equals(pdfFile)) {
            Uri contentUri = Uri.parse("content://com.dordenor.umbulngentiaw.provider.PDFAssetProvider/"
                    + pdfFile);
            if (isMoreThanOnePDFReaderInstalled(context, contentUri)) {
                openUsingGenericViewer(context, contentUri);
            } else {
                openUsingAdobe(context, contentUri);
            }
        }
    }
}
