/*
 * Opens one bundled PDF, named by the string resource R.string.Pdf45124_pdf, in an external
 * viewer. runIntent builds a content URI under the app's PDF asset provider and asks the package
 * manager whether any activity handles a PDF view intent for it. If one does,
 * openUsingGenericViewer launches that intent. Otherwise, or if that launch still finds no
 * activity, openUsingAdobe targets a single reader package. When that package is missing too, it
 * shows a yes/no dialog whose yes button opens a store page through StoreLauncher.
 */
package com.dordenor.umbulngentiaw;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.List;

public class Pdf45124
{

    /**
     * Builds the VIEW intent with the PDF MIME type. CATEGORY_DEFAULT is what startActivity
     * requires implicitly, so the resolver query and the launch match the same activities.
     */
    private Intent getBasePDFIntent (Uri pdfUri)
    {
        Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
        pdfViewIntent.setDataAndType(pdfUri, "application/pdf");
        pdfViewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfViewIntent;
    }


    /**
     * Builds the same intent as getBasePDFIntent but is kept separate. Editing one does not change
     * the other, so the query and the generic launch could stop matching.
     */
    private Intent getDataAndTypePDFIntent (Uri pdfUri)
    {
        Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
        pdfViewIntent.setDataAndType(pdfUri,"application/pdf");
        pdfViewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfViewIntent;
    }


    /**
     * Returns true when at least one activity matches, not only when several do. A null context
     * gives false without querying.
     */
    boolean isMoreThanOnePDFReaderInstalled (Context context, Uri pdfUri)
    {
        boolean result = false;
        if ( null != context)
        {
            // Create a generic PDF viewer intent
            Intent pdfViewIntent = getBasePDFIntent(pdfUri);
            List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(pdfViewIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (infoList!=null && !infoList.isEmpty())
            {
                result = true;
            }
        }
        return result;
    }


    void openUsingAdobe (final Context context, Uri pdfUri)
    {
        if ( null != context || null != pdfUri )
        {
            Intent intent = getBasePDFIntent (pdfUri);
            // Restricting the intent to one package means no chooser appears. startActivity throws
            // ActivityNotFoundException when that package is not installed, and that exception
            // leads to the dialog below.
            intent.setPackage("com.adobe.reader");

            try
            {
                context.startActivity (intent);
            }
            catch (ActivityNotFoundException e)
            {
                try
                {
                    AlertDialog.Builder adobeDialogBuilder = new AlertDialog.Builder (context);
                    adobeDialogBuilder.setTitle ("Adobe Reader")
                            .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick (DialogInterface dialog, int id)
                                {
                                    // The first store check that returns true wins. Each branch
                                    // hands StoreLauncher.openStore an app-scheme URI and a web
                                    // URL.
                                    if ( StoreLauncher.isAmazonStore() )
                                    {
                                        final String uri = "amzn://apps/android?p=" + "com.adobe.reader";
                                        final String url = "http://www.amazon.com/gp/mas/dl/android?p=" + "com.adobe.reader";
                                        StoreLauncher.openStore (context, uri, url);
                                    }
                                    else if ( StoreLauncher.isSamsungStore() )
                                    {
                                        String samsungUri = StoreLauncher.getSamsungStoreUri ("com.adobe.reader");
                                        // Unlike the other branches, this web URL is a search for
                                        // the term PDF rather than a link built from the package
                                        // id.
                                        String url = "http://www.samsungapps.com/topApps/search.as?q=" + "PDF";
                                        StoreLauncher.openStore (context, samsungUri, url);
                                    }
                                    else
                                    {
                                        final String uri = "market://details?id=" + "com.adobe.reader";
                                        final String url = "https://play.google.com/store/apps/details?id=" + "com.adobe.reader";
                                        StoreLauncher.openStore (context, uri, url);
                                    }
                                }
                            })
                            .setNegativeButton (android.R.string.no, new DialogInterface.OnClickListener() {
                                public final void onClick (DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    // Only creating and showing the dialog sits in this try. The button handlers
                    // run later, after the try has exited.
                    adobeDialogBuilder.create().show();
                }
                catch (ActivityNotFoundException innere)
                {
                    Toast.makeText (context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            pdfUri.toString();
        }
    }

    void openUsingGenericViewer (Context context, Uri pdfUri)
    {
        if ( null != context || null != pdfUri )
        {
            final Intent intent = getDataAndTypePDFIntent (pdfUri);

            try
            {
                context.startActivity (intent);
            }
            catch (ActivityNotFoundException e)
            {
                // Nothing handled the generic intent, so this falls back to the single-package
                // attempt and its store dialog.
                openUsingAdobe (context, pdfUri);
            }
        }
    }



    public void runIntent (Context context)
    {
        Resources resource = context.getApplicationContext().getResources();
        String pdf = resource.getString (R.string.Pdf45124_pdf);

        // An empty resource value ends the method without launching anything.
        if ( !"".equals(pdf) )
        {
            Uri pdfUri = Uri.parse ("content://com.dordenor.umbulngentiaw.provider.PDFAssetProvider/" + pdf);


            // Check if any PDF reader can handle the document
            if ( isMoreThanOnePDFReaderInstalled (context, pdfUri) )
            {
                openUsingGenericViewer (context, pdfUri);
            }
            else
            {
                openUsingAdobe (context, pdfUri);
            }
        }
    }

}
