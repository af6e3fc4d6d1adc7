/*
 * Holds two code tables. Each enum pairs its constants with ints, and its fromCode searches the
 * constants one by one, returning null when none has the code. QualityOutcome decodes the release
 * cause that LocationServiceClient passes to OutcomeListener. FailureCause is the cause a
 * QualityEvent carries.
 */
package com.obletia.client;

public class QualityCodes {

    /**
     * Outcome codes delivered to the client.
     */
    public enum QualityOutcome {
        NORMAL(0),
        FAILURE_TOO_SHORT(1),
        FAILURE_DROP_SERVICE(2),
        FAILURE_DROP_QUALITY(3),
        FAILURE_BAD_QUALITY(4),
        FAILURE_DOWNGRADE(5);

        private final int code;

        QualityOutcome(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        public static QualityOutcome fromCode(int code) {
            for (QualityOutcome reason : QualityOutcome.values()) {
                if (reason.getCode() == code) return reason;
            }
            return null;
        }

        /**
         * Only the three listed constants return true. NORMAL, FAILURE_BAD_QUALITY and
         * FAILURE_DOWNGRADE fall out of the switch and return false.
         */
        public final boolean isFailure() {
            switch (this) {
                case FAILURE_TOO_SHORT:
                case FAILURE_DROP_SERVICE:
                case FAILURE_DROP_QUALITY:
                    return true;
            }
            return false;
        }
    };

    /**
     * Causes carried by a quality event.
     */
    public enum FailureCause {
        NETWORK_NO_COVERAGE (1),
        CALL_NO_ACCESS(2),
        CALL_BAD_QUALITY(3),
        CALL_DROPPED(4),
        DATA_NO_ACCESS(5),
        DATA_SLOW_CONNECTION(6),
        DATA_UNSTABLE_CONNECTION(7),
        /**
         * Measurement causes are numbered from 1000, while the other causes run from 1 to 7.
         */
        MEAS_PING_TIME (1000),
        MEAS_DOWNLOAD(1001),
        MEAS_UPLOAD(1002);

        private final int code;

        FailureCause(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        /**
         * For example, 1001 gives MEAS_DOWNLOAD, while 0, 8 or -1 give null.
         */
        public static FailureCause fromCode(int code) {
            for (FailureCause reason : FailureCause.values()) {
                if (reason.getCode() == code) return reason;
            }
            return null;
        }

    };

}
