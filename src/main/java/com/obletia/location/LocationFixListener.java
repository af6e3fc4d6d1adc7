/*
 * Callbacks for processed fixes, raw Locations tagged by source, and provider state changes with
 * accuracy mode.
 */
package com.obletia.location;

import android.location.Location;

public interface LocationFixListener {
        public void onFixUpdate(LocationFix fix);
        public void onFixFromSource(LocationTypes.FixSource source, Location location);
        public void onStateChanged(LocationTypes.ProviderState state, LocationTypes.AccuracyPriority mode);
}
