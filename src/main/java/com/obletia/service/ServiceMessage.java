/*
 * Builds and reads the Bundle-carrying Messages passed between clients and the service, keeping
 * the what codes and data keys together. A ServiceMessage wraps one incoming Message and decodes
 * its mode or smart location. The static factories build subscribe, unsubscribe and user-data
 * requests for clients, plus the mode, state and location notifications the dispatcher sends.
 */
package com.obletia.service;

import android.os.Message;
import android.os.Messenger;

import com.obletia.location.LocationFix;
import com.obletia.location.LocationTypes.AccuracyPriority;
import com.obletia.location.LocationTypes.ProviderState;
import com.obletia.util.MessageFactory;

//--------------------------------------------------------------------------------------------------

public final class ServiceMessage {

    public Message message;

    public final AccuracyPriority getMode() {
        // A missing mode key reads as 0 from Bundle.getInt and is still passed through fromCode.
        return AccuracyPriority.fromCode(message.getData().getInt("mode"));
    }

    public final LocationFix getSmartLocation() {
        // The class loader is set so the LocationFix parcel can be unmarshalled.
        message.getData().setClassLoader(LocationFix.class.getClassLoader());
        return message.getData().getParcelable("smartlocation");
    }

    //--client messages

    public static Message createReplyMessage(final Messenger client, boolean start) {
        // 3: subscribe, 4: unsubscribe
        Message result = MessageFactory.create(start ? 3 : 4);
        // replyTo carries the client's Messenger; the dispatcher stores it as the subscriber and
        // matches it by binder on unsubscribe.
        result.replyTo = client;
        return result;
    }

    public static Message createUserDataMessage(String userData) {
        Message result = MessageFactory.create(5);
        result.getData().putString("user_data", userData);
        return result;
    }

    //--service messages

    public static Message createModeMessage(AccuracyPriority mode) {
        // The dispatcher also accepts code 101 as a mode change request and reads it back through
        // getMode.
        Message result = MessageFactory.create(101);
        result.getData().putInt("mode", mode.code);
        return result;
    }

    public static Message createStateMessage(ProviderState state, AccuracyPriority mode) {
        Message result = MessageFactory.create(102);
        // Both arguments are dereferenced, so neither may be null.
        result.getData().putInt("state", state.code);
        result.getData().putInt("mode", mode.code);
        return result;
    }

    public static Message createSmartLocationMessage(LocationFix location) {
        Message result = MessageFactory.create(103);
        result.getData().putParcelable("smartlocation", location);
        return result;
    }

}
