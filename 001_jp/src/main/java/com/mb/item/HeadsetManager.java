/*
 * Tracks wired and Bluetooth headset connection state from system broadcasts and routes call audio
 * to match through MediaEngineAudioWrapper. The constructor stores a context in a static field,
 * start registers both receivers with it, and stop unregisters them and clears it, so construction
 * must come before start. Both receivers write the static state fields that the two static queries
 * read, and each checks the other's state: unplugging a wired headset falls back to Bluetooth if
 * it is connected, and a Bluetooth disconnect keeps the speaker off while a wired headset is
 * plugged in. Every handled broadcast ends with SpeakerToggle.update.
 */
package com.mb.item;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mb.gui.component.SpeakerToggle;
import com.mb.mediaengine.MELog;
import com.mb.mediaengine.MediaEngineAudioWrapper;

public class HeadsetManager
{
    static Context mContext;
    static HeadsetReceiver hReceiver;
    static BluetoothHeadsetReceiver bReceiver;
    
    static final String EXTRA_HEADSET_STATE = "state" ;
    final static String LOG_TAG = "HeadsetManager";
	
    /**
     * Both states start at -1, which matches no handled case, so both queries return false until a
     * broadcast or initBluetooth sets them.
     */
    static int bluetoothState = -1;
	static int headsetState = -1;
	
	public HeadsetManager(Context _mContext){
    	mContext=_mContext;
	}
	
	public static boolean isConnectedHeadset(){
		return (1==headsetState)?true:false;
	}
	
	public static boolean isConnectedBluetooth(){
		return (BluetoothProfile.STATE_CONNECTED==bluetoothState)?true:false;
	}
	
    /**
     * Each receiver registers itself in its constructor, so mContext must already be set;
     * initBluetooth runs last because it calls bReceiver directly.
     */
    public void start() {
        hReceiver = new HeadsetReceiver();
        bReceiver = new BluetoothHeadsetReceiver();
        
        initBluetooth();
    }
    
    public void stop() {
    	if(mContext==null)
    		return;
    	
    	if (hReceiver != null){
    		mContext.unregisterReceiver(hReceiver);
    	}
    	if (bReceiver != null){
    		mContext.unregisterReceiver(bReceiver);
    	}
    	
    	// Clearing the static context makes a later stop return early instead of unregistering
    	// again.
    	mContext = null;
	}   
    
    /**
     * Checks whether a Bluetooth headset is already connected and, if so,
     * reports it to the Bluetooth receiver.
     */
    void initBluetooth(){
    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	if (mBluetoothAdapter == null) {
    		MELog.LogW(LOG_TAG, "mBluetoothAdapter is NULL");
    	    // Device does not support Bluetooth
    	}else if (mBluetoothAdapter.isEnabled()) {
    		// The value is a BluetoothProfile state constant, not a count; any state other than
    		// STATE_DISCONNECTED (0) passes the check below.
    		int headsetCnt = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
    		MELog.LogW(LOG_TAG, "mBluetoothAdapter is EXIST and ENABLE HEADSET COUNT="+headsetCnt);
    		    		
    		if(headsetCnt > 0){
    			// Builds an intent carrying STATE_CONNECTED and hands it to bReceiver directly,
    			// so an already connected headset is reported like a new connection.
    			Intent iBroadCast = new Intent(mContext, BluetoothHeadsetReceiver.class);
    			iBroadCast.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
    			bReceiver.onReceive(mContext, iBroadCast);
    		}
    	}
    }
    
    class HeadsetReceiver extends BroadcastReceiver
    {
        public HeadsetReceiver()
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.setPriority(1000);
            mContext.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {   
            // The plug broadcast carries 1 when plugged and 0 when unplugged; other values are
            // stored but change no routing.
            headsetState = intent.getExtras().getInt(EXTRA_HEADSET_STATE);
            
            switch (headsetState)
            {
                // Unplugged: audio goes to Bluetooth if a Bluetooth headset is connected,
                // otherwise to the loudspeaker.
                case 0:
                    if(bluetoothState == BluetoothProfile.STATE_CONNECTED) {
                    	MediaEngineAudioWrapper.setBluetoothHeadsetEnable(true);
    				}
                    else
                    {
                    	MediaEngineAudioWrapper.enableSpeakerphone(true);
                    }
                    break;
                case 1:
                	MediaEngineAudioWrapper.enableSpeakerphone(false);
                	break;
                default:
                    break;
            }
            
            SpeakerToggle.update();
        }
    }
    
    class BluetoothHeadsetReceiver extends BroadcastReceiver
    {
        public BluetoothHeadsetReceiver()
        {
        	IntentFilter filter = new IntentFilter();
    		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    		filter.setPriority(1000);
            mContext.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Stored before the switch so isConnectedBluetooth and HeadsetReceiver see the new
            // state; connecting and disconnecting states only refresh the toggle.
            bluetoothState = intent.getExtras().getInt(BluetoothProfile.EXTRA_STATE);

            switch (bluetoothState)
            {
                case BluetoothProfile.STATE_CONNECTED:
                	MediaEngineAudioWrapper.setBluetoothHeadsetEnable(true);
                	break;
                case BluetoothProfile.STATE_DISCONNECTED:
                	// With a wired headset plugged in, speakerphone stays off so audio remains on
                	// it; otherwise Bluetooth routing is turned off.
                	if(1 == headsetState)
                	{
                		MediaEngineAudioWrapper.enableSpeakerphone(false);
                	}
                	else
                	{
                		MediaEngineAudioWrapper.setBluetoothHeadsetEnable(false);
                	}
                	break;
            }
            
            SpeakerToggle.update();
            
        }
    }
}
