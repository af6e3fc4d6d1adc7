/*
 * Maps a status code, either a MonitoringService service state or a ServiceState state, to a
 * string resource id, and returns 0 for any other code.
 */
package com.beltarex.gsmlib.util;

import android.telephony.ServiceState;

import com.beltarex.gsmlib.service.MonitoringService;
import com.beltarex.gsmsignalmonitoringpro.R;

public class StatusStringResolver {
    public static int getStatusStringRes(int status) {
        // One switch mixes both sets of constants, so all their values must differ for this to
        // compile.
        switch (status) {
            case MonitoringService.STATE_SERVICE_STARTED: return R.string.msg_service_started;
            case MonitoringService.STATE_SERVICE_STOPPED: return R.string.msg_service_stopped;

            case ServiceState.STATE_EMERGENCY_ONLY: return R.string.summary_info_status_emergency_only;
            case ServiceState.STATE_IN_SERVICE: return R.string.summary_info_status_in_service;
            case ServiceState.STATE_OUT_OF_SERVICE: return R.string.summary_info_status_out_of_service;
            case ServiceState.STATE_POWER_OFF: return R.string.summary_info_status_radio_off;
        }

        return 0;
    }

}
