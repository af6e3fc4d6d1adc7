/*
 * Runs GPS, network and passive location listeners through a provider state machine chosen by the
 * accuracy mode, and merges their fixes into per-source histories and one reviewed current fix
 * that is reported to a listener. Provider callbacks add to the histories and call
 * scheduleUpdates. selectState picks a state from the mode and the enabled providers, and
 * changeState starts or stops listeners and timers before re-running every check. In BALANCED
 * mode, refineFix moves between the GPS, fixed and search states using movement timers, and the
 * ticker re-runs the checks on schedule. The state is saved to preferences as JSON and restored by
 * start when it is under 11 minutes old.
 */
package com.obletia.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.obletia.location.LocationTypes.AccuracyPriority;
import com.obletia.location.LocationTypes.FixSource;
import com.obletia.location.LocationTypes.ProviderState;
import com.obletia.tracking.GpsListener;
import com.obletia.tracking.LocationHistory;
import com.obletia.tracking.NetworkListener;
import com.obletia.tracking.PassiveListener;
import com.obletia.tracking.ReviewGate;
import com.obletia.tracking.StayTimer;
import com.obletia.tracking.VisitTimer;
import com.obletia.util.ActiveTimer;
import com.obletia.util.Clock;
import com.obletia.util.JsonUtils;
import com.obletia.util.ScheduledTask;

import org.json.JSONObject;

/**
 * Public start, stop and setState calls, provider callbacks and the ticker all lead into
 * changeState and scheduleUpdates, which share the fields below.
 */
public final class SmartPositionManager {
	
	/**
	 * Both stay null when the constructor gets an empty file name; every persistence method checks
	 * prefs or prefsEditor for null first.
	 */
	public SharedPreferences prefs; // state preferences file object
	public SharedPreferences.Editor prefsEditor; // state preferences file editor

	/**
	 * Defaults to LOW_POWER, then takes the value read from "SmartPositionMode" in the
	 * constructor.
	 */
	public AccuracyPriority mode; // current mode
	/**
	 * OFF means stopped: setState ignores requests while OFF, so only start leaves it, through
	 * changeState.
	 */
	public ProviderState state; // current state
	public LocationFixListener listener = null; // location listener interface object

	private final GpsListener gpsResolver; // GPS provider location listener
	private final NetworkListener networkResolver; // Network provider location listener
	private final PassiveListener passiveListener; // Passive provider location listener
	/**
	 * Reviewed every 30000 ms, as set in the constructor.
	 */
	public final ReviewGate currentFix; // current location fix (GPS or network) and its review timer
	final LocationHistory gpsHistory; // GPS locations history storage
	final LocationHistory networkHistory; // Network locations history storage
	final VisitTimer gpsMoveless; // time spent without significant GPS-based movement
	private final StayTimer gpsSearch; // time spent searching for a GPS signal
	final VisitTimer networkMoving; // time spent with significant network-based movement
	public final ActiveTimer activeTimer; // app use time counter

	/**
	 * preferencesFile must be non-null because isEmpty is called on it; an empty name turns off
	 * saving and restoring.
	 */
	public SmartPositionManager(Context context, String preferencesFile) {
		// Initialize preferences file objects, if name is given
		if(!preferencesFile.isEmpty()) {
			prefs = context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
		}
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// When a provider is enabled or disabled, the state is re-selected before the usable flags
		// are refreshed, and a new fix marks its history active before it is added.
		gpsResolver = new GpsListener(locationManager) {
			@Override
			protected final void onProviderState(boolean enabled) {
				selectState();
				refreshAvailability();
			}
			@Override
			protected final void onAvailabilityChanged(boolean available) {
				refreshAvailability();
			}
			@Override
			protected final void onLocation(Location location) {
				gpsHistory.setActive(true);
				gpsHistory.add(location);
				scheduleUpdates();
				if(listener != null) {
					listener.onFixFromSource(FixSource.GPS, location);
				}
			}
		};
		networkResolver = new NetworkListener(locationManager) {
			@Override
			protected final void onProviderState(boolean enabled) {
				selectState();
				refreshAvailability();
			}
			@Override
			protected final void onAvailabilityChanged(boolean available) {
				refreshAvailability();
			}
			@Override
			protected final void onLocation(Location location) {
				networkHistory.setActive(true);
				networkHistory.add(location);
				scheduleUpdates();
				if(listener != null) {
					listener.onFixFromSource(FixSource.NETWORK, location);
				}
			}
		};
		// Passive fixes are sorted by provider name and used only in PASSIVE or LOW_POWER mode. In
		// PASSIVE mode both histories are activated just for the add and deactivated again;
		// LOW_POWER turns only the GPS history off again.
		passiveListener = new PassiveListener(locationManager) {
			@Override
			protected final void onLocation(Location location) {
				boolean gpsProvider = location.getProvider().equals(LocationManager.GPS_PROVIDER);
				boolean networkProvider = location.getProvider().equals(LocationManager.NETWORK_PROVIDER);
				// A location from any other provider keeps the source made from code -1.
				FixSource locationSource = FixSource.fromCode(-1);
				if(gpsProvider) {
					locationSource = FixSource.GPS;
				}
				if(networkProvider) {
					locationSource = FixSource.NETWORK;
				}
				if(mode == AccuracyPriority.PASSIVE) {
					if(locationSource == FixSource.GPS) {
						gpsHistory.setActive(true);
						gpsHistory.add(location);
					}
					if(locationSource == FixSource.NETWORK) {
						networkHistory.setActive(true);
						networkHistory.add(location);
					}
					scheduleUpdates();
					if(listener != null) {
						listener.onFixFromSource(locationSource, location);
					}
					gpsHistory.setActive(false);
					networkHistory.setActive(false);
				}
				if(mode == AccuracyPriority.LOW_POWER) {
					if(locationSource == FixSource.GPS) {
						gpsHistory.setActive(true);
						gpsHistory.add(location);
					}
					if(locationSource == FixSource.NETWORK) {
						networkHistory.setActive(true);
						networkHistory.add(location);
					}
					scheduleUpdates();
					if(listener != null) {
						listener.onFixFromSource(locationSource, location);
					}
					gpsHistory.setActive(false);
				}
			}
		};
		// Limits are in milliseconds: GPS history uses 20000 against 180000 for network, moveless
		// needs 90000 confirmed within 100000, search 120000 within 180000, and network movement
		// 15000 within 30000.
		currentFix = new ReviewGate();
		currentFix.reviewInterval = 30000;
		gpsHistory = new LocationHistory(FixSource.GPS);
		gpsHistory.maxAgeMs = 20000;
		networkHistory = new LocationHistory(FixSource.NETWORK);
		networkHistory.maxAgeMs = 180000;
		gpsMoveless = new VisitTimer();
		gpsMoveless.totalLimit = 100000L;
		gpsMoveless.confirmedLimit = 90000L;
		gpsSearch = new StayTimer();
		gpsSearch.totalLimit = 180000L;
		gpsSearch.confirmedLimit = 120000L;
		networkMoving = new VisitTimer();
		networkMoving.totalLimit = 30000L;
		networkMoving.confirmedLimit = 15000L;
		activeTimer = new ActiveTimer();
		mode = AccuracyPriority.LOW_POWER;
		state = ProviderState.OFF;
		// Restore application mode from preferences
		if(prefs != null) {
			// The default is the current mode's code, so a missing key keeps LOW_POWER.
			mode = AccuracyPriority.fromCode(prefs.getInt("SmartPositionMode", AccuracyPriority.toCode(mode)));
		}
	}
	
	/**
	 * Acts only from OFF. With no restorable state it goes to WAIT_SOURCE. A restored state is
	 * re-entered with itself as the previous state, so branches that check prevState, such as the
	 * search timer restart, keep the restored counters. setState can't be used here because it
	 * rejects a state equal to the current one.
	 */
	public final void start() {
		if (state == ProviderState.OFF) {
			if (!loadState()) {
				changeState(ProviderState.WAIT_SOURCE, null);
			} else {
		    // Re-activate if the state was restored, set old state as current to avoid internal states
				changeState(state, state);
			}
			// Reports the restored fix, or the blank one, right away so the listener doesn't wait
			// for the first update.
			notifyStateListener();
			reportLocation(currentFix.fix);
		}
	}
	/**
	 * persist runs before setState(OFF) because saveState and commit both do nothing once the
	 * state is OFF. Reporting an empty LocationFix afterwards clears the listener's position.
	 */
	public final void stop() {
		if(state != ProviderState.OFF) {
			persist();
			setState(ProviderState.OFF);
			notifyStateListener();
			reportLocation(new LocationFix());
		}
	}
	public final void persist() {
		saveState();
		commit();
	}

	public final void notifyStateListener() {
		if(listener != null) {
			listener.onStateChanged(state, mode);
		}
	}
	public final void reportLocation(LocationFix locationFix) {
		if(listener != null) {
			listener.onFixUpdate(locationFix);
		}
	}
	
	/**
	 * Picks the target state from the mode and the enabled providers, and keeps the current state
	 * whenever it is an acceptable one. For example, BALANCED with both providers enabled accepts
	 * any of the four GPS states, so transitions made by refineFix are not undone. Each setState
	 * re-enters changeState, which calls this again; the state now matches, so the recursion
	 * stops.
	 */
	private void selectState() {
		boolean gpsEnabled = gpsResolver.isProviderEnabled();
		boolean networkEnabled = networkResolver.isProviderEnabled();
		// Switch the provider state based on application mode and involved providers state
		if(mode == AccuracyPriority.BALANCED) {
			if(gpsEnabled && networkEnabled) {
				if (state != ProviderState.GPS
					&& state != ProviderState.GPS_SEARCH_ACTIVE
					&& state != ProviderState.GPS_FIXED
					&& state != ProviderState.GPS_SEARCH_PASSIVE) {
					setState(ProviderState.GPS_SEARCH_ACTIVE);
				}
			}
			if(gpsEnabled && !networkEnabled) {
				if (state != ProviderState.GPS
					&& state != ProviderState.GPS_SEARCH_ACTIVE) {
					setState(ProviderState.GPS_SEARCH_ACTIVE);
				}
			}
			if(!gpsEnabled && networkEnabled) {
				if (state != ProviderState.NETWORK) {
					setState(ProviderState.NETWORK);
				}
			}
			if(!gpsEnabled && !networkEnabled) {
				if (state != ProviderState.WAIT_SOURCE) {
					setState(ProviderState.WAIT_SOURCE);
				}
			}
		}
		// For example, HIGH_ACCURACY with GPS disabled and network enabled selects NETWORK.
		if(mode == AccuracyPriority.HIGH_ACCURACY) {
			if(gpsEnabled) {
				if (state != ProviderState.GPS
					&& state != ProviderState.GPS_SEARCH_ACTIVE) {
					setState(ProviderState.GPS_SEARCH_ACTIVE);
				}
			}
			if(!gpsEnabled && networkEnabled) {
				if (state != ProviderState.NETWORK) {
					setState(ProviderState.NETWORK);
				}
			}
			if(!gpsEnabled && !networkEnabled) {
				if (state != ProviderState.WAIT_SOURCE) {
					setState(ProviderState.WAIT_SOURCE);
				}
			}
		}
		if(mode == AccuracyPriority.LOW_POWER) {
			if(networkEnabled) {
				if (state != ProviderState.NETWORK) {
					setState(ProviderState.NETWORK);
				}
			}
			if(!networkEnabled) {
				if (state != ProviderState.WAIT_SOURCE) {
					setState(ProviderState.WAIT_SOURCE);
				}
			}
		}
		if(mode == AccuracyPriority.PASSIVE) {
			if(state != ProviderState.PASSIVE) {
				setState(ProviderState.PASSIVE);
			}
		}
	}
	
	/**
	 * GPS counts as usable only when it is enabled, attached and available.
	 */
	final void refreshAvailability() {
		// Update the location history availability based on providers state
		// to exclude or include them into most accurate or average location calculation
		boolean gpsUsable = gpsResolver.isProviderEnabled() && gpsResolver.attached && gpsResolver.available;
		boolean networkUsable = networkResolver.isUsable();
		gpsHistory.setActive(gpsUsable);
		networkHistory.setActive(networkUsable);
		// Moves between GPS and active search as GPS usability changes.
		if(gpsUsable && state == ProviderState.GPS_SEARCH_ACTIVE) {
			setState(ProviderState.GPS);
		}
		if(!gpsUsable && state == ProviderState.GPS) {
			setState(ProviderState.GPS_SEARCH_ACTIVE);
		}
		// GPS_FIXED and GPS_SEARCH_PASSIVE run with GPS stopped and rely on network, so losing
		// network sends BALANCED mode back to active search.
		if(mode == AccuracyPriority.BALANCED) {
			if(!networkUsable) {
				if(state == ProviderState.GPS_FIXED || state == ProviderState.GPS_SEARCH_PASSIVE) {
					setState(ProviderState.GPS_SEARCH_ACTIVE);
				}
			}
		}
	}
	
	/**
	 * The movement timers are reset and every in-use flag is cleared before changeState, so the
	 * new state's branch re-enables only the timers it needs. The result is then saved and
	 * applied.
	 */
	public final void setState(ProviderState newState) {
		// Switch to the new provider state only while running and if it differs
		if(state != ProviderState.OFF && state != newState) {
			// do the transition and commit preferences
			gpsMoveless.reset();
			gpsMoveless.inUse = false;
			networkMoving.reset();
			networkMoving.inUse = false;
			gpsSearch.inUse = false;
			changeState(newState, state);
			notifyStateListener();
			saveState();
			commit();
		}
	}
	
	private void changeState(ProviderState newState, ProviderState prevState) {
		// Set first so that the branches below and the nested selectState and scheduleUpdates
		// calls see the new state.
		state = newState;
		if(state == ProviderState.OFF) {
			// stop all new providers and reset all history and timers
			gpsResolver.stop();
			networkResolver.stop();
			passiveListener.stop();
			currentFix.resetReview();
			gpsHistory.clear();
			networkHistory.clear();
			gpsMoveless.reset();
			networkMoving.reset();
			// stop activity time counting
			if(activeTimer.isRunning()) {
				// Running time is added to accumulatedMs before startMs is cleared, so the total
				// survives a stop.
				activeTimer.accumulatedMs += activeTimer.runningMs();
			}
			activeTimer.startMs = -1L;
		}
		else {
			// activate and resume activity time counting
			activeTimer.start();
			if(state == ProviderState.WAIT_SOURCE) {
				// Network is always started while waiting; GPS is started too unless the mode is
				// LOW_POWER.
				if(mode != AccuracyPriority.LOW_POWER) {
					gpsResolver.start(mode);
				}
				else {
					gpsResolver.stop();					
				}
				networkResolver.start(mode);
				passiveListener.stop();
			}
			if(state == ProviderState.GPS) {
				if(mode == AccuracyPriority.BALANCED) {
					// start GPS moveless timer
					gpsMoveless.inUse = true;
					// Arriving from active search, the search time is accumulated and the timer is
					// marked confirmed and changed so scheduleUpdates recomputes.
					if(prevState == ProviderState.GPS_SEARCH_ACTIVE) {
						gpsSearch.inUse = true;
						gpsSearch.accumulate();
						gpsSearch.confirmedOpen = true;
						gpsSearch.changed = true;
					}
				}
				gpsResolver.start(mode);
				networkResolver.start(mode);
				passiveListener.stop();
			}
			if(state == ProviderState.GPS_FIXED) {
				if(mode == AccuracyPriority.BALANCED) {
					// start Network period timer
					networkMoving.inUse = true;
				}
				gpsResolver.stop();
				networkResolver.start(mode);
				passiveListener.stop();
			}
			if(state == ProviderState.GPS_SEARCH_ACTIVE) {
				if (mode == AccuracyPriority.BALANCED) {
					gpsSearch.inUse = true;
					// Back from GPS, the search is accumulated and its confirmation closed; start
					// is called again only once confirmed reaches confirmedLimit (120000 ms).
					if (prevState == ProviderState.GPS) {
						gpsSearch.accumulate();
						gpsSearch.confirmedOpen = false;
						gpsSearch.changed = true;
						gpsSearch.accumulate();
						if (gpsSearch.confirmed >= gpsSearch.confirmedLimit) {
							gpsSearch.start();
						}
					}
					else if (newState != prevState) {
						gpsSearch.start();
					}
				}
				gpsResolver.start(mode);
				networkResolver.start(mode);
				passiveListener.stop();
			}
			if(state == ProviderState.GPS_SEARCH_PASSIVE) {
				if(mode == AccuracyPriority.BALANCED) {
					// start Network period timer
					networkMoving.inUse = true;
				}
				gpsResolver.stop();
				networkResolver.start(mode);
				passiveListener.stop();
			}
			if(state == ProviderState.NETWORK) {
				if(mode == AccuracyPriority.LOW_POWER) {
					// Low power mode uses passive updates instead of GPS
					gpsResolver.stop();
					passiveListener.start(mode);
				}
				else {
					gpsResolver.start(mode);
					passiveListener.stop();
				}
				networkResolver.start(mode);
			}
			if(state == ProviderState.PASSIVE) {
				gpsResolver.stop();
				networkResolver.stop();
				passiveListener.start(mode);
			}
			// schedule timer for first check based on new state
			selectState();
			refreshAvailability();
			currentFix.checkReview();
			gpsHistory.refreshIfOpen();
			networkHistory.refreshIfOpen();
			gpsMoveless.checkLimits();
			networkMoving.checkLimits();
			scheduleUpdates();
		}
	}

	/**
	 * A fix is recomputed only when a history or timer reports a change; each consumeChanged call
	 * is made once per pass. For example, BALANCED in GPS_FIXED with an invalid current fix forces
	 * a recompute, which then falls back to active search.
	 */
	final void scheduleUpdates() {
		// Update current best fix location and current position by schedule or at change
		boolean updateHistory = false;
		boolean updatesUsed = false;
		// whether the fix is taken from the most recent history average
		boolean useHistoryFix = true;
		if(gpsHistory.consumeChanged()) {
			updateHistory = true;
		}
		if(networkHistory.consumeChanged()) {
			updateHistory = true;
		}
		if(mode == AccuracyPriority.BALANCED) {
			if(!currentFix.isValid()) {
				if(state == ProviderState.GPS_FIXED) {
					updateHistory = true;
				}
			}
			boolean changed = gpsSearch.changed;
			gpsSearch.changed = false;
			if(changed) {
				updateHistory = true;
			}
			if(gpsMoveless.consumeChanged()) {
				updateHistory = true;
			}
			if(networkMoving.consumeChanged()) {
				updateHistory = true;
			}
		}
		if(updateHistory) {
			if(mode == AccuracyPriority.BALANCED) {
				if (state == ProviderState.GPS) {
					LocationFix updateFix = null;
					if(gpsHistory.average.isValid()) {
						updateFix = gpsHistory.average;
					}
					if (updateFix != null) {
						currentFix.updateFrom(updateFix);
						updatesUsed = true;
					}
					refineFix();
					// refineFix may call setState, which re-enters changeState and
					// scheduleUpdates; returning stops this outer pass from acting on a state that
					// has been left.
					if(state != ProviderState.GPS) {
						return;
					}
					// In GPS and GPS_FIXED the fix is set or kept frozen here, so the general
					// history fallback below is skipped.
					useHistoryFix = false;
				}
				if (state == ProviderState.GPS_FIXED) {
					if (currentFix.isValid()) {
						updatesUsed = true;
					}
					else {
						setState(ProviderState.GPS_SEARCH_ACTIVE);
						return;
					}
					refineFix();
					if(state != ProviderState.GPS_FIXED) {
						return;
					}
					useHistoryFix = false;
				}
				if (state == ProviderState.GPS_SEARCH_ACTIVE
					|| state == ProviderState.GPS_SEARCH_PASSIVE
					|| state == ProviderState.NETWORK) {
					if (state == ProviderState.GPS_SEARCH_ACTIVE) {
						refineFix();
						if(state != ProviderState.GPS_SEARCH_ACTIVE) {
							return;
						}
					}
					if (state == ProviderState.GPS_SEARCH_PASSIVE) {
						refineFix();
						if(state != ProviderState.GPS_SEARCH_PASSIVE) {
							return;
						}
					}
				}
			}
			// The GPS average wins over the network average. With neither valid, currentFix is
			// marked inactive.
			if(useHistoryFix) {
				LocationFix updateFix = null;
				if(gpsHistory.average.isValid()) {
					updateFix = gpsHistory.average;
				}
				else if (networkHistory.average.isValid()) {
					updateFix = networkHistory.average;
				}
				if(updateFix != null) {
					currentFix.updateFrom(updateFix);
					updatesUsed = true;
				}
			}
			// The fix stays active only when a source fed it in this pass; in GPS_FIXED the frozen
			// fix counts.
			currentFix.setActive(updatesUsed);
		}
		// Refresh location on current fix change
		boolean changed = currentFix.changed;
		currentFix.changed = false;
		if(changed) {
			reportLocation(currentFix.fix);
		}
		// If the update period conditions are set, set the timer on the next check
		if(currentFix.isOpen() || gpsHistory.isOpen() || networkHistory.isOpen()
			|| gpsMoveless.isActivelyInUse() || networkMoving.isActivelyInUse() || gpsSearch.isInUse()) {
			long periodMs = Long.MAX_VALUE;
			periodMs = Math.min(periodMs, currentFix.getTimeToReview());
			periodMs = Math.min(periodMs, gpsHistory.getTimeToReview());
			periodMs = Math.min(periodMs, networkHistory.getTimeToReview());
			periodMs = Math.min(periodMs, gpsMoveless.getTimeToReview());
			periodMs = Math.min(periodMs, networkMoving.getTimeToReview());
			if(gpsSearch.isInUse()) {
				gpsSearch.accumulate();
				periodMs = Math.min(periodMs, Math.max(1000L, gpsSearch.totalLimit - gpsSearch.total));
			}
			ticker.schedule(periodMs);
		}
	}
	
	 /**
	  * Acts only in BALANCED mode with both providers enabled and network usable. In GPS, the
	  * moveless watcher confirms stillness while the GPS average stays within 10 m of its base and
	  * the network average is valid with accuracy of 1500 m or better: an 8 m shift with 300 m
	  * network accuracy confirms, a 12 m shift stops it.
	  */
	 private void refineFix() {
		if(mode == AccuracyPriority.BALANCED && gpsResolver.isProviderEnabled() && networkResolver.isProviderEnabled() && networkResolver.isUsable()) {
			if(state == ProviderState.GPS) {
				LocationFix updateFix = gpsHistory.average;
				// Manage the moveless timer only with the active GPS provider in BALANCED mode
				if(!gpsMoveless.isBaseValid()) {
					// Set the moveless watcher base to the current location if it is not set yet
					gpsMoveless.beginUse(gpsHistory.average);
				}
				if(gpsMoveless.isBaseValid()) {
					if(updateFix.isValid()) {
						// Check if we moved away for some distance
						double minShiftMeters = 10;
						double maxNetworkAccuracy = 1500;
						if(gpsMoveless.base.distanceTo(updateFix) <= minShiftMeters
							&& networkHistory.average.isValid()
							&& networkHistory.average.getAccuracy() <= maxNetworkAccuracy) {
							// The current position is significantly close to the base one
							gpsMoveless.startConfirm();
						}
						else {
							// The current position was moved away enough to restart moveless timer
							gpsMoveless.stopConfirm();						
						}
					}
					else {
						// pause moveless timer until the location will update
						gpsMoveless.stopConfirm();
					}
					// After 90000 ms of confirmed stillness, the current fix gets speed 0 and is
					// flagged changed, and the state becomes GPS_FIXED, which stops GPS.
					if(gpsMoveless.isConfirmedLimitReached()) {
						// The user took no moves for much enough time under GPS,
						// freeze the current fix and switch to the fixed state
						LocationFix fix = currentFix.fix;
						if(fix.isValid()) {
							fix.setSpeed(0.0);
							fix.setBearing(fix.getBearing());
							currentFix.changed = true;
						}
						setState(ProviderState.GPS_FIXED);
						return;
					}
					// Away from the limit, the watcher is re-based on the latest average.
					if(!gpsMoveless.isConfirmedLimitNearer()) {
						// reset base counter
						gpsMoveless.beginUse(updateFix);
					}
				}
			}
			// After 180000 ms of searching, a network average with accuracy of 1500 m or better
			// ends the active search; the reset and GPS_SEARCH_PASSIVE stop GPS.
			if(state == ProviderState.GPS_SEARCH_ACTIVE) {
				gpsSearch.accumulate();
				if(gpsSearch.total >= gpsSearch.totalLimit) {
					if(networkHistory.average.isValid()) {
						if(networkHistory.average.isValid() && networkHistory.average.getAccuracy() <= 1500) {
							gpsSearch.reset();
							setState(ProviderState.GPS_SEARCH_PASSIVE);
							return;
						}
					}
				}
			}
			// With GPS stopped, movement is watched on network fixes, based on the frozen fix in
			// GPS_FIXED or the network average in passive search. Movement is confirmed by a shift
			// over 100 m or accuracy worse than 1500 m: 150 m confirms, while 60 m with 200 m
			// accuracy stops the confirmation.
			if(state == ProviderState.GPS_FIXED || state == ProviderState.GPS_SEARCH_PASSIVE) {
				LocationFix updateFix = networkHistory.average;
				if(!networkMoving.isBaseValid()) {
					// Reset the moving watcher to the current location if we just need to start it
					if(state == ProviderState.GPS_FIXED) {
						networkMoving.beginUse(currentFix.fix);
					}
					if(state == ProviderState.GPS_SEARCH_PASSIVE) {
						networkMoving.beginUse(networkHistory.average);
					}
				}
				if(networkMoving.isBaseValid()) {
					if(updateFix.isValid()) {
						// Check if we moved away for some distance
						double minShiftMeters = 100; // this value should be much enough to prevent mistakes
						double maxNetworkAccuracy = 1500;
						if(networkMoving.base.distanceTo(updateFix) > minShiftMeters
							|| updateFix.getAccuracy() > maxNetworkAccuracy) {
							// The current position was moved away enough to confirm the movement
							networkMoving.startConfirm();
						}
						else {
							// The current position is significantly close to the base one
							networkMoving.stopConfirm();						
						}
					}
					// 15000 ms of confirmed movement restarts GPS through active search.
					if(networkMoving.isConfirmedLimitReached()) {
						// The user moved for much enough time under Network,
						// switch to Search state
						setState(ProviderState.GPS_SEARCH_ACTIVE);
					}
					else if(!networkMoving.isConfirmedLimitNearer()) {
						// reset base counter
						networkMoving.lastUpdate = Clock.now();
						networkMoving.totalTime = 0L;
						networkMoving.confirmedTime = 0L;
						networkMoving.confirmStart = false;
						networkMoving.changed = true;
					}
				}
			}
		}
	}

	/**
	 * Runs the same checks as the end of changeState; scheduleUpdates re-arms it while anything
	 * stays open.
	 */
	private final ScheduledTask ticker = new ScheduledTask() {
		@Override
		public final void onTimer() {
			currentFix.checkReview();
			gpsHistory.refreshIfOpen();
			networkHistory.refreshIfOpen();
			gpsMoveless.checkLimits();
			networkMoving.checkLimits();
			scheduleUpdates();
		}
	};
	
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append("[");
		sb.append("mode=").append(mode);
		sb.append(", state=").append(state);
		sb.append(", listener=").append(listener != null);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Applies edits only while running, so a call after stop does nothing.
	 */
	public final void commit() {
		boolean active = state != ProviderState.OFF;
		if(prefsEditor != null && active) {
			prefsEditor.apply();
		}
	}
	/**
	 * Returns false without prefs, or when push_time is over 660000 ms old or lies in the future:
	 * a snapshot saved 5 minutes ago (age 300000) is restored, one saved 12 minutes ago is not. It
	 * returns true whenever prefs exist and the age check doesn't reject the snapshot.
	 */
	private boolean loadState() {
		if(prefs != null) {
			try {
				JSONObject json = JsonUtils.parse(prefs.getString("SmartPositionState", JsonUtils.DEFAULT_JSON));
				long ageMs = Clock.currentMillis() - json.optLong("push_time", 0);
				long expireMs = 1000L * 60 * 11;
				if(ageMs > expireMs || ageMs < 0) {
					return false;
				}
				// Only stored here; start activates it through changeState.
				state = ProviderState.fromCode(json.optInt("state", ProviderState.toCode(state)));
				if(!json.isNull("location")) {
					JSONObject locationJson = json.optJSONObject("location");
					if(locationJson != null) {
						// The restored fix is flagged changed but inactive until a source feeds it
						// again.
						currentFix.resetReview();
						currentFix.changed = true;
						currentFix.active = false;
						currentFix.fix.fromJson(locationJson.optJSONObject("current"));
					}
					// A frozen fix in BALANCED GPS_FIXED is kept active only if network is enabled
					// now, since that state watches network.
					if(mode == AccuracyPriority.BALANCED && state == ProviderState.GPS_FIXED) {
						// valid only if the network provider is enabled under current setup
						currentFix.setActive(networkResolver.isProviderEnabled());
					}
				}
				if(!json.isNull("resolver_gps")) {
					JSONObject gpsResolverJson = json.optJSONObject("resolver_gps");
					if(gpsResolverJson != null) {
						gpsResolver.available = gpsResolverJson.optBoolean("available", false);
					}
				}
				if(!json.isNull("resolver_net")) {
					JSONObject networkResolverJson = json.optJSONObject("resolver_net");
					if(networkResolverJson != null) {
						networkResolver.available = networkResolverJson.optBoolean("available", false);
					}
				}
				if(!json.isNull("history_gps")) {
					gpsHistory.fromJson(json.optJSONObject("history_gps"));
				}
				if(!json.isNull("history_net")) {
					networkHistory.fromJson(json.optJSONObject("history_net"));
				}
				if(!json.isNull("moveless_gps")) {
					gpsMoveless.fromJson(json.optJSONObject("moveless_gps"));
				}
				if(!json.isNull("moving_net")) {
					networkMoving.fromJson(json.optJSONObject("moving_net"));
				}
				if(!json.isNull("gps_search")) {
					JSONObject gpsSearchJson = json.optJSONObject("gps_search");
					if(gpsSearchJson != null) {
						gpsSearch.changed = true;
						// inUse stays false so that changeState re-enables it; lastUpdate starts
						// at the restore time rather than a stored value.
						gpsSearch.inUse = false;
						gpsSearch.total = gpsSearchJson.optLong("total", 0L);
						gpsSearch.confirmed = gpsSearchJson.optLong("confirmed", 0L);
						gpsSearch.confirmedOpen = gpsSearchJson.optBoolean("confirm_start", false);
						gpsSearch.lastUpdate = Clock.now();
					}
				}
				if(!json.isNull("active_time")) {
					activeTimer.restore(json.optInt("active_time", 0));
				}
			} catch (Exception e) {
				// a broken state is ignored, the restored parts are kept
			}
			return true;
		}
		return false;
	}
	/**
	 * Builds the snapshot only while running. The optional sections are written only when valid or
	 * in use, and loadState skips any that are absent. The string goes only to the editor; commit
	 * applies it.
	 */
	private void saveState() {
		if (prefs != null) {
			if (state != ProviderState.OFF) {
				String stateJson = JsonUtils.DEFAULT_JSON;
				try {
					JSONObject json = new JSONObject();
					// Read back by loadState for the 11-minute expiry.
					json.put("push_time", Clock.currentMillis());
					json.put("mode", AccuracyPriority.toCode(mode));
					json.put("state", ProviderState.toCode(state));
					JSONObject locationJson = new JSONObject();
					locationJson.put("current", currentFix.fix.toJson());
					json.put("location", locationJson);
					JSONObject gpsResolverJson = new JSONObject();
					gpsResolverJson.put("available", gpsResolver.available);
					json.put("resolver_gps", gpsResolverJson);
					JSONObject networkResolverJson = new JSONObject();
					networkResolverJson.put("available", networkResolver.available);
					json.put("resolver_net", networkResolverJson);
					if (gpsHistory.isValid()) {
						json.put("history_gps", gpsHistory.toJson());
					}
					if (networkHistory.isValid()) {
						json.put("history_net", networkHistory.toJson());
					}
					if (gpsMoveless.isBaseValid()) {
						json.put("moveless_gps", gpsMoveless.toJson());
					}
					if (networkMoving.isBaseValid()) {
						json.put("moving_net", networkMoving.toJson());
					}
					if (gpsSearch.inUse) {
						json.put("gps_search", gpsSearch.toJson());
					}
					json.put("active_time", activeTimer.total());
					stateJson = JsonUtils.stringify(json);
				} catch (Exception e) {
					// the default state is stored if the state data can't be built
				}
				prefsEditor.putString("SmartPositionState", stateJson);
			}
		}
	}
}
