/*
 * Runs the VoIP client as a bound Android service: clients bind, get a Messenger backed by
 * IncomingHandler, and send commands such as register, dial, answer, drop or restart. Call-state
 * changes come back through PhoneStateListener, which adjusts audio, opens the call screens and
 * reports states to the most recently registered client through sendMessageToClients. A
 * connectivity receiver compares the current IP with the one stored in MBVoipGlobalDB and, when it
 * changes, drops calls and asks the throttling handler to restart and re-register. The engine and
 * config are prepared in onCreate, but the VoIP client itself is only initialised and started when
 * the first client registers.
 */
package com.mb.voipclient;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mb.api.VTCall;
import com.mb.api.VTCallsManager;
import com.mb.api.VideoPhone;
import com.mb.api.VoipState;
import com.mb.api.VoipClientApp;
import com.mb.config.MBVoipGlobalDB;
import com.mb.config.VoipConfig;
import com.mb.gui.VideoCallActivity;
import com.mb.gui.VoiceCallActivity;
import com.mb.mediaengine.MELog;
import com.mb.mediaengine.MediaEngineAudioDB;
import com.mb.mediaengine.MediaEngineAudioWrapper;
import com.mb.mediaengine.MediaEngineVideoWrapper;
import com.mb.usb.component.streambinder.StreamServiceBinder;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.helper.ABookHelper;

public class VoipService extends Service {
    /**
     * Command codes a bound client sends in Message.what; this set runs from 101 to 129 and shares
     * one switch in IncomingHandler with the MSG_ codes below.
     */
    public static final int MB_MSG_REGISTER_CLIENT = 101;
    public static final int MB_MSG_UNREGISTER_CLIENT = 102;
    public static final int MB_MSG_DIAL_CALL = 104;
    public static final int MB_MSG_VOIP_INIT = 120;
    public static final int MB_MSG_VOIP_RELEASE = 121;
    public static final int MB_MSG_VOIP_RESTART = 122;
    public static final int MB_MSG_VOIP_REG = 123;
    public static final int MB_MSG_VOIP_UNREG = 124;
    public static final int MB_MSG_VOIP_CONFIG = 125;
    public static final int MB_MSG_VOIP_START = 126;
    public static final int MB_MSG_VOIP_OPEN_CALLING_ACTIVITY = 127;
    public static final int MB_MSG_SERVICE_STATE_NOTIFY = 128;
    public static final int MB_MSG_VOIP_DROP_OR_REJECT_CALL = 129;

    public static final int MB_REPS_MSG_SERVICE_COMPLETED_ACTIVITY = 109;
    /**
     * Codes derived as MSG_BASE plus an offset, e.g. MSG_CALL_INFO = 100 + 13 = 113; the results
     * span 103 to 119 and fill gaps between the fixed values without repeating any of them, which
     * the shared switch relies on.
     */
    public static final int MSG_BASE = 100;
    public static final int MSG_SET_VALUE = MSG_BASE + 3;
    public static final int MSG_SEND_COMMAND = MSG_BASE + 5;
    public static final int MSG_CLOSE_VIDEO_ACTIVITY = MSG_BASE + 6;
    public static final int MSG_CLOSE_MAIN_ACTIVITY = MSG_BASE + 7;
    public static final int MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY = MSG_BASE + 8;
    public static final int MSG_SERVICE_REG_STATE_CHANGED = MSG_BASE + 10;
    public static final int MSG_CLOSE_APPLICATION = MSG_BASE + 11;
    public static final int MSG_MISC_INFO = MSG_BASE + 12;
    public static final int MSG_CALL_INFO = MSG_BASE + 13;
    public static final int MSG_SEND_READY = MSG_BASE + 14;
    public static final int MSG_SEND_DIALTONE = MSG_BASE + 15;
    public static final int MSG_CALL_CONNECTED = MSG_BASE + 16;
    public static final int MSG_SERVICE_UNREG_COMPLETE = MSG_BASE + 17;
    public static final int MSG_SERVICE_RESTART = MSG_BASE + 18;
    public static final int MSG_VIDEO_ACTIVITY_CONFIGURE_REMOTE_SURFACE = MSG_BASE + 19;

    final String LOG_TAG = getClass().getSimpleName();
    
    static final int NOTIFY_ID = 78252700;
    
    /**
     * Static, so the last created instance stays reachable from static code; it is set first thing
     * in onCreate.
     */
    static Context mContext; 
    /**
     * Reply Messengers of registered clients, in registration order; only the last entry receives
     * outgoing messages.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    int mDelay = 0;
    
    String dialnumber;
    /**
     * Set when an incoming call is offered and cleared on the final disconnect; while it is true,
     * MB_MSG_DIAL_CALL requests are ignored.
     */
    boolean isIncomingCall = false;
    /**
     * Marks that an unregistration belongs to a restart, so MSG_SERVICE_UNREG_COMPLETE clears it
     * instead of stopping the service.
     */
    boolean isRestarting = false;
    /**
     * Guards the one-time listener installation and client start done on the first
     * MB_MSG_REGISTER_CLIENT.
     */
    boolean isInit = false;

    
    /**
     * Last state delivered by PhoneStateListener, kept static so it can be read without a service
     * instance.
     */
    static public int phoneState;

    VoipclientBroadcastReceiver receiver = null;

    
    /**
     * Holds one external listener; PhoneStateListener forwards each state to it before its own
     * handling, and a later call replaces the earlier listener.
     */
    public static void setOnVTCallStateListener(VideoPhone.OnVTCallStateListener l) {
		mCallStateListener = l;
	}
    
	static private VideoPhone.OnVTCallStateListener mCallStateListener;

	/**
	 * Receives every call-state change from VideoPhone once the first client has registered, and
	 * turns each state into audio, screen, binding and notification steps.
	 */
	private class PhoneStateListener implements VideoPhone.OnVTCallStateListener {
		@Override
		public void onVTCallStateChanged(int callid, int state) {
			phoneState = state;
            // The stored IP is read before any handling so the registration-failure branch can
            // compare it with the current address.
            String oldip = MBVoipGlobalDB.getLocalIp();
			if (mCallStateListener != null) {
				mCallStateListener.onVTCallStateChanged(callid, state);
			}
			switch (phoneState) {
				case VoipState.Initialization:
				case VoipState.Registration:
                    sendMessageToClients(MB_MSG_SERVICE_STATE_NOTIFY, state, 0);
		            break;

				case VoipState.RegistrationFailed:
				case VoipState.Unregistration: {
                    sendMessageToClients(MB_MSG_SERVICE_STATE_NOTIFY, state, 0);
                    String newip = Option.getMyIp();                 
                    if (oldip.equalsIgnoreCase(newip) == true) {
                    	MELog.LogI(LOG_TAG, "Ip is same. old=" + oldip + " new=" + newip + " so return");
                    	return;
                    }
                    MBVoipGlobalDB.setLocalIp(newip);
                    restartAndRegVoip();
                    break;
				}

				case VoipState.Inviting:
                    // An outgoing call binds the stream service, and clients are told Proceeding
                    // rather than Inviting.
                    StreamServiceBinder.wrapbindVoiceCallService(getApplicationContext());
                    sendMessageToClients(MB_MSG_SERVICE_STATE_NOTIFY, VoipState.Proceeding, 0);
                    break;

				case VoipState.Offering:
                    // Audio is set up only when at most one call is tracked; an offer that arrives
                    // during another call is logged and leaves audio and isIncomingCall unchanged.
                    if ( VTCallsManager.getVTCallNum() <= 1 ) {
                        isIncomingCall = true;

                        StreamServiceBinder.wrapbindVoiceCallService(getApplicationContext());

                        MediaEngineAudioDB.setSendChannelMute(false);
                        MediaEngineAudioWrapper.enableVoipAudioMode(MBVoipGlobalDB.getAudioMode());
                    }else{
                        MELog.LogI(LOG_TAG, "Already connected call");
                    }
                    break;

		        // On connect the send channel is unmuted and the audio mode applied again before
		        // the screen opens, so this happens for outgoing and incoming calls alike.
		        case VoipState.Connected:
                    MediaEngineAudioDB.setSendChannelMute(false);
                    MediaEngineAudioWrapper.enableVoipAudioMode(MBVoipGlobalDB.getAudioMode());
                    sendMessageToClients(MB_MSG_SERVICE_STATE_NOTIFY, state, 0);
                    openCallingActivity(callid);
		        	break;

		        case VoipState.Disconnected:
                    // only reset the audio state once no call is left
                    if ( VTCallsManager.getVTCallNum() <= 0 ) {
                        sendMessageToClients(MB_MSG_SERVICE_STATE_NOTIFY, state, 0);
                        isIncomingCall = false;
                        MediaEngineAudioWrapper.setBluetoothHeadsetEnable(false);
                    }

					// Runs on every disconnect, even while other calls remain.
					StreamServiceBinder.unBuindService(VoipService.this);
		        	break;

				// Marks the call as video so a later openCallingActivity chooses the video screen;
				// unknown ids are ignored.
				case VoipState.DisplayVideo: {
					VTCall call = VTCallsManager.getVTCall(callid);
					if (call != null) {
						call.callType = VTCall.CallMediaType.MediaVideoCall;
					}
		        	break;
				}

		        case VoipState.MessageSent:
                    sendMessageToClients(MB_MSG_SERVICE_STATE_NOTIFY, state, 0);
		            break;

		        case VoipState.MessageReceived:
                    sendMessageToClients(MB_MSG_SERVICE_STATE_NOTIFY, state, 0);
		            break;

				default:
		        	break;
			}
		}
	}
        

    /**
     * Sets up the engine, the config store and both receivers; the global DB is initialised only
     * if nothing earlier did so. The screen on/off actions are registered here in code because the
     * platform delivers them only to receivers registered at runtime.
     */
    @Override
    public void onCreate() {
    	Logger.i(LOG_TAG, "[onCreate]: startService");
        mContext = this;
        super.onCreate();

        VideoPhone.Init(null, null);
        if (MBVoipGlobalDB.isInit() == false) {
        	MBVoipGlobalDB.init(this);
        }
        VoipConfig.init(this);

		registerNetStateReceiver();


        IntentFilter filters = new IntentFilter();
        filters.addAction(Intent.ACTION_SCREEN_OFF);
        filters.addAction(Intent.ACTION_SCREEN_ON);

        receiver = new VoipclientBroadcastReceiver();
        registerReceiver(receiver, filters);
    }

    /**
     * Each bind stores state code 0 and returns a fresh Messenger whose IncomingHandler uses the
     * looper of the thread calling onBind; the code later becomes 1 on completed init, -1 on
     * failure and 2 on unbind.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	MBVoipGlobalDB.setServiceState(0);
        Messenger messenger = new Messenger(new IncomingHandler());
        IBinder binder = messenger.getBinder();
        return binder;
    }

    /**
     * Removes both receivers registered in onCreate and records state code 2.
     */
    @Override
    public boolean onUnbind(Intent intent) {
       	unregisterNetStateReceiver();
       	MBVoipGlobalDB.setServiceState(2);

       	if (receiver != null)
       		unregisterReceiver(receiver);

       	return super.onUnbind(intent);
    }

    /**
     * Opens the voice or video call screen for a known call; FLAG_ACTIVITY_NEW_TASK is needed to
     * start an activity from a Service. Nothing opens while the ABook UI cache reports a call in
     * progress.
     */
    void openCallingActivity(int callId) {
    	VTCall  call = VTCallsManager.getVTCall(callId);
    	if (call == null) {
			MELog.LogI(LOG_TAG, "Invalid callId = " + callId);
			return;
    	}


		// Every call type other than video gets the voice screen.
		if (call.callType == VTCall.CallMediaType.MediaVideoCall) {
            if(!ABookHelper.getABVUIDataCache(this).isCalling()){
                Intent videoIntent = new Intent(this, VideoCallActivity.class);
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(videoIntent);
            }
            else{
                MELog.LogI(LOG_TAG, "Video Calling Screen is availiable.");
            }
    	} else {
            if(!ABookHelper.getABVUIDataCache(this).isCalling()){
                Intent voiceIntent = new Intent(this, VoiceCallActivity.class);
                voiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(voiceIntent);
            }
            else{
                MELog.LogI(LOG_TAG, "Voice Calling Screen is availiable.");
            }
    	}
   }

	/**
	 * Only queues a message; the restart itself runs on the handler's looper, so this can be
	 * called from the background connectivity task.
	 */
	public void restartAndRegVoip() {
        handler.sendEmptyMessage(0);
    }

    /**
     * Both outcomes send the same completion code; they differ only in the state code stored, 1
     * here and -1 in serviceInitFailed.
     */
    public void serviceInitCompleted() {
		MBVoipGlobalDB.setServiceState(1);
		sendMessageToClients(MB_REPS_MSG_SERVICE_COMPLETED_ACTIVITY, 0, 0);
    }

    public void serviceInitFailed() {
		MBVoipGlobalDB.setServiceState(-1);
		sendMessageToClients(MB_REPS_MSG_SERVICE_COMPLETED_ACTIVITY, 0, 0);
    }

    // restarts the client at most once per second
    Handler handler = new Handler() {
        // This is a gate flag. A message that arrives while it is false is not run at once; it
        // marks one pending restart, so restartAndRegVoip calls made during a restart window
        // collapse into a single run once the gate reopens.
        boolean isComplete = true;
        boolean isPending = false;

        // Example: a request at 0 ms updates config and codec parameters and autostarts; requests
        // at 300 and 600 ms only set isPending; at 1000 ms the runnable reopens the gate and sends
        // one message, so the second restart runs then and its window ends at 2000 ms.
        @Override
        public void handleMessage(Message msg) { 
        	if (isComplete) {
        		isComplete = false;
               	VoipConfig.updateConfig();
               	MediaEngineVideoWrapper.setVideoCodecParameter();

               	VoipClientApp.AutoStart();


               	// The gate reopens from a delayed post on this same handler, so isComplete and
               	// isPending are only touched on its looper thread.
               	postDelayed(new Runnable() {
					@Override
					public void run() {
						isComplete = true;
						if (isPending) {
							isPending = false;
							sendEmptyMessage(0);
						}
					}
				}, 1000);
        	} else {
        		isPending = true;
        	}
        }
    };

    /**
     * Sends to the most recently registered client only, and sends nothing when no client is
     * registered. If the send throws RemoteException, that last Messenger is removed, so the next
     * call goes to the client registered before it.
     */
    public void sendMessageToClients(int what, int arg1, int arg2) {
        MELog.LogI(LOG_TAG, "Called to SendMessageToClients num("+mClients.size()+"); what="+what);

        try {
			if (mClients.size() >= 1) {
				Messenger messenger = mClients.get(mClients.size() - 1);
				Message msg = Message.obtain(null, what, arg1, arg2, null);
				messenger.send(msg);
			}
        } catch (RemoteException e) {
            if (mClients.size() >= 1) {
                mClients.remove(mClients.size() - 1);
            }
        }
    }

    /**
     * Dispatches client commands by Message.what; codes not listed fall through to Handler's
     * default handling.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MB_MSG_REGISTER_CLIENT:
                // The new reply Messenger receives all later notifications until another client
                // registers after it.
                mClients.add(msg.replyTo);
         	   	sendMessageToClients(MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY, mDelay, 0);
         		// Only the first registration wires up VideoPhone and initialises and starts the
         		// client; each failure calls serviceInitFailed, so if both fail the completion
         		// code is sent twice.
         		if (isInit == false) {
         			isInit = true;

         			VideoPhone.setOnStateChangeListener(new PhoneStateListener());

         			if (VoipClientApp.InitVoipClient() < 0) {
         				serviceInitFailed();
         			}
         			if (VoipClientApp.StartVoipClient() < 0) {
         				serviceInitFailed();
         			}
         		}
                break;
            case MB_MSG_UNREGISTER_CLIENT:
                // ArrayList.remove matches by equals; an unknown replyTo leaves the list
                // unchanged.
                mClients.remove(msg.replyTo);
                break;
            case MSG_SET_VALUE:
                sendMessageToClients(MSG_SET_VALUE, msg.arg1, 0);
                break;
            // A service in the failed state (-1) stops itself; in every state the client is told
            // to close its main activity.
            case MSG_CLOSE_APPLICATION:	
                if (MBVoipGlobalDB.getServiceState() == -1) {
                	stopSelf();
                }
            	sendMessageToClients(MSG_CLOSE_MAIN_ACTIVITY, 0, 0);
                break;                
            case MSG_SEND_COMMAND:
            	// The command name comes from the Bundle key "Command". "Answer" answers a call
            	// found in Inviting state and logs arg1 == 1 as the video flag, while "Accept"
            	// reads arg1 as a call id and opens its screen.
            	Bundle b = (Bundle) msg.obj;
            	String command = b.getString("Command");
            	Boolean answerVideo = (msg.arg1==1);
                if (command != null && command.contentEquals("Answer")) {
                    MELog.LogD(LOG_TAG, "Processing MSG_SEND_COMMAND " + command + " " + answerVideo.toString());
                    List<VTCall> calllist = VTCallsManager.getCallList();
                    VTCall call = null;
                    for (int i = 0; i < calllist.size(); i++) {
                        call = calllist.get(i);
                        if (call != null && (call.state == VoipState.Inviting)) {
                            break;
                        }
                    }
                    if (call != null)
                        VoipClientApp.Answer(call.callid, (call.callType == VTCall.CallMediaType.MediaVideoCall) ? 0 : 1);
                }
                if (command != null && command.contentEquals("Accept")) {
                    MELog.LogD(LOG_TAG, "Processing MSG_SEND_COMMAND " + command);
                    openCallingActivity(msg.arg1);
                }
                break;
            case MB_MSG_DIAL_CALL:
                // While an incoming call is active the request is dropped without a reply.
                if (isIncomingCall)
                	break;
 
            	Bundle b1 = (Bundle) msg.obj;
                dialnumber = b1.getString("dialnumber");

                try {
                	// The sender's arg1 is echoed back before dialing; 1 selects a video call and
                	// any other value voice-only, as the branch below shows.
                	msg.replyTo.send(Message.obtain(null, MB_MSG_DIAL_CALL, msg.arg1, 0));
                } catch (RemoteException e) {
                	e.printStackTrace();
                }

                isIncomingCall = false;

                if (1 == msg.arg1) {
                    VoipClientApp.DialVideo(dialnumber);
                } else {
                    VoipClientApp.DialVoiceOnly(dialnumber);
                }
                // The audio mode is applied after the dial request, as it is again on connect.
                MediaEngineAudioWrapper.enableVoipAudioMode(MBVoipGlobalDB.getAudioMode());
                break;
            case MSG_SEND_READY:
        		MELog.LogI(LOG_TAG, "Processing MSG_SEND_READY " + dialnumber);
                break;
            case MB_MSG_VOIP_INIT:
            	VoipClientApp.InitVoipClient();
            	break;
            case MB_MSG_VOIP_RELEASE:
            	VoipClientApp.ReleaseVoipClient();
            	break;
            case MB_MSG_VOIP_RESTART:
            	restartAndRegVoip();
            	break;
            case MB_MSG_VOIP_START:
               	VoipClientApp.StartVoipClient();
            	break;
            // Stops the service unless MSG_SERVICE_RESTART set isRestarting first; then the flag
            // is consumed and the service stays up for that one unregistration.
            case MSG_SERVICE_UNREG_COMPLETE:
                if (isRestarting) {
                	isRestarting = false;
                } else {
                	stopSelf();
                }
            	break;
            case MB_MSG_VOIP_OPEN_CALLING_ACTIVITY:
            	openCallingActivity(msg.arg1);
            	break;
            // In the failed state (-1) the client is autostarted at once; otherwise the state is
            // reset to 0 and isRestarting is set for the next MSG_SERVICE_UNREG_COMPLETE.
            case MSG_SERVICE_RESTART:
            	if (MBVoipGlobalDB.getServiceState() == -1) {
            		VoipClientApp.AutoStart();
            	} else {
            		MBVoipGlobalDB.setServiceState(0);
            		isRestarting = true;
            	}
            	break;
            case MB_MSG_VOIP_DROP_OR_REJECT_CALL:
                // drops only the first call found
                List<VTCall> caLlList = VTCallsManager.getCallList();
                VTCall vtCall= null;
                for(int i=0;i<caLlList.size();i++){
                    vtCall = caLlList.get(i);
                    if ( vtCall != null) {
                        VoipClientApp.DropOrRejectCall(vtCall.callid);
                        break;
                     }
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onUnbind, so connectivity changes are only seen
     * between those calls.
     */
    private void registerNetStateReceiver() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(netReceiver, filter);
    }

    private void unregisterNetStateReceiver() {
    	unregisterReceiver(netReceiver);
    }

    /**
     * Classifies each connectivity change and restarts registration only when the IP differs from
     * the stored one; the IP lookup and call drops run through CommonExecutor rather than inside
     * onReceive.
     */
    private final BroadcastReceiver netReceiver =  new BroadcastReceiver (){  
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                final ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    			// With no active network the stored IP becomes "err", so the first real address
    			// seen afterwards differs from it and forces a restart; clients are told
    			// RegistrationFailed.
    			if (conMan.getActiveNetworkInfo ()  == null ) {
    				if(context == null) {
    					return;
    				}
    				final Intent _intent = new Intent(MyBroadcastReceiver.ACTION_NETWORK_EXCEPTION);
    				sendBroadcast(_intent);

                    MBVoipGlobalDB.setLocalIp("err");

                    sendMessageToClients(MB_MSG_SERVICE_STATE_NOTIFY, VoipState.RegistrationFailed, 0);
    				return;
    			}

    			CommonExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// The active network is read again inside the task; any exception in
							// this block is logged and ends the task without a restart.
							NetworkInfo.State mobile = conMan.getActiveNetworkInfo().getState();
							final String oldip = MBVoipGlobalDB.getLocalIp();
							NetworkInfo wifiInfo = null;
							NetworkInfo.State wifi = null;
							// On the model named here wifi stays null, so any connected active
							// network is handled as mobile.
							if ( Build.MODEL != null ){
								if(!Build.MODEL.equalsIgnoreCase("Full AOSP on SMDKV210")){											    
									wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
									wifi = (wifiInfo != null) ? wifiInfo.getState() : null;
								}
							}
							
							// Mobile branch: the active network is connected and wifi is absent or
							// not connected. E.g. active CONNECTED with wifi DISCONNECTED goes
							// here; with wifi CONNECTED the wifi branch is taken instead.
							if (mobile != null &&
									mobile.equals(NetworkInfo.State.CONNECTED) &&
									(wifi == null || wifi.equals(NetworkInfo.State.CONNECTED) == false)) {
								MELog.LogI(LOG_TAG, "Mobile is connected");

								String newip = Option.getMyIp();
								// An unchanged IP returns before any call is dropped, so calls
								// survive a reconnect on the same address.
								if (oldip.equalsIgnoreCase(newip) == true) {
									MELog.LogI(LOG_TAG, "Mobile Ip is same. old=" + oldip + " new=" + newip + " so return");
									return;
								}

                                // With a new address every tracked call is dropped before the IP
                                // is stored and the restart queued.
                                List<VTCall> callList = VTCallsManager.getCallList();
                                for(int i=0;i<callList.size();i++){
                                    VTCall call = callList.get(i);
                                    if( call != null){
                                        VoipClientApp.DropOrRejectCall(call.callid);
                                    }
                                }

								MBVoipGlobalDB.setLocalIp(newip);
								restartAndRegVoip();
								MELog.LogI(LOG_TAG, "Mobile Ip is different. old=" + oldip + " new=" + newip + " so restart");
							} else
								if (wifi != null &&
										wifi.equals(NetworkInfo.State.CONNECTED) ) {
									MELog.LogI(LOG_TAG, "WIFI is connected");

									String newip = Option.getMyIp();
									if (oldip.equalsIgnoreCase(newip) == true) {
										MELog.LogI(LOG_TAG, "Wifi Ip is same. old=" + oldip + " new=" + newip + " so return");
										return;
									}

                                    List<VTCall> callList = VTCallsManager.getCallList();
                                    for(int i=0;i<callList.size();i++){
                                        VTCall call = callList.get(i);
                                        if( call != null){
                                            VoipClientApp.DropOrRejectCall(call.callid);
                                        }
                                    }

									MBVoipGlobalDB.setLocalIp(newip);
									restartAndRegVoip();
									MELog.LogI(LOG_TAG, "Wifi Ip is different. old=" + oldip + " new=" + newip + " so restart");
								} else {

                                    // With neither network connected all calls are dropped, but
                                    // the stored IP is kept and no restart is queued, so the next
                                    // connection is compared against the old address.
                                    List<VTCall> callList = VTCallsManager.getCallList();
                                    for(int i=0;i<callList.size();i++){
                                        VTCall call = callList.get(i);
                                        if( call != null){
                                            VoipClientApp.DropOrRejectCall(call.callid);
                                        }
                                    }
									MELog.LogI(LOG_TAG, "network is disconnected");
								}

						} catch (Exception e) {
							Logger.e(LOG_TAG, e);
						}
					}	

				});
    		}  
    	}  
    };  
}
