/*
 * Holds the user-facing strings for the client, in Japanese, Korean and English, as static fields,
 * plus helpers that build messages from runtime values. The helpers fill these texts with values
 * such as a timestamp, a volume level, caller numbers, sender lists and counts. Nothing here keeps
 * state between calls, so the helpers can be called in any order. The fields are plain constants,
 * except a few that are declared without final.
 */
package com.mb.voipclient;

import android.annotation.SuppressLint;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Text {
	
	/**
	 * This field and the ones through voice_download_failed are static but not final, so they are
	 * not compile-time constants and code anywhere can reassign them while the app runs.
	 */
	public static String autofocus_failure = "\ub108\ubb34 \uadfc\uc811\ud574\uc788\uc5b4 \ucd08\uc810\uc744 \uc7a1\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
	public static String autofocus_success = "\uc218\ub3d9 \ucd08\uc810 \ubaa8\ub4dc";
	public static String message_delete_title = "\uba54\uc138\uc9c0 \uc0ad\uc81c";
	public static String message_delete_message = "\uc815\ub9d0 \uba54\uc138\uc9c0\ub97c \uc0ad\uc81c\ud560\uae4c\uc694?";
	public static String voice_expired = "\uc800\uc7a5 \uae30\uac04\uc774 \ub9cc\ub8cc\ub41c \uba54\uc138\uc9c0\uc785\ub2c8\ub2e4.";
	public static String voice_save_file = "\ub179\uc74c\ub41c \ud30c\uc77c\uc744 \uc800\uc7a5\ud558\ub294 \uc911\uc785\ub2c8\ub2e4.";
	public static String voice_download_failed = "\ud30c\uc77c \ub0b4\ub824\ubc1b\uae30 \uc2e4\ud328";
	public static final String button_confirm = "確認";
	public static final String button_cancel = "キャンセル";
	public static final String button_save = "保存";
	public static final String attendee_state_accept = "受ける";
	public static final String attendee_state_reject = "断る";
	public static final String attendee_state_send_success ="送信成功";
	public static final String attendee_state_sending = "Processing..";
	public static final String attendee_state_already_calling = "通話中..";
	public static final String noti_blank = "スペースないで入力してください。";
	public static final String noti_pass = "パスワードは英数字の9桁以上です。";
	public static final String noti_cancel = "キャンセルされました。";
	public static final String noti_waiting = "情報取得中";
	public static final String rep_not_found_location = "GPS 정보를 수신하지 못했습니다. 그래도 전송하시겠습니까?";
	public static final String rep_plz_input = "제목과 내용은 반드시 기입해야합니다.";
	public static final String rep_attach_zero = "添付ファイルなし";
	public static final String rep_attach_over = "파일 갯수 초과";
	public static final String rep_filesize_over = "파일 용량 초과";
	public static final String rots_portrait = "縦モード";
	public static final String rots_landscape = "横モード A";
	public static final String rots_reverse_land = "横モード B";
	public static final String rots_backcamera = "背面カメラ";
	public static final String rots_frontcamera = "フロントカメラ";
	public static final String rots_complete = "적용되었습니다.";
	public static final String rots_cancel = "모두 취소되었습니다.";
	public static final String rots_want_cancel = "현재까지 설정은 저장되지 않습니다. 취소하시겠습니까?";
	public static final String rots_want_cancel_title = "設定キャンセル";
	public static final String rots_want_close = "카메라 설정이 완료되었습니다. 적용하시겠습니까?";
	public static final String rots_want_close_title = "設定完了";
	public static final String call_failure = "認証失敗。アプリを終了してからやり直してください。";
	public static final String call_no_registered = "認証してないか、認証失敗のため、アクセスできません。";
	public static final String login_plz_input = "IDとパスワードを入力してください。";
	public static final String gcm_google_account_missing = "Google 계정이 등록되지 않았습니다. 메세지 서비스를 이용할 수 없습니다.";
	public static final String state_online = "ONLINE";
	public static final String state_offline = "OFFLINE";
	public static final String state_connecting = "CONNECTING";
	public static final String call_connecting_failed = "アクセス失敗";
	public static final String system_not_fount_logininfo = "ログイン記録がないデバイスはコールを利用することはできません。";
	public static final String system_media_volume_low = "ぼりゅーが小さいです。調整しますか？";
	public static final String system_load_fail_deviceinfo = "デバイス情報の取得に失敗しました。";
	public static final String down_complete = "다운로드 완료";
	public static final String down_failure = "다운로드 실패";
	public static final String down_downloading = "다운로드 중";
	public static final String down_failure_message = "네트워크 또는 서버에 문제가 있을 수 있습니다. 잠시 후 다시 시도해주세요.";
	public static final String down_want_view = "\n\n바로 보시겠습니까?";
	public static final String down_now = "보기";
	public static final String down_next_time = "나중에";
	public static final String contacts_div_top = "가장 상위 부서입니다.";
	public static final String contacts_disable = "영상 통화 중에는 해당 기능의 사용이 제한됩니다.";
	public static final String contacts_empty_selected = "선택된 사용자가 없습니다.";
	public static final String contacts_empty_keyword = "검색어를 입력하세요.";
	public static final String voipstate_Inviting = "Inviting";
	public static final String voipstate_Offering = "Offering";
	public static final String voipstate_Connected = "アクセス成功";
	public static final String voipstate_LocalMute = "Mute By Local";
	public static final String voipstate_LocalUnmute = "Unmute By Local";
	public static final String voipstate_RemoteHold = "Hold By Remote";
	public static final String voipstate_RemoteUnhold = "Unhold By Remote";
	public static final String voipstate_RemoteUnmute = "Unmute By Remote";
	public static final String voipstate_Disconnected = "アクセス終了";
	public static final String voipstate_Registration = "認証完了";
	public static final String voipstate_Unregistration = "認証失敗";
	public static final String voipstate_RegistrationFailed = "認証不可";
	public static final String voipstate_None = "認証確認中";
	public static final String voipstate_ForwardActivateCompleted = "CFW Activate";
	public static final String voipstate_ForwardDeactivateCompleted = "CFW Deactivate";
	public static final String voipstate_Releasing = "Is Releasing";
	public static final String voipstate_Initialization = "Is Initialization";
	public static final String voipstate_Proceeding = "アクセス中";
	public static final String voipstate_Newcall = "New Call";
	public static final String noti_want_close = "終了しますか？";
	public static final String rep_back = "작성한 내용이 모두 지워집니다.";
	public static final String rep_picture = "写真撮影";
	public static final String rep_video = "動画撮影";
	public static final String rep_gallery_picture = "写真添付";
	public static final String rep_gallery_video = "動画添付";
	public static final String rep_remove = "添付ファイル削除";
	public static final String noti_arrive_message = "新しいメッセージが届きました。";
	public static final String noti_arrive_voice = "音声メッセージ";
	public static final String loc_loading = "GPS 정보 수신 중";
	public static final String loc_not_found = "확인 안됨";
	public static final String loc_my_location = "내 위치";
	
	public static final String noti_kick = "管理者によって映像転送が終了されました。"; 
	public static final String noti_monitoring_forcequit = "映像転送を終了します。";
	public static final String noti_server_disconnection = "サーバーへアクセスできません。";
	public static final String noti_network_exception = "ネットワークに問題があります。ネットワーク状況を確認してもう一度アクセスしてください。";
	public static final String noti_no_wifi = "해당 어플 접속은 3G/4G(LTE) 접속 상태에서만 가능합니다. WIFI 연결을 해제하신 후 다시 실행시켜 주시기 바랍니다."; 
	public static final String noti_download_fail = "ファイルダウンロードに失敗しました。";
	public static final String up_title = "파일 업로드 중";
	public static final String up_failure = "파일 업로드가 실패했습니다.";
	
	/**
	 * The lint suppression covers building SimpleDateFormat without an explicit Locale, so both
	 * patterns below format with the device's default locale and time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timeToString(long l){
		// Turns the epoch-millisecond value into a Calendar so its day and year can be compared
		// field by field with the current moment.
		Calendar before = Calendar.getInstance();
		before.setTimeInMillis(l);
		
		Calendar today = Calendar.getInstance();
		// A timestamp counts as today only if both the day-of-year and the year match. Checking
		// the year stops the same calendar day of an earlier year from passing as today.
		if(today.get(Calendar.DAY_OF_YEAR) == before.get(Calendar.DAY_OF_YEAR) &&
				today.get(Calendar.YEAR) == before.get(Calendar.YEAR)){
			// Same-day pattern with no date part. H is not zero-padded, while minutes and seconds
			// are, so 9:05:07 today becomes "9時 05分 07秒".
			SimpleDateFormat format = new SimpleDateFormat("H'時' mm'分' ss'秒'");
			// java.sql.Date extends java.util.Date, so SimpleDateFormat accepts it and formats the
			// full time of day held in the millisecond value, not just the date.
			return format.format(new Date(l));
		}else{
			// Any other day gets the month and day as well. For example, 4 March at 14:30:00
			// becomes "3月 04日 14時 30分 00秒".
			SimpleDateFormat format = new SimpleDateFormat("M'月' dd'日' H'時' mm'分' ss'秒'");
			return format.format(new Date(l));
		}
	}
	
	public static final String button_increase_volume(int vol){
		// %d formats vol as a plain decimal integer, so 7 gives "볼륨 7로 조정".
		return String.format("볼륨 %d로 조정", vol);		
	}
	
	public static final String rep_cant_attach(String type){
		// The given device type string is placed inside the parentheses as it is.
		return String.format("해당 기능은 현재 기기(%s)에서 사용이 제한됩니다.", type);
	}
	
	public static final String alert_current_search(String word){
		return "검색 : "+word;
	}
	
	public static final String alert_selected_count(int count){
		return count+"명 선택됨";
	}
	
	public static final String alert_message_senders(String[] senders){
		// With more than one entry, only the first name is shown, followed by the total length of
		// the array. For example, {"A","B","C"} gives "A외 총 3명 에게". An empty array reaches
		// senders[0] in the else branch and throws ArrayIndexOutOfBoundsException.
		if(senders.length > 1){
			return senders[0]+"외 총 "+senders.length+"명 에게";
		}else{
			return senders[0]+" 에게";
		}
	}
	
	public static final String call_invitationCall(String number){
		// The number is quoted between single quotes inside the invitation text.
		// call_invitationConf uses the same layout for conference invites.
		return String.format("'%s' 様から通話リクエスト", number);
	}
	
	public static final String call_invitationConf(String number){
		return String.format("'%s' 様から会議の招待", number);
	}
	
	public static final String call_update_state(String state){
		// The state text comes right after the arrow with no space, so "X" gives "状態変更 ->X".
		return String.format("状態変更 ->%s", state);
	}
	
	public static final String call_sendMessage(String msg){
		return "メッセージ送信"+" : "+msg; 
	}
	
	public static final String call_receiveMessage(String msg){
		return "メッセージ受信"+" : "+msg; 
	}
	
	public static final String attendee_send_failure(String error){
		// Null is tested first so that the equals call below is never made on a null reference. A
		// null error and any error other than "InvalidRegistration" both give the same generic
		// failure text.
		if(error == null){
			return "リクエスト失敗";
		}else if(error.equals("InvalidRegistration")){
			return "リトライ不可 (有効ではないキー)";
		}else{
			return "リクエスト失敗";
		}
	}
	
	public static String message_getName(int type, String name){
		// Only type 1 counts as received ("From."). Every other value, including 0 and negative
		// numbers, is shown as sent ("To.").
		if(type != 1){
			return "To. "+name;
		}else{
			return "From. "+name;
		}
	}
	
	public static String message_getCount(String name, int count){
		// A count of exactly one gives an empty string, so callers show no extra-recipient suffix.
		if(count == 1){
			return "";
		}else{
			// The count minus one is the number of other people. For example, name "A" with count
			// 3 gives "A 他 2名". A count of 0 gives "A 他 -1名", because nothing else is checked
			// here.
			return name+" 他 "+(count-1)+"名";
		}
	}
}
