/*
 * Opens a PDF served through the app's PDFAssetProvider in an outside viewer. runIntent builds a
 * content URI from a string resource and asks PackageManager whether any activity can view PDFs.
 * It then tries either a generic ACTION_VIEW launch or a launch pinned to one package. A failed
 * pinned launch shows a yes/no dialog that hands off to StoreLauncher. No state is kept between
 * calls.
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

public class Pdf45102 {
    /**
     * CATEGORY_DEFAULT matches what implicit startActivity calls require, so the PackageManager
     * query sees the same activities a launch could reach.
     */
    private Intent getBasePDFIntent(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    /**
     * Builds the same intent as getBasePDFIntent but is used only for the generic launch, so an
     * edit to one builder does not reach the other.
     */
    private Intent getDataAndTypePDFIntent(Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri uri){
        boolean result = false;
        if( context != null ) {
            final PackageManager packageManager = context.getPackageManager();
            final Intent intent = getBasePDFIntent(uri);

            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // True once the query finds any match, so a single result already gives true. A null
            // context or an empty list gives false, which routes runIntent to openUsingAdobe.
            if (list != null && !list.isEmpty()) {
                result = true;
            }
        }

        return result;
    }
    void openUsingAdobe(final Context context, final Uri uri) {
        if( context != null || uri != null) {
            final Intent intent = getBasePDFIntent(uri);
            // With a package set, startActivity throws ActivityNotFoundException unless that app
            // is installed, and the catch below then builds the dialog.
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The checks run in order. The first StoreLauncher test that returns
                            // true picks the pair of addresses passed to openStore, and the final
                            // branch is the default.
                            if(StoreLauncher.isAmazonStore()) {
                                // Launch the Amazon app store
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if(StoreLauncher.isSamsungStore()) {
                                // Launch the Samsung app store
                                String samsungUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, samsungUri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                // Otherwise, launch Google Play to prompt for install
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    // The dialog does not block, so this method returns before the user answers,
                    // and the store launch runs later in the button callback.
                    alert.create().show();
                } catch (ActivityNotFoundException activityNotFoundException) {
                    // Catches only failures while building or showing the dialog, not ones thrown
                    // later inside the button callbacks.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            uri.toString();
        }
    }
    void openUsingGenericViewer(final Context context, final Uri uri) {
        if( context != null || uri != null) {
            final Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A failed generic launch falls back to the pinned-package path and, from there,
                // to the store dialog.
                openUsingAdobe(context, uri);
            }
        }
    }
    public void runIntent(Context context) {
        // An empty resource value means no PDF is configured, and the method returns without
        // launching anything.
        String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf45102_pdf);
        if(!"".equals(pdfName)) {
            // For example, a value of guide.pdf gives the path /guide.pdf under the
            // PDFAssetProvider authority.
            final Uri uri = Uri.parse("content://com.dordenor.umbulngentiaw.provider.PDFAssetProvider"
                    + "/" + pdfName);
            if(isMoreThanOnePDFReaderInstalled(context, uri)) {
                openUsingGenericViewer(context, uri);
            } else {
                openUsingAdobe(context, uri);
            }
        }
    }
}
