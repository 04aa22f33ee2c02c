/*
 * Keeps an in-memory list of call records keyed by call id, driven by call state events.
 * onVTCallStateChanged creates a record when a call starts inviting or is offered, updates its
 * state and timestamps as it progresses, and drops it from the list on disconnect. Each public
 * static method lazily creates the shared instance first, so any of them may be the first call.
 * Lookups and removals scan the list in order and act on the first record with a matching id.
 */
package com.mb.api;

import com.mb.mediaengine.MELog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VTCallsManager {
    /**
     * Insertion order is kept, and a replaced record moves to the end.
     */
    List<VTCall>  callLists = new ArrayList<VTCall>();
    static VTCallsManager me = null;
    private static final String LOG_TAG = VTCallsManager.class.getSimpleName();

    VTCallsManager() {
        callLists.clear();
    }

    /**
     * States outside the listed cases are ignored, as are updates for ids with no record. Inviting
     * and Offering always build a fresh record, replacing any earlier one with the same id.
     */
    public static void onVTCallStateChanged(int callid, int callState)
    {
        if(me == null) {
            me = new VTCallsManager();
        }

        MELog.LogI(LOG_TAG, "onVTCallStateChanged: callid="+callid+",state:"+callState);

        VTCall vtcall = null;
        switch (callState) {

            case VoipState.Inviting:
                //just new a call to add to list
                vtcall = new VTCall();
                vtcall.callid = callid;
                vtcall.type = VTCall.CallType.Outgoing;
                vtcall.state = callState;
                vtcall.displayname = VideoPhone.getRemoteName(callid);
                vtcall.callnumber = VideoPhone.getRemoteCallNumber(callid);
                addOneNewCall(vtcall);
                break;

            case VoipState.Offering:
                //just new a call to add to list
                vtcall = new VTCall();
                vtcall.callid = callid;
                vtcall.type = VTCall.CallType.Incoming;
                vtcall.state = callState;
                vtcall.displayname = VideoPhone.getRemoteName(callid);
                vtcall.callnumber = VideoPhone.getRemoteCallNumber(callid);
                // Unlike Inviting, only an offered call gets a start time here.
                vtcall.startTime = new Date();
                addOneNewCall(vtcall);
                break;
            case VoipState.Connected:
                //update the connect time
                vtcall = getVTCall(callid);
                if(vtcall != null) {
                    vtcall.state = callState;
                    vtcall.connectedTime = new Date();
                }
                break;
            case VoipState.Disconnected:
                //update the disconnect time
                vtcall = getVTCall(callid);
                if(vtcall != null) {
                    vtcall.state = callState;
                    vtcall.disconnectedTime = new Date();
                    // The disconnect time is set on the record just before it leaves the list, so
                    // it stays only in references callers already hold.
                    removeActiveCall(callid);
                }
                break;
            case VoipState.Proceeding:
            case VoipState.RemoteHold:
            case VoipState.RemoteUnhold:
            case VoipState.RemoteMute:
            case VoipState.RemoteUnmute:
                vtcall = getVTCall(callid);
                if(vtcall != null) {
                    vtcall.state = callState;
                }
                break;
            default:
                break;
        }
    }

    public static List<VTCall> getCallList() {
        if(me == null) {
            me = new VTCallsManager();
        }
        // Returns the live list, so changes made through it change what the other methods see.
        return me.callLists;
    }

    public static int getVTCallNum() {
        if(me == null) {
            me = new VTCallsManager();
        }
        return me.callLists.size();
    }
    public static VTCall getVTCall(int callid) {
        if(me == null) {
            me = new VTCallsManager();
        }
        if(me.callLists.isEmpty()) {
            return null;
        }

        // Null entries are skipped, and with duplicate ids the first one wins.
        for(int idx =0 ; idx < me.callLists.size() ; idx++) {
            VTCall onecall = me.callLists.get(idx);
            if((onecall != null) && (onecall.callid == callid)) {
                return onecall;
            }
        }
        return null;
    }

    public static void removeActiveCall(int callid) {
        if(me == null) {
            me = new VTCallsManager();
        }

        if(me.callLists.isEmpty()) {
            return;
        }

        for(int idx = 0 ; idx < me.callLists.size() ; idx++) {
            VTCall onecall = me.callLists.get(idx);
            if((onecall != null) && (onecall.callid == callid)) {
                me.callLists.remove(idx);
                // Stops at the first match, so only one record per call is removed.
                break;
            }
        }
    }

    /**
     * Builds a bare record with only the id set, so type, media type and state keep their defaults
     * (Outgoing, voice call, 3). This overload always returns true.
     */
    public static boolean addOneNewCall(int callid) {
        if(me == null) {
            me = new VTCallsManager();
        }
        VTCall vtcall = new VTCall();
        vtcall.callid = callid;
        if(me.callLists.isEmpty()) {
            me.callLists.add(vtcall);
            return true;
        } else {
            // An existing record with the same id is removed and the new one appended, e.g. ids
            // [1,2] plus 1 gives [2,1].
            for(int i = 0 ; i< me.callLists.size() ; i++) {
                VTCall callObj = me.callLists.get(i);
                if(vtcall.callid == callObj.callid) {
                    me.callLists.remove(i);
                    me.callLists.add(vtcall);
                    return true;
                }
            }
            me.callLists.add(vtcall);
        }
        return true;
    }

    public static boolean addOneNewCall(VTCall vtcall) {
        if(me == null) {
            me = new VTCallsManager();
        }
        if(me.callLists.isEmpty()) {
            me.callLists.add(vtcall);
            return true;
        } else {
            for(int i = 0 ; i< me.callLists.size() ; i++) {
                VTCall callObj = me.callLists.get(i);
                if(vtcall.callid == callObj.callid) {
                    me.callLists.remove(i);
                    me.callLists.add(vtcall);
                    return true;
                }
            }
            me.callLists.add(vtcall);
        }
        // Reached only when a non-empty list had no matching id, so true means an empty list or a
        // replacement and false means a plain append.
        return false;
    }
}
