/*
 * A bound service whose Messenger receives client Messages on the main thread and forwards copies
 * to a MessageDispatcher running on its own looper thread. onCreate blocks until that thread has
 * built the dispatcher, so forwarding can use the handler. On destroy, a stop message is queued
 * and the looper quits right after it. The static permission helpers let the dispatcher gate every
 * message.
 */
package com.obletia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obletia.util.MessageFactory;

public class ObletiaService extends Service {

    private Messenger messenger;
    private ServiceThread dispatcher;

    @Override
    public void onCreate() {
        messenger = new Messenger(new IncomingHandler());
        dispatcher = new ServiceThread();
        // Polls every 100 ms until the handler is published or the thread has ended.
        dispatcher.startAndWait();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so after being killed the service is only recreated for new start requests.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder result = null;
        if (messenger != null) {
            result = messenger.getBinder();
        }
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onDestroy() {
        if (dispatcher != null) {
            // 2: stop message
            dispatcher.handler.sendMessage(MessageFactory.create(2));
            // the loop ends behind the stop message (quitSafely() needs API 18)
            dispatcher.handler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
        }
    }

    //----------------------------------

    private final class IncomingHandler extends Handler {
        @Override
		public final void handleMessage(Message msg) {
            // forward a copy to the dispatcher thread
            dispatcher.handler.sendMessage(MessageFactory.copy(msg));
        }
    }

    private final class ServiceThread extends Thread {

        /**
         * volatile so the polling in startAndWait sees the handler written by run on the other
         * thread.
         */
        volatile MessageDispatcher handler;
        public ServiceThread() {
            super();
        }

        public final void startAndWait() {
            start();
            try {
                // wait until the looper thread has created its handler
                while (handler == null && getState() != State.TERMINATED) {
                    sleep(100);
                }
            } catch (Exception e) {
            }
        }

	    @Override
		public final void run() {
            Looper.prepare();
            // Created after prepare so that the dispatcher attaches to this thread's looper.
            handler = new MessageDispatcher(ObletiaService.this);
            Looper.loop();
        }

    }

	//region Service Permissions
	public static String[] getRequiredPermissions() {
		return new String[] {
			"android.permission.INTERNET",
			"android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.READ_PHONE_STATE"
		};
	}
	
	public static boolean hasRequiredPermissions(Context context) {
		// Below API 9, permissions are always reported as missing.
		boolean result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);		 
		if (result) {
			String[] required = ObletiaService.getRequiredPermissions();
			for (int index = 0; index < required.length; index++) {
				// Checks the calling process or this app, and stops at the first permission that
				// is denied.
				boolean accepted = (context.checkCallingOrSelfPermission(required[index]) != PackageManager.PERMISSION_DENIED);
				result = (result && accepted);
				if (! accepted) { 
					break; 
				}
			}
		}
		return result;
	}
	
	//endregion
    
}
