/*
 * Opens a PDF named by a string resource, served as a content URI under the PDFAssetProvider
 * authority. runIntent asks the package manager whether any activity takes a PDF view intent. If
 * one does, it starts the generic intent; otherwise it starts one pinned reader package. A generic
 * failure retries through the pinned package, and a pinned failure shows a yes/no dialog whose yes
 * button gives store links to StoreLauncher. Calls share no state.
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

public class Pdf45117 {

    /**
     * Both fields are set in one setDataAndType call because setData and setType each clear the
     * other. The default category lets MATCH_DEFAULT_ONLY queries and implicit starts match it.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * Same action, type and category as getBasePDFIntent.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * True once the query returns any activity, so one viewer is sufficient. False for a null
     * context or a null or empty list.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent target = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(target,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && !list.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    void openUsingAdobe(final Context context, final Uri uri) {
        if (context != null || uri != null) {
            Intent target = getBasePDFIntent(uri);
            // Once pinned to a package, the intent fails with ActivityNotFoundException when that
            // package is absent, and that failure leads into the dialog.
            target.setPackage("com.adobe.reader");

            try {
                context.startActivity(target);
            } catch (ActivityNotFoundException exception2) {
                // Adobe Reader is missing: offer to open the device's app store to install it
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader").
                            setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // Fires on the yes click, when the enclosing try has already
                                // ended, so exceptions here are not caught by it. The first store
                                // check that is true decides the app-link and web-link pair given
                                // to openStore.
                                public final void onClick(DialogInterface dialog, int id) {
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context,
                                                "amzn://apps/android?p=com.adobe.reader",
                                                "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String samsungUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context,
                                                samsungUri,
                                                "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context,
                                                "market://details?id=com.adobe.reader",
                                                "https://play.google.com/store/apps/details?" +
                                                        "id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();

                                }
                            });
                    builder.create().show();

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            uri.toString();
        }
    }

    /**
     * Starts the generic intent so the system picks a viewer. ActivityNotFoundException sends the
     * same URI to openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent target = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(target);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {
        // The resource lookup goes through the application context; the caller's context performs
        // starts and shows the dialog.
        String pdf_res_name = context.getApplicationContext().getResources().getString(R.string.Pdf45117_pdf);
        // An empty resource value returns early with no URI and no start.
        if (!"".equals(pdf_res_name)) {
            // The resource value is joined after the authority, so a value of report.pdf asks the
            // provider for that file.
            Uri uri = Uri.parse(
                    "content://com.dordenor.umbulngentiaw.provider.PDFAssetProvider/"+pdf_res_name);
            // With no viewer found, the request goes straight to Adobe Reader.
            if (isMoreThanOnePDFReaderInstalled(context, uri)) {
                openUsingGenericViewer(context, uri);
            } else {
                openUsingAdobe(context, uri);
            }
        }
    }
}
