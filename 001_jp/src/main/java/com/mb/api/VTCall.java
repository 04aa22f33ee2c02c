package com.mb.api;

import java.util.Date;

public class VTCall {
    /** call id */
    public int callid = 0;

    /**  indicate call type is incoming, outgoing, or missed*/
    public enum CallType{Incoming,Outgoing,Missed}
    public CallType type = CallType.Outgoing;

    /** indicate audio only call or not*/
    public enum CallMediaType{MediaVoiceCall,MediaVideoCall};
    public CallMediaType callType = CallMediaType.MediaVoiceCall;

    /** the name of remote sip */
    public String displayname = "";

    /** the remote sip account id like number */
    public String callnumber = "";

    /**
     * Holds the raw numeric state last passed to onVTCallStateChanged.
     */
    public int state = 3; // default state

    /**
     * These stay null until VTCallsManager sets them. It sets startTime only for state 5.
     */
    public Date startTime;
    public Date connectedTime;
    public Date disconnectedTime;
}
