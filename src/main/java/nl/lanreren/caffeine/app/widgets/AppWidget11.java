/*
 * Draws the home screen widget from the current wake-lock state and makes a tap on it send a
 * toggle broadcast. The system's onUpdate and notifyChange both lead into update; notifyChange
 * first looks up every placed widget of this provider. update builds one RemoteViews and pushes it
 * to all the given ids. The tap does not change any state here: it sends ACTION_TOGGLE to
 * CaffeineIntentReceiver. The widget shows the new state only after a later update.
 */
package nl.lanreren.caffeine.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import nl.lanreren.caffeine.R;
import nl.lanreren.caffeine.intent.Intents;
import nl.lanreren.caffeine.intent.receivers.CaffeineIntentReceiver;
import nl.lanreren.caffeine.service.CaffeineServiceState;

/**
 * The 1x1 home screen widget: shows whether the screen is kept on, and a tap toggles it.
 */
public class AppWidget11 extends AppWidgetProvider {
	private static AppWidget11 instance;

	/**
	 * Creates one shared provider on first use so that code outside the system's widget broadcasts
	 * can call notifyChange. The class keeps no per-object state, so this object and the one the
	 * system builds are interchangeable.
	 */
	public static synchronized AppWidget11 getInstance() {
		if (instance == null) {
			instance = new AppWidget11();
		}
		return instance;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		update(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Shows the current state on every widget of this provider.
	 */
	public void notifyChange(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		update(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget11.class)));
	}

	private void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The state is read once so that the icon and the label always agree.
		boolean active = CaffeineServiceState.IsWakeLockHeld();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_11);
		views.setImageViewResource(R.id.widget_icon, active ? R.drawable.ic_actionbar_caffeine_on : R.drawable.ic_actionbar_caffeine_off);
		views.setTextViewText(R.id.widget_state, context.getString(active ? R.string.on : R.string.off));

		Intent toggleIntent = new Intent(context, CaffeineIntentReceiver.class);
		toggleIntent.setAction(Intents.ACTION_TOGGLE);
		// Request code 0 and the fixed action give the same PendingIntent on every update, so
		// redrawing does not pile up new ones.
		views.setOnClickPendingIntent(R.id.widget_toggle, PendingIntent.getBroadcast(context, 0, toggleIntent, 0));
		// A single call updates every id. An empty array, which notifyChange gets when no widget
		// is placed, updates nothing.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
