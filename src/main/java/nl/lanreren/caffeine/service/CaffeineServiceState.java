/*
 * Static holder that links the UI to the one running CaffeineService. The service registers on
 * create and unregisters on destroy, and each step notifies listeners through onCaffeineEnabled or
 * onCaffeineDisable. notifyState passes activation changes to the same listeners. Most calls reach
 * the service only when it is registered and reports being in the foreground, otherwise they
 * return false or do nothing. startServiceWithStatus instead launches the service with an
 * "activate" extra when none is running.
 */
package nl.lanreren.caffeine.service;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Simple code holder.
 *
 */
public final class CaffeineServiceState {

    private static CaffeineService service;

    /**
     * A set, so adding the same listener twice still gives one notification per event; iteration
     * order is not defined.
     */
    private static Set<OnCaffeineStateChangeListener> listeners = new HashSet<OnCaffeineStateChangeListener>();

    private CaffeineServiceState() {
    }

    public static void addChangeListener(OnCaffeineStateChangeListener listener) {
        CaffeineServiceState.listeners.add(listener);
    }

    public static void removeChangeListener(OnCaffeineStateChangeListener listener) {
        if (listener != null) {
            CaffeineServiceState.listeners.remove(listener);
        }
    }

    public static void registerService(CaffeineService service) {
        CaffeineServiceState.service = service;
        for (OnCaffeineStateChangeListener l : listeners) {
            l.onCaffeineEnabled(service);
        }
    }

    public static void notifyState(boolean activated) {
        for (OnCaffeineStateChangeListener l : listeners) {
            if (activated) {
                l.onCaffeineActivated(service);
            } else {
                l.onCaffeineDeactivated(service);
            }
        }
    }

    public static void unregisterService(CaffeineService service) {
        // Cleared before the callbacks, so IsForegroundService already returns false inside
        // onCaffeineDisable, while the departing service is still passed to them.
        CaffeineServiceState.service = null;
        for (OnCaffeineStateChangeListener l : listeners) {
            l.onCaffeineDisable(service);
        }
    }

    public static void setActive(boolean active) {
        if (IsForegroundService()) {
            service.SetActive(active);
        }
    }

    public static void setActive(boolean active, boolean startIfNotRunning, Context context) {
        if (IsForegroundService()) {
            service.SetActive(active);
        } else if (active) {
            startServiceWithStatus(context, active);
        }
    }


    public static void startServiceWithStatus(Context context, boolean active) {
        if (!IsForegroundService()) {
            Intent intent = new Intent();
            intent.putExtra("activate", active);
            // Targets the service class inside this app's own package; onStartCommand reads the
            // "activate" extra.
            intent.setClassName(context.getPackageName(), CaffeineService.class.getName());
            context.startService(intent);
        } else {
            setActive(active);
        }
    }

    public static void refreshNotification() {
        if (IsForegroundService()) {
            service.refreshNotification();
        }
    }

    public static boolean IsForegroundService() {
        // No registered service counts as not running.
        return service == null ? false : service.IsInForeground();
    }

    /**
     * Returns whether the caffeine is active or not.
     *
     * @return <code>true</code> if active else <code>false</code>
     */
    public static boolean IsWakeLockHeld() {
        return service == null ? false : service.IsWakeLockHeld();
    }

    public interface OnCaffeineStateChangeListener {
        void onCaffeineEnabled(CaffeineService service);
        void onCaffeineDisable(CaffeineService service);
        void onCaffeineActivated(CaffeineService service);
        void onCaffeineDeactivated(CaffeineService service);
    }
}
