/*
 * Keeps one binding to ObletiaService for as long as start has been called without a later stop,
 * and passes messages both ways through Messengers. The setters store each setting in preferences
 * and send it at once only while bound. onServiceConnected sends every stored setting again and
 * then registers replyMessenger, so settings made before or between connections still reach the
 * service. Replies arrive on incomingHandler, which updates clientState and the static sharedFix
 * and calls the quality or outcome listener. If the service disconnects while the client is
 * started, the client binds again.
 */
package com.obletia.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obletia.util.MessageFactory;
import com.obletia.location.LocationFix;
import com.obletia.location.LocationTypes;
import com.obletia.service.ObletiaService;
import com.obletia.service.ServiceMessage;

/**
 * Binds to {@link ObletiaService} and relays its state, location and outcome messages
 * to the registered listeners.
 */
public class LocationServiceClient {

    private final Context context;

    /**
     * started follows start and stop. bound holds the result of the last bindService call, is
     * false after a disconnect, and becomes true before onServiceConnected supplies a messenger.
     */
    private boolean started;
    private boolean bound;
    private final ClientPreferences preferences;
    private ClientState clientState;
    private QualityListener qualityListener;
    private OutcomeListener outcomeListener;

    /**
     * Null until onServiceConnected, and null again after a disconnect or stop. sendMessage drops
     * messages while it is null, so a setter called between a successful bind and the connection
     * callback only takes effect when onServiceConnected sends the stored settings again.
     */
    private Messenger serviceMessenger;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            serviceMessenger = new Messenger(serviceBinder);

            // A null preference was never set, so nothing is sent for it. True and false choose
            // between the codes that enableHighAccuracy and disableHighAccuracy send.
            if (preferences.highAccuracy != null) {
                if (preferences.highAccuracy) {
                    sendMessage(MessageFactory.create(1));
                } else {
                    sendMessage(MessageFactory.create(2));
                }
            }

            if (preferences.mode != null) {
                sendMessage(ServiceMessage.createModeMessage(preferences.mode));
            }
            if (preferences.userData != null) {
                sendMessage(ServiceMessage.createUserDataMessage(preferences.userData));
            }

            // Sent after the stored settings, this hands replyMessenger to the service with true.
            // stop sends the same message with false before unbinding.
            sendMessage(ServiceMessage.createReplyMessage(replyMessenger, true));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
            serviceMessenger = null;
            // Binding again only while started means a disconnect after stop is not followed.
            // bindService also clears clientState.
            if (started) {
                bindService();
            }
        }
    };

    /**
     * Static, so every client instance copies each received fix into the same object. copyFrom
     * leaves it unchanged when given null.
     */
    private static final LocationFix sharedFix = new LocationFix();
    private final Messenger replyMessenger;
    private final Handler incomingHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            ServiceMessage msg = new ServiceMessage();
            msg.message = message;

            // Each branch sets handledMsg, so at most one branch runs per message. Messages with
            // any other what code are ignored.
            boolean handledMsg = false;
            // 102: provider state update
            if (!handledMsg && msg.message != null && msg.message.what == 102) {
                handledMsg = true;

                // fromCode returns null for an unknown state code. Null differs from OFF, so such
                // a state counts as available and still calls onQualityGood.
                clientState.state = LocationTypes.ProviderState.fromCode(msg.message.getData().getInt("state"));
                clientState.mode = msg.getMode();
                clientState.available = (clientState.state != LocationTypes.ProviderState.OFF);

                if (qualityListener != null && clientState.available) {
                    qualityListener.onQualityGood();
                }
            }
            // 103: location update
            if (!handledMsg && msg.message != null && msg.message.what == 103) {
                handledMsg = true;
                sharedFix.copyFrom(msg.getSmartLocation());
                if (qualityListener != null) {
                    qualityListener.onFixReceived(msg.getSmartLocation());
                }
            }
            // 301: call started
            if (!handledMsg && msg.message != null && msg.message.what == 301) {
                handledMsg = true;
                if (outcomeListener != null) {
                    outcomeListener.onOutcomeSuccess();
                }
            }
            // 302: terminate with a release cause
            if (!handledMsg && msg.message != null && msg.message.what == 302) {
                handledMsg = true;
                if (outcomeListener != null) {
                    // fromCode returns null for a release cause with no QualityOutcome constant,
                    // so the listener may receive null.
                    outcomeListener.onOutcomeFailure(QualityCodes.QualityOutcome.fromCode(msg.message.getData().getInt("releasecause")));
                }
            }
        }
    };

    public LocationServiceClient(Context context) {
        this.context = context;

        started = false;
        bound = false;
        preferences = new ClientPreferences();
        clientState = new ClientState();
        qualityListener = null;
        outcomeListener = null;
        serviceMessenger = null;
        // This is the messenger that onServiceConnected and stop hand to the service; its replies
        // run on incomingHandler.
        replyMessenger = new Messenger(incomingHandler);
    }

    public void setQualityListener(QualityListener qualityListener) {
        this.qualityListener = qualityListener;
    }

    public void setOutcomeListener(OutcomeListener outcomeListener) {
        this.outcomeListener = outcomeListener;
    }

    public void start() {
        // Repeated calls while started do nothing, so only one binding is made.
        if (started == false) {
            started = true;
            bindService();
        }
    }

    public void stop() {
        if (started) {
            started = false;
            if (bound) {
                // Sent before serviceMessenger is cleared below, because sendMessage drops
                // everything once it is null.
                sendMessage(ServiceMessage.createReplyMessage(replyMessenger, false));
                context.unbindService(serviceConnection);
            }
            bound = false;
            // A fresh ClientState discards the last provider state and mode, so none of it carries
            // over into a later start.
            clientState = new ClientState();
            serviceMessenger = null;
        }

    }

    public void enableHighAccuracy() {
        preferences.highAccuracy = true;
        if (bound) {
            sendMessage(MessageFactory.create(1));
        }
    }

    public void disableHighAccuracy() {
        preferences.highAccuracy = false;
        if (bound) {
            sendMessage(MessageFactory.create(2));
        }
    }

    public void setMode(LocationTypes.AccuracyPriority mode) {
        preferences.mode = mode;
        if (bound) {
            sendMessage(ServiceMessage.createModeMessage(mode));
        }
    }

    public void setUserData(String userData) {
        preferences.userData = userData;
        if (bound) {
            sendMessage(ServiceMessage.createUserDataMessage(userData));
        }
    }


    /**
     * Drops the message without any sign to the caller when not connected, when the message is
     * null, or when the send throws RemoteException.
     */
    private void sendMessage(Message msg) {
        if (serviceMessenger == null) {
            return;
        }

        if (msg == null) {
            return;
        }

        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // ignored
        }
    }


    private void bindService() {
        try {
            Intent intent = new Intent(context, ObletiaService.class);
            // create different clients
            intent.setData(Uri.parse("hivexclient://" + Integer.toHexString(hashCode())));
            // If a RuntimeException is thrown here, bound and clientState keep their previous
            // values.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Force state refresh
            clientState = new ClientState();
        } catch (RuntimeException e) {
            // ignored
        }
    }

    /**
     * Settings kept across connections. A null field means the setting was never made and is
     * skipped when onServiceConnected sends the stored settings.
     */
    private class ClientPreferences {
        private Boolean highAccuracy = null;
        private LocationTypes.AccuracyPriority mode = null;
        private String userData = null;
    }
    /**
     * Last known provider state and mode. It is replaced on every bind and on stop.
     */
    private class ClientState {
        private boolean available = false;
        private LocationTypes.AccuracyPriority mode = null;
        private LocationTypes.ProviderState state = null;
    }
}
