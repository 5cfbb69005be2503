/*
 * Abstract FragmentStatePagerAdapter that only passes the FragmentManager to its parent;
 * subclasses supply the pages and their count.
 */
package generalClass;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Base of the register pager's adapter.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}
}
