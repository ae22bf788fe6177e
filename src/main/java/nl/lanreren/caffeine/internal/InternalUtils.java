/*
 * Reflection and resource-lookup helpers for framework members outside the public API. Each helper
 * returns false, -1 or an empty array instead of throwing when the lookup fails.
 */
package nl.lanreren.caffeine.internal;

import android.content.res.Resources;
import android.os.Build;
import android.widget.RemoteViews;

import java.lang.reflect.Method;

public class InternalUtils {
    public static boolean addView(RemoteViews parentView, int viewId, RemoteViews nestedView) {
		// RemoteViews.addView is looked up by reflection only from API 7 upward. Below that, or if
		// the lookup or the invocation throws, the method returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			@SuppressWarnings("rawtypes")
			Class clazz = parentView.getClass();
			try {
				Method addViewsMethod = clazz.getDeclaredMethod("addView", new Class[] { int.class, RemoteViews.class });
				addViewsMethod.invoke(parentView, new Object[] { viewId, nestedView });
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
    
    public static int getInternalDrawable(String id) {
		int resourceId = -1;
		try {
			final Resources systemResources = Resources.getSystem();
			resourceId = systemResources.getIdentifier(id, "drawable", "android");

			// getIdentifier returns 0 when no such resource exists; mapping that to -1 gives one
			// not-found value, shared with the exception path.
			if (resourceId <= 0) {
				resourceId = -1;
			}
		} catch (Exception e) {
			// ignore
		}

		return resourceId;
	}
    
    public static int getInternalId(String id) {
		int resourceId = -1;
		try {
			final Resources systemResources = Resources.getSystem();
			resourceId = systemResources.getIdentifier(id, "id", "android");

			if (resourceId <= 0) {
				resourceId = -1;
			}
		} catch (Exception e) {
			// ignore
		}

		return resourceId;
	}
	
	public static int getInternalStylable(final String id) {
		int intstylableValue = -1;
		try {
			Class<?> stylableClass = Class.forName("android.R$styleable");
			// Reads a static int field of the framework styleable class, so the null receiver is
			// correct; a missing or non-int field leaves -1.
			intstylableValue = stylableClass.getField(id).getInt(null);
		} catch (Exception e) {
			// ignore
		}

		return intstylableValue;
	}

	public static int[] getInternalStylables(final String id) {
		int[] intstylable;
		try {
			Class<?> stylableClass;
			stylableClass = Class.forName("android.R$styleable");
			Object intStylableObject = stylableClass.getField(id).get(null);
			intstylable = (int[])intStylableObject;
		} catch (Exception e1) {
			e1.printStackTrace();
			// Returns an empty array rather than null when the field is missing or is not an int
			// array.
			intstylable = new int[0];
		}

		return intstylable;
	}
}
