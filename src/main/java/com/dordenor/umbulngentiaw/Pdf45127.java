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

/**
 * Opens a pdf file using one of the PDF reader apps found on the device, or offers to install
 * Adobe Reader from an app store in case it cannot be opened.
 *
 */

public class Pdf45127 {

    /**
     * Builds the base Intent to be used to open the PDF resource.
     * Intent's data is filled in and the type and category is also set.
     *
     * @param pdfUri URI referencing the PDF resource.
     * @return Intent prepared to open a PDF resource from a "content://" URI.
     */
    private Intent getBasePDFIntent(final Uri pdfUri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Builds an Intent to be used to open the PDF resource, with the URI referencing the PDF
     * resource and the type set together.
     *
     * @param pdfUri URI referencing the PDF resource.
     * @return Intent prepared to open a PDF resource from a "content://" URI.
     */
    private Intent getDataAndTypePDFIntent(final Uri pdfUri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Setting the URI and the MIME type in one call keeps both on the Intent.
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Checks the activities installed on the device that can handle a "content://" URI pointing
     * to a PDF file.
     *
     * @param context Context used to query the package manager.
     * @param pdfUri URI referencing the PDF resource.
     * @return true if at least one PDF reader was found, false otherwise.
     */
    boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri pdfUri) {
        boolean result = false;
        // A null context yields false without querying, which sends runIntent to openUsingAdobe.
        if (context != null) {
            final Intent intent = getBasePDFIntent(pdfUri);
            final PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which are the
            // ones startActivity can choose for an implicit Intent.
            final List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfos != null && !resInfos.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Starts the Adobe Reader app to open the PDF resource or shows a dialog offering to install
     * it from an app store in case Adobe Reader is not installed.
     *
     * @param context Context used to start the activity.
     * @param pdfUri URI referencing the PDF resource.
     */
    void openUsingAdobe(final Context context, final Uri pdfUri) {
        if (context != null || pdfUri != null) {
            final Intent intent = getBasePDFIntent(pdfUri);
            // Once bound to this one package, startActivity throws ActivityNotFoundException when
            // that package is not installed, and that leads to the install dialog.
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setPositiveButton(
                                    android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Each branch passes a store-scheme URI and a web page
                                            // for the same app, and StoreLauncher decides which
                                            // store applies.
                                            if (StoreLauncher.isAmazonStore()) {
                                                StoreLauncher.openStore(
                                                        context,
                                                        "amzn://apps/android?p=com.adobe.reader",
                                                        "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                            } else if (StoreLauncher.isSamsungStore()) {
                                                // Here the web address is a search for PDF apps
                                                // rather than the reader's own page.
                                                String samsungUri =
                                                        StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                                StoreLauncher.openStore(
                                                        context,
                                                        samsungUri,
                                                        "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                            } else {
                                                StoreLauncher.openStore(
                                                        context,
                                                        "market://details?id=com.adobe.reader",
                                                        "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                            }
                                        }
                                    }
                            )
                            .setNegativeButton(
                                    android.R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.cancel();
                                        }
                                    }
                            );
                    builder.create().show();
                } catch (ActivityNotFoundException anfe2) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            pdfUri.toString();
        }
    }

    /**
     * Opens the PDF in any viewer matching the URI and the PDF MIME type, falling back to
     * openUsingAdobe when none starts.
     */
    void openUsingGenericViewer(final Context context, final Uri pdfUri) {
        if (context != null || pdfUri != null) {
            final Intent intent = getDataAndTypePDFIntent(pdfUri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                openUsingAdobe(context, pdfUri);
            }
        }
    }

    /**
     * Opens the asset named by this class's string resource through the PDFAssetProvider content
     * URI. An empty value skips opening.
     */
    public void runIntent(final Context context) {
        final String assetFilePath = context.getApplicationContext().getResources().getString(R.string.Pdf45127_pdf);
        if (!"".equals(assetFilePath)) {
            final Uri pdfUri = Uri.parse("content://com.dordenor.umbulngentiaw.provider.PDFAssetProvider/" + assetFilePath);
            // Any matching activity sends the PDF to the generic viewer. With none, openUsingAdobe
            // is tried directly.
            if (isMoreThanOnePDFReaderInstalled(context, pdfUri)) {
                openUsingGenericViewer(context, pdfUri);
            } else {
                openUsingAdobe(context, pdfUri);
            }
        }
    }
}
