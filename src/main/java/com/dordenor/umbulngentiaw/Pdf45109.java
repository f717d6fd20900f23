/*
 * Opens a PDF named by a string resource, through a content URI, either in any installed viewer or
 * in one fixed reader package. runIntent builds the URI and uses isMoreThanOnePDFReaderInstalled
 * to choose between openUsingGenericViewer and openUsingAdobe. A failed generic launch falls back
 * to openUsingAdobe, which offers a store dialog when its package is missing. No state is kept
 * between calls.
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

public class Pdf45109 {

	private Intent getBasePDFIntent(Uri uri) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, "application/pdf");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i;
	}
	
	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, "application/pdf");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i;
	}
	
	/**
	 * Queries for activities that can take a PDF view intent, using default-only matching. It
	 * returns true when the list holds at least one entry, and false on a null context or a null
	 * or empty list.
	 */
	boolean isMoreThanOnePDFReaderInstalled(Context context,Uri path) {
		boolean moreThanOnePDFReaderInstalled = false;
		if (context==null)
			return moreThanOnePDFReaderInstalled;
		
		final Intent pdfIntent = getBasePDFIntent(path);
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if(list != null && !list.isEmpty()) {
			moreThanOnePDFReaderInstalled = true;
		}
		return moreThanOnePDFReaderInstalled;
	}
	
	/**
	 * setPackage limits the launch to one package, so startActivity throws
	 * ActivityNotFoundException when that package is missing. The catch then shows a yes/no
	 * dialog, and a yes opens a store page that StoreLauncher chooses.
	 */
	void openUsingAdobe(final Context context,final Uri path)
	{
		if (context!=null || path!=null)
		{
			Intent i = getBasePDFIntent(path);
			i.setPackage("com.adobe.reader");
			try
			{
				context.startActivity(i);
			}
			catch (ActivityNotFoundException e) {
				// An ActivityNotFoundException that escapes this block is shown as the
				// market_not_installed toast instead of being thrown.
				try{
					// Offer to install Adobe Reader from the device's app store
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog
							.setTitle("Adobe Reader")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int which) {
									if (StoreLauncher.isAmazonStore()) {										
										StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
									} else if (StoreLauncher.isSamsungStore()) {
										String samsungUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
										StoreLauncher.openStore(context, samsungUri , "http://www.samsungapps.com/topApps/search.as?q=PDF");
									} else {
										StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
									}
								}
							})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
					dialog.create().show();				
				}
				catch (ActivityNotFoundException anf)
				{
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();	
				}
			}
			path.toString();
		}
	}
	
	/**
	 * No package is set here, so any matching viewer may open the file. If no activity starts,
	 * control falls back to the package-targeted path.
	 */
	void openUsingGenericViewer(final Context context,final Uri path)
	{
		if (context!=null || path!=null)
		{
			Intent i = getDataAndTypePDFIntent(path);
			try
			{
				context.startActivity(i);
			}
			catch (ActivityNotFoundException e) {
				openUsingAdobe(context,path);
			}
		}
	}
	/**
	 * An empty resource value means there is no file, so nothing happens. Otherwise a value such
	 * as guide.pdf is appended after the PDFAssetProvider authority to form the content URI.
	 */
	public void runIntent(Context context)
	{
		
		String path = context.getApplicationContext().getResources().getString(R.string.Pdf45109_pdf);
		if (!"".equals(path))
		{
			Uri uri = Uri.parse("content://com.dordenor.umbulngentiaw.provider.PDFAssetProvider/"+ path);
			if (isMoreThanOnePDFReaderInstalled (context, uri) == true)
			{
				openUsingGenericViewer(context,uri);
			}
			else
			{
				openUsingAdobe(context,uri);
			}
		}
	}
}
