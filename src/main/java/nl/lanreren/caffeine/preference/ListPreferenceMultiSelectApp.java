package nl.lanreren.caffeine.preference;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists installed applications, with checked ones first, as multi-select entries keyed by package
 * name.
 */
public class ListPreferenceMultiSelectApp extends ListPreferenceMultiSelect {

	private HashMap<String, String> unsortedPackages;
	private String[] packageNames;
	private String[] packageLabels;
	
	public ListPreferenceMultiSelectApp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListPreferenceMultiSelectApp(Context context) {
		this(context, null);
	}
	
	@Override
	public CharSequence[] getEntries() {
		if (packageLabels == null) {
			// Loads all installed apps once; later calls only re-sort the cached map.
			populatePackages();
		}
		
		// sort the packages second time (after selection changed)
		sortPackages();
		
		return packageLabels;
	}
	
	@Override
	public CharSequence[] getEntryValues() {
		if (packageNames == null) {
			populatePackages();
		}
		
		// sort the packages second time (after selection changed)
		sortPackages();
		
        return packageNames;
    }
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Re-sorts after the dialog closes so the newly checked apps move to the top.
		sortPackages();
	}

	private void populatePackages() {
        final PackageManager packageManager = context.getPackageManager();
        final List<ApplicationInfo> packages =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        unsortedPackages = new HashMap<String, String>(packages.size());
        
        for (final ApplicationInfo packageInfo : packages) {
        	// Keyed by package name, so duplicates collapse; a styled label is kept as plain text.
        	unsortedPackages.put(packageInfo.packageName, packageInfo.loadLabel(packageManager).toString());
        }
        
	}
	
    private void sortPackages() {
    	// checked packages first, then alph by values (= name), using package name as backup
    	final String[] checkedPackages = parseStoredValue(getValue());
    	ValueComparator valueComparator = new ValueComparator(unsortedPackages, Arrays.asList(checkedPackages));
    	TreeMap<String, String> sorted_packages = new TreeMap<String, String>(valueComparator);
    	// The comparator breaks ties by package name, so no two distinct packages collapse into
    	// one TreeMap key.
    	sorted_packages.putAll(unsortedPackages);
    	
    	// build the values
        packageNames = sorted_packages.keySet().toArray(new 
        												String[sorted_packages.keySet().size()]);        
        // Keys and values come from one TreeMap, so packageNames[i] and packageLabels[i] always
        // match.
        packageLabels = sorted_packages.values().toArray(new 
        												String[sorted_packages.keySet().size()]);
        
    }

    /**
     * Small helper class to sort the packages by "selected first, then alph by name"
     */
    private class ValueComparator implements Comparator<String> {

        Map<String, String> base;
        private final List<String> checkedPackages;

        public ValueComparator(Map<String, String> base, List<String> checkedPackages) {
            this.base = base;
            this.checkedPackages = checkedPackages;
        }

        // Note: this comparator imposes orderings that are inconsistent with equals.    
        @Override
        public int compare(String a, String b) {
        	
        	// Every compared key comes from base, so both labels are present.
        	final String v1 = base.get(a);
        	final String v2 = base.get(b);
        	
        	if (checkedPackages.contains(a) && (!checkedPackages.contains(b))) {
        		return -1; 
        	}
        	if (!checkedPackages.contains(a) && checkedPackages.contains(b)) {
        		return 1;
        	}
        	// Labels are compared case-insensitively; for example "maps" and "Maps" fall back to
        	// package name order.
        	final int byLabel = v1.compareToIgnoreCase(v2);
        	return byLabel != 0 ? byLabel : a.compareTo(b);
        }
    }
	
}
