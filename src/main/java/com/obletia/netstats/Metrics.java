/*
 * Defines the metric types that CellRecord is built from. Most are thin subclasses of shared
 * holders, accumulators, duration maps and counter maps, plus trackers that turn byte counters,
 * location fixes, telephony states and quality events into bucket keys or counts. Bucketing
 * classes override toKey to round a value up to the next step boundary. Codec classes override
 * keyToString and parseKey, or formatInt and parseValue, so a key can be written as text and
 * turned back. Unknown text becomes Integer.MAX_VALUE and unknown keys become "?". DurationTimer
 * and ThroughputTracker keep a pending start that must be set before the matching end call can add
 * anything.
 */
package com.obletia.netstats;

import android.os.Build;
import android.telephony.TelephonyManager;

import com.obletia.location.LocationFix;
import com.obletia.location.LocationTypes;
import com.obletia.client.QualityCodes;
import com.obletia.client.QualityEvent;
import com.obletia.util.Clock;

public final class Metrics {
    /**
     * ModeCodec, RatioStat, SpeedStat and TimerStat add no behaviour to their base classes; the
     * separate names only keep the fields apart by type.
     */
    public static final class ModeCodec extends NullableIntHolder {}

    public static final class RatioStat extends Stopwatch {}

    public static final class SpeedStat extends IntAccumulator {}

    public static final class DurationTimer extends IntAccumulator {
        /**
         * Zero means no interval is open; start never stores a value of zero or below, so any
         * positive value marks a running timer.
         */
        private long startValue = 0;

        /**
         * Non-positive values are ignored and leave any earlier start in place, while a second
         * positive start overwrites the first.
         */
        public void start(long value) {
            if (value > 0) {
                startValue = value;
            }
        }

        /**
         * For example, start(1000) then stop(1600) adds 600, while stop(900) adds nothing because
         * the delta is negative.
         */
        public void stop(long value) {
            if ((value > 0) && (startValue > 0)) {
                long delta = value - startValue;
                if (delta > 0) {
                    add((int) delta);
                }
            }
            // Reset even when nothing was added, so a stale start can never pair with a later
            // stop.
            startValue = 0;
        }

        public boolean isRunning() {
            return startValue > 0;
        }
    }

    public static final class TimerStat extends IntAccumulator {}

    public static final class ThroughputTracker extends DurationMap {
        /**
         * Both zero means no measurement window is open.
         */
        private long startTime  = 0;
        private long startBytes = 0;

        /**
         * Snapshot of a cumulative byte count; a count of zero or below is ignored and keeps any
         * window already open.
         */
        public void markStart(long bytes) {
            if (bytes > 0) {
                startTime  = Clock.now();
                startBytes = bytes;
            }
        }

        public void markEnd(long bytes) {
            if (bytes > 0) {
                if (startBytes > 0) {
                    // The speed formula multiplies by 1000 before dividing by delta, which treats
                    // the clock as counting milliseconds.
                    long delta = Clock.now() - startTime;
                    long size  = bytes - startBytes;
                    // Windows of 25 000 bytes or less, or 5 000 clock units or less, are dropped,
                    // but the window is still reset below.
                    if ((size > 25 * 1000L) && (delta > 5 * 1000L)) {
                        // Gives bits per second, then divides by 1024; e.g. 1 000 000 bytes over 8
                        // 000 ms gives 1 000 000, then 976, and toKey turns that into 1000.
                        int speed = (int) (size * 1000 * 8 / delta);
                        speed /= 1024;
                        // Only speeds that pass the inherited isValid check are bucketed; the
                        // window's duration, converted by DurationUtils.toSecondsCeil, is added to
                        // the bucket's total.
                        if (isValid(speed)) {
                            speed = toKey(speed);
                            // A first hit creates the bucket; later hits add to its stored total.
                            if (!durations.containsKey(speed)) {
                                durations.put(speed, DurationUtils.toSecondsCeil(delta));
                            } else {
                                durations.put(speed, durations.get(speed) + DurationUtils.toSecondsCeil(delta));
                            }
                        }
                    }
                }
                // Reset happens only for a positive count, so a markEnd with zero or less leaves
                // the window open.
                startTime  = 0;
                startBytes = 0;
            }
        }

        /**
         * Rounds up to the next multiple of a step that grows with the value, and exact multiples
         * still move up: 7 becomes 10, 20 becomes 40, and 4999 becomes 5000. Zero stays zero.
         */
        @Override
        public int toKey(int value) {
            if (value != 0) {
                int step;
                if (value < 10) {
                    step = 5;
                } else if (value < 100) {
                    step = 20;
                } else if (value < 1000) {
                    step = 100;
                } else {
                    if (value < 5000) {
                        step = 500;
                    } else {
                        step = 1000;
                    }
                }
                value = value - value % step + step;
            }
            return value;
        }
    }

    public static final class ErrorStat extends DurationMap {}

    public static final class SignalStat extends DurationMap {}

    /**
     * Despite its name, this sampler buckets the fix's speed in km/h, not its accuracy.
     */
    public static final class AccuracySampler extends DurationMap {
        public void onSample(LocationFix fix) {
            if (fix.isValid()) {
                // ignore speeds below 5
                long speed = (long) fix.getSpeedKmh();
                if (speed >= 5) {
                    // The speed is truncated to an int before bucketing, so 4.9 km/h fails the
                    // check above and is never recorded.
                    switchKey((int)fix.getSpeedKmh());
                }
            }
        }

        /**
         * With step 5 up to 50, 10 up to 100, 20 up to 200, then 100: 50 becomes 55, 51 becomes
         * 60, 130 becomes 140, and 250 becomes 300.
         */
        @Override
        public int toKey(int value) {
            if (value != 0) {
                int step;
                if (value <= 50) {
                    step = 5;
                } else if (value <= 100) {
                    step = 10;
                } else if (value <= 200) {
                    step = 20;
                } else {
                    step = 100;
                }
                value = value - value % step + step;
            }
            return value;
        }
    }

    public static final class ProviderSampler extends DurationMap {
        /**
         * Set once at construction; decides which fixes onSample accepts.
         */
        private LocationTypes.FixSource provider;

        public ProviderSampler( LocationTypes.FixSource src ) {
            this.provider = src;
        }

        /**
         * Invalid fixes and fixes from another source trigger no switchKey call at all; accepted
         * fixes have their accuracy truncated to an int first.
         */
        public void onSample(LocationFix fix) {
            if (fix.isValid() && (provider == fix.getSource()) ) {
                switchKey((int)fix.getAccuracy());
            }
        }

        /**
         * For example, 35 becomes 40, 50 becomes 60, 120 becomes 200, and 1500 becomes 2000; an
         * accuracy of 0 stays 0.
         */
        @Override
        public int toKey(int value) {
            if (value != 0) {
                int step;
                if (value <= 50) {
                    step = 10;
                } else if (value <= 1000) {
                    step = 100;
                } else {
                    step = 1000;
                }
                value = value - value % step + step;
            }
            return value;
        }
    }

    /**
     * Stores the radio type as 1, 2 or 3; any other number formats as ?.
     */
    public static final class RadioTypeCodec extends NullableIntHolder {
        @Override
        public String formatInt(int value) {
            String code;
            switch (value) {
                case 1 :
                    code = "GSM";
                    break;
                case 2 :
                    code = "UMTS";
                    break;
                case 3 :
                    code = "LTE";
                    break;
                default:
                    code = "?";
                    break;
            }
            return code;
        }

        @Override
        public int parseValue(String code) {
            // Null or unrecognised text yields Integer.MAX_VALUE, which formatInt in turn renders
            // as ?.
            int value = Integer.MAX_VALUE;
            if (code != null) {
                if (code.equals("GSM")) {
                    value = 1;
                } else if (code.equals("UMTS")) {
                    value = 2;
                } else if (code.equals("LTE")) {
                    value = 3;
                }
            }
            return value;
        }
    }

    public static final class OperatorId {
        /**
         * Package-private, so StatsReport reads mcc and mnc directly.
         */
        String mcc;
        String mnc;

        /**
         * The first three characters become the MCC and the rest the MNC, so "310260" gives 310
         * and 260. A null or shorter string throws and ends up cleared. Exactly three characters
         * leave an empty MNC, which isValid rejects.
         */
        public void parse(String plmn) {
            try {
                this.mcc = plmn.substring(0, 3);
                this.mnc = plmn.substring(3);
            } catch (Exception e) {
                clear();
            }
        }

        public void set(String mcc, String mnc) {
            this.mcc = mcc;
            this.mnc = mnc;
        }

        /**
         * Copies the two references; a null argument throws NullPointerException.
         */
        public void copy(OperatorId plmn) {
            this.mcc = plmn.mcc;
            this.mnc = plmn.mnc;
        }

        public void clear() {
            this.mcc = null;
            this.mnc = null;
        }

        public boolean isValid() {
            return (mcc != null) && !mcc.isEmpty() && (mnc != null) && !mnc.isEmpty();
        }

        /**
         * Returns null unless both parts are non-empty, so callers must handle null.
         */
        public String asString() {
            return isValid() ? mcc + mnc : null;
        }
    }

    /**
     * Keys are TelephonyManager network type constants; codes not listed here format as ?.
     */
    public static final class NetworkTypeCodec extends DurationMap {
        @Override public String keyToString(int key) {
            String code;
            switch (key) {
                // 2G
                case TelephonyManager.NETWORK_TYPE_GPRS :
                    code = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE :
                    code = "EDGE";
                    break;
                // 3G
                case TelephonyManager.NETWORK_TYPE_UMTS :
                    code = "UMTS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA :
                    code = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA :
                    code = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA :
                    code = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP :
                    code = "HSPA+";
                    break;
                // 4G
                case TelephonyManager.NETWORK_TYPE_LTE :
                    code = "LTE";
                    break;
                default:
                    code = "?";
                    break;
            }
            return code;
        }

        @Override public int parseKey(String code) {
            int key = Integer.MAX_VALUE;
            if (code != null) {
                if (code.equals("GPRS")) {
                    key = TelephonyManager.NETWORK_TYPE_GPRS;
                } else if (code.equals("EDGE")) {
                    key = TelephonyManager.NETWORK_TYPE_EDGE;
                } else if (code.equals("UMTS")) {
                    key = TelephonyManager.NETWORK_TYPE_UMTS;
                } else if (code.equals("HSDPA")) {
                    key = TelephonyManager.NETWORK_TYPE_HSDPA;
                } else if (code.equals("HSUPA")) {
                    key = TelephonyManager.NETWORK_TYPE_HSUPA;
                } else if (code.equals("HSPA")) {
                    key = TelephonyManager.NETWORK_TYPE_HSPA;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    if (code.equals("LTE")) {
                        key = TelephonyManager.NETWORK_TYPE_LTE;
                    } else if (code.equals("HSPA+")) {
                        key = TelephonyManager.NETWORK_TYPE_HSPAP;
                    }
                }
            }
            return key;
        }
    }

    public static final class CallSessionCodec extends DurationMap {
        public static final int CODE_CALL         = 1;
        public static final int CODE_SESSION      = 2;
        public static final int CODE_CALL_SESSION = 3;

        /**
         * Any active call state counts as user activity, and data counts only when connected. The
         * four conditions are exclusive, so exactly one branch runs; for example, off-hook while
         * connected switches to CODE_CALL_SESSION, while idle and disconnected stops counting.
         * Inputs failing the inherited isValid check also stop counting.
         */
        public void apply(int callState, int datalinkState) {
            if (isValid(callState) && isValid(datalinkState)) {
                boolean user = callState != TelephonyManager.CALL_STATE_IDLE;
                boolean data = datalinkState == TelephonyManager.DATA_CONNECTED;
                if (user && !data) {
                    switchKey(CODE_CALL);
                }
                if (!user && data) {
                    switchKey(CODE_SESSION);
                }
                if (user && data) {
                    switchKey(CODE_CALL_SESSION);
                }
                if (!user && !data) {
                    stopCounting();
                }
            } else {
                stopCounting();
            }
        }

        @Override public String keyToString(int key) {
            String code;
            switch (key) {
                case CODE_CALL:
                    code = "CALL";
                    break;
                case CODE_SESSION:
                    code = "SESSION";
                    break;
                case CODE_CALL_SESSION:
                    code = "CALL+SESSION";
                    break;
                default:
                    code = "?";
                    break;
            }
            return code;
        }

        /**
         * Mirrors keyToString; null or unknown text gives Integer.MAX_VALUE.
         */
        @Override public int parseKey(String code) {
            int key = Integer.MAX_VALUE;
            if (code != null) {
                if (code.equals("CALL")) {
                    key = CODE_CALL;
                } else if (code.equals("SESSION")) {
                    key = CODE_SESSION;
                } else if (code.equals("CALL+SESSION")) {
                    key = CODE_CALL_SESSION;
                }
            }
            return key;
        }
    }

    /**
     * Only converts keys to and from TX, RX and TX+RX; the keys themselves are chosen by callers.
     */
    public static final class DirectionCodec extends DurationMap {
        public static final int CODE_TX      = 1;
        public static final int CODE_RX      = 2;
        public static final int CODE_TX_RX   = 3;

        @Override public String keyToString(int key) {
            String code;
            switch (key) {
                case CODE_TX:
                    code = "TX";
                    break;
                case CODE_RX:
                    code = "RX";
                    break;
                case CODE_TX_RX:
                    code = "TX+RX";
                    break;
                default:
                    code = "?";
                    break;
            }
            return code;
        }

        @Override public int parseKey(String code) {
            int key = Integer.MAX_VALUE;
            if (code != null) {
                if (code.equals("TX")) {
                    key = CODE_TX;
                } else if (code.equals("RX")) {
                    key = CODE_RX;
                } else if (code.equals("TX+RX")) {
                    key = CODE_TX_RX;
                }
            }
            return key;
        }
    }

    public static final class LocationTracker extends CounterMap {
        /**
         * Starts as a default event, so the first update is compared against its default cause,
         * value and timestamp.
         */
        private QualityEvent lastEvent = new QualityEvent();

        /**
         * The counted event is kept by reference. For example, an event counted at time 0 with a
         * repeat at 4 000 is skipped, while the same event at 10 000 is counted again.
         */
        public void update(QualityEvent update) {
            if (update.getCause() != lastEvent.getCause() || update.getValue() != lastEvent.getValue()
                    || update.getTimestamp() >= lastEvent.getTimestamp() + 10 * 1000L) {
                // count when cause or value changed, or at least 10 s after the last counted event
                lastEvent = update;
                // The value is cast to int to become the counter key.
                increment((int)update.getValue());
            }
        }

    }

    public static final class CodecMapper extends CounterMap {
        public QualityEvent lastEvent = new QualityEvent();

        /**
         * Any exception from the lookup, for example an unknown code, yields ? instead of failing
         * serialization.
         */
        @Override
        public String keyToString(int key) {
            String text;
            try {
                text = QualityCodes.FailureCause.fromCode(key).toString();
            } catch (Exception e) {
                // not found
                text = "?";
            }
            return text;
        }

        /**
         * The text is matched by name through valueOf; a null or unknown name throws, which is
         * caught and turned into Integer.MAX_VALUE.
         */
        @Override
        public int parseKey(String text) {
            int key;
            try {
                key = QualityCodes.FailureCause.valueOf(text).getCode();
            } catch (Exception e) {
                // not found
                key = Integer.MAX_VALUE;
            }
            return key;
        }
    }


}
