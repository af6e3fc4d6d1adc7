/*
 * Groups three enums that give fix sources, provider states and accuracy priorities fixed int
 * codes. Each toCode maps null to -1. Each fromCode searches the constants in order and returns
 * null for an unmatched code, so -1 reads back as null. LocationFix uses these codes in its JSON
 * and Parcel forms, and LocationServiceClient uses them to decode provider state messages.
 */
package com.obletia.location;

public final class LocationTypes {


    public enum FixSource {
        NETWORK(0),
        GPS(1);

        private final int code;

        FixSource(int code) {
            this.code = code;
        }

        public static int toCode(FixSource value) {
            return value != null ? value.code : -1;
        }

        public static FixSource fromCode(int code) {
            for (FixSource value : FixSource.values()) {
                if (value.code == code) return value;
            }
            return null;
        }

    }

    public enum ProviderState {

        OFF(0),
        WAIT_SOURCE(1),
        GPS(2),
        GPS_FIXED(3),
        GPS_SEARCH_ACTIVE(4),
        GPS_SEARCH_PASSIVE(5),
        NETWORK(6),
        PASSIVE(7);

        /**
         * Public, unlike FixSource's code. LocationServiceClient decodes incoming values through
         * fromCode, where an unknown code gives null.
         */
        public final int code;

        ProviderState(int code) {
            this.code = code;
        }

        public static int toCode(ProviderState value) {
            return value != null ? value.code : -1;
        }

        public static ProviderState fromCode(int code) {
            for (ProviderState value : ProviderState.values()) {
                if (value.code == code) return value;
            }
            return null;
        }
    }

    /**
     * The value that LocationServiceClient.setMode stores and sends to the service.
     */
    public enum AccuracyPriority {
        HIGH_ACCURACY(0),
        BALANCED(1),
        LOW_POWER(2),
        PASSIVE(3);

        public final int code;

        AccuracyPriority(int code) {
            this.code = code;
        }

        public static int toCode(AccuracyPriority value) {
            return value != null ? value.code : -1;
        }

        public static AccuracyPriority fromCode(int code) {
            for (AccuracyPriority value : AccuracyPriority.values()) {
                if (value.code == code) return value;
            }
            return null;
        }
    }
}
