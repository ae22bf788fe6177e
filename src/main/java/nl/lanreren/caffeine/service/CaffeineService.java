/*
 * Foreground service that holds a wake lock to keep the screen on while caffeine is active.
 * onCreate registers the service with CaffeineServiceState, starts the app monitor and registers
 * receivers for battery changes, screen-off and a custom action. onDestroy undoes these steps and,
 * in every case, releases the lock and updates the widget. Start intents can force activation
 * ("activate") or toggle the state ("toggle_state"). Each SetActive call rebuilds the
 * notification, informs the state listeners and refreshes the 1x1 widget.
 */
package nl.lanreren.caffeine.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import nl.lanreren.caffeine.intent.receivers.ActivateCurrentAppIntentReceiver;
import nl.lanreren.caffeine.intent.receivers.BatteryChangedIntentReceiver;
import nl.lanreren.caffeine.intent.receivers.ScreenOffIntentReceiver;
import nl.lanreren.caffeine.monitor.CaffeineAppMonitor;
import nl.lanreren.caffeine.monitor.CaffeineAppMonitorListener;
import nl.lanreren.caffeine.notification.NotificationBuilder;

@SuppressLint("Wakelock")
public class CaffeineService extends CompatService {
	/**
	 * One fixed id is used for startForeground, stopForeground and cancel, so they all refer to
	 * the same notification.
	 */
	private static final int NOTIFICATION_ID = 307657230;
	private ActivateCurrentAppIntentReceiver activateCurrentAppIntentReceiver;
	private ScreenOffIntentReceiver screenOffIntentReceiver;
	private NotificationManager notificationManager;
	private BatteryChangedIntentReceiver batteryChangedIntentReceiver;
    private CaffeineAppMonitor appMonitor;
	private CaffeineAppMonitorListener appMonitorListener;
	private boolean inForeground = false;
	private PowerManager.WakeLock wl = null;
	private final String LOG_TAG = CaffeineService.class.getName();
	/**
	 * Priority of the notification last posted, compared in showNotification to decide whether to
	 * stop foreground before reposting.
	 */
	private int previousPriority = -1;
	private final nl.lanreren.caffeine.app.widgets.AppWidget11 mAppWidgetProvider1x1 = nl.lanreren.caffeine.app.widgets.AppWidget11.getInstance();

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
	
	
	@Override
	public void onCreate() 
	{
        super.onCreate();
        // Set before registerService so that IsForegroundService already returns true inside the
        // listeners' onCaffeineEnabled callbacks.
        inForeground = true;

        CaffeineServiceState.registerService(this);
	
	
		 notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
		  appMonitorListener = new  CaffeineAppMonitorListener(this);
          appMonitor  = new CaffeineAppMonitor(this,appMonitorListener);
		  batteryChangedIntentReceiver = new BatteryChangedIntentReceiver(this);
          activateCurrentAppIntentReceiver = new ActivateCurrentAppIntentReceiver(this);
	      screenOffIntentReceiver = new  ScreenOffIntentReceiver(this);
		  appMonitor.execute();
		  registerReceiver(batteryChangedIntentReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
          registerReceiver(screenOffIntentReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
          // Custom action handled by ActivateCurrentAppIntentReceiver while the service runs.
          registerReceiver(activateCurrentAppIntentReceiver, new IntentFilter("nl.lanreren.caffeine.monitor_app_current"));
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The legacy start callback is routed into onStartCommand with flags -1, so both paths
        // share one handler.
        onStartCommand(intent, -1, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The notification is posted first, so the service is in the foreground before any extras
		// are acted on.
		showNotification();
		
		if(intent!=null)
		{
			if(intent.getExtras()!=null)
			{
				boolean toggle_state = intent.getExtras().getBoolean("toggle_state",false);
			    boolean active_at_boot = intent.getExtras().getBoolean("activate",false); 
			    // "activate" takes precedence: when both extras are true, the state is forced on
			    // rather than toggled.
			    if(active_at_boot) 
			    {
			    	SetActive(true);
			    }
			    else if (toggle_state) 
				{
					// Toggle: with the lock held, this calls SetActive(false); with no lock,
					// SetActive(true).
					SetActive(!IsWakeLockHeld());
				}
			}
		}
		
		// Asks the system to restart the service after it is killed; a restart can deliver a null
		// intent, which the null check above handles.
		return START_STICKY_COMPATIBILITY;
	}
	
	@Override
	public void onDestroy() 
	{	
		inForeground = false;
		 try
		 {
			 notificationManager.cancel(NOTIFICATION_ID);
			 appMonitor.cancel(true);
			 unregisterReceiver(batteryChangedIntentReceiver);
             unregisterReceiver(screenOffIntentReceiver);
             unregisterReceiver(activateCurrentAppIntentReceiver);
			 stopForeground(NOTIFICATION_ID, notificationManager);
             CaffeineServiceState.unregisterService(this);
		}
		finally 
		 {
			 // In finally so the wake lock is released and the widget updated even if an earlier
			 // cleanup step throws.
			 RemoveWakeLock();	
			 mAppWidgetProvider1x1.notifyChange(this);
		}	
	}

	public void activateDuringCurrentActivity()
    {
        appMonitor.monitorCurrentApplication();
    }

	public boolean IsInForeground()
	{
		return inForeground;
	}
	 
	public boolean IsWakeLockHeld()
	{
		 return wl!=null && wl.isHeld();
	}

    public void refreshNotification()
    {
        showNotification();
    }

	public void SetActive( boolean active)
	{
		if(active)
		{
		   SetWakeLock();	
		}
		else
		{
		   RemoveWakeLock();
           // Turning off also tells the app monitor to skip the current application.
           appMonitor.skipMonitorCurrentApplication();
		}	
		
		 showNotification();
         // Listeners receive the requested state, not a fresh check of the lock.
         CaffeineServiceState.notifyState(active);
         mAppWidgetProvider1x1.notifyChange(this);
	}

	private void RemoveWakeLock()  
	{	
		 Log.v(LOG_TAG, "Removing WakeLock, if set -- RemoveWakeLock()");
		 
		 if(wl!=null && wl.isHeld())
		   {
			 wl.release();  
		     Log.v(LOG_TAG, "WakeLock Removed -- RemoveWakeLock()");
		   }	
	}
	
	private void SetWakeLock()
	{
		SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this);
		 
		String lockMode = sharedPreferences.getString("caffeine_lock_mode_preference", "normal");
		
		// "normal" (also the default) keeps a full wake lock; any other value switches to a
		// dimmed-screen lock.
		int lockFlags =  PowerManager.FULL_WAKE_LOCK;
		
	    if(!lockMode.equals("normal"))
			lockFlags = PowerManager.SCREEN_DIM_WAKE_LOCK;
		
	   // Releases any previous lock before creating a new one, so the service holds at most one.
	   if(wl!=null && wl.isHeld())
	    	wl.release();
	
		PowerManager pm =  (PowerManager)getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(lockFlags,LOG_TAG);
		// Acquired without a timeout, so it stays held until RemoveWakeLock runs.
		wl.acquire();
	}
   
	private void showNotification()
    {

        NotificationBuilder builder = new NotificationBuilder(this);
        // The active flag is read from the live lock, so the notification reflects what is
        // actually held.
        builder.setIsCaffeineActive(IsWakeLockHeld());
        builder.setCaffeineAppMonitorStatus(appMonitorListener.getStatus());
        nl.lanreren.caffeine.notification.NotificationCompat  notificationCompat = builder.build();

        // restart the foreground notification when its priority changed
		boolean notificationImportanceLevelChanged = previousPriority != notificationCompat.priority;
		if(notificationImportanceLevelChanged)
		{
			previousPriority = notificationCompat.priority;
		}
		
		if(notificationImportanceLevelChanged)
		{			
			// Stops the old foreground notification before startForeground reposts it under the
			// same id with the new priority.
			stopForeground(NOTIFICATION_ID, notificationManager);
		}
		
		startForeground (NOTIFICATION_ID,notificationCompat.notification, notificationManager);
     }
}
