/*
 * Integer codes for client lifecycle, registration, call progress and messaging events.
 * VideoPhone.postEventFromNative checks them to filter messages and to spot disconnects. getString
 * turns a code into a display label, and only some codes have one.
 */
package com.mb.api;

/**
 * Call and registration state codes delivered as arg2 of state events.
 */
public class VoipState {

	public static final int Initialization = -2;
	public static final int Releasing = -3;

    public static final int RegistrationFailed = -1;
	public static final int None = 0;
	public static final int Registration = 1;
	public static final int Unregistration = 2;//Login failed

	public static final int NewCall = 3;//New Call
	public static final int Inviting = 4;
	public static final int Offering = 5;
	public static final int Proceeding = 6;
	public static final int Connected = 7;
	public static final int Disconnected = 8;
	public static final int RemoteHold = 9;
	public static final int RemoteUnhold = 10;
	public static final int LocalMute = 11;
	public static final int RemoteMute = 12;
	public static final int LocalUnmute = 13;
	public static final int RemoteUnmute = 14;
	public static final int ForwardActivateCompleted = 15;//callforward能力
	public static final int ForwardDeactivateCompleted = 16;//callforward 能力
	public static final int DisplayVideo = 17;

	/**
	 * VideoPhone.postEventFromNative returns early on these two codes, so VTCallsManager and the
	 * listeners never get them.
	 */
	public static final int MessageSent = 18;//MessageSent
	public static final int MessageReceived = 19;//MessageReceived
	public static final int NotificationReceived = 20;
	
	/**
	 * Returns null for RemoteMute, DisplayVideo, MessageSent, MessageReceived,
	 * NotificationReceived and any int not declared here, so callers must check for null before
	 * using the result. RegistrationFailed, None, Registration, Unregistration, Proceeding,
	 * Connected and Disconnected get Japanese labels; the other mapped codes get English ones.
	 */
	public static String getString(int what) {
		String string = null;
		
		switch (what) {
			case Releasing:
			{
				string = "Is Releasing";
			}
			break;
			case Initialization:
			{
				string = "Is Initialization";
			}
			break;
			case Registration:
			{
				string = "認証完了";
			}
			break;
			case RegistrationFailed:
			{
				string = "認証不可";
			}
			break;
			case Unregistration:
			{
				string = "認証失敗";
			}
			break;
			case Connected:
			{
				string = "アクセス成功";
			}
			break;
			case Disconnected:
			{
				string = "アクセス終了";
			}
			break;
			case Inviting:
			{
				string = "Inviting";
			}
			break;
			case LocalUnmute:
			{
				string = "Unmute By Local";
			}
			break;
			case LocalMute:
			{
				string = "Mute By Local";
			}
			break;
			case NewCall:
			{
				string = "New Call";
			}
			break;
			case None:
			{
				string = "認証確認中";
			}
			break;
			case Proceeding:
			{
				string = "アクセス中";
			}
			break;
			case RemoteHold:
			{
				string = "Hold By Remote";
			}
			break;
			case RemoteUnhold:
			{
				string = "Unhold By Remote";
			}
			break;
			case RemoteUnmute:
			{
				string = "Unmute By Remote";
			}
			break;

			case ForwardActivateCompleted:
			{
				string = "CFW Activate";
			}
			break;

			case ForwardDeactivateCompleted:
			{
				string = "CFW Deactivate";
			}
			break;

			case Offering:
			{
				string = "Offering";
			}
			break;
			default:
			{
				// Reached by declared codes that have no label as well as by unknown values.
				string = null;
			}
			break;
		}
		
		return string;
	}

}
