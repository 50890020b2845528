/*
 * Home screen widget provider whose onUpdate hands straight to AppWidgetProvider's own handling;
 * the controller field is not assigned anywhere in this class.
 */
package au.com.dalvetra.wt.gadget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import au.com.dalvetra.wt.Controller;

/**
 * Home screen widget provider
 */
public class WikiWidgetProvider extends AppWidgetProvider {

	protected Controller controller;
	
	@Override
	public void onUpdate(final Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
