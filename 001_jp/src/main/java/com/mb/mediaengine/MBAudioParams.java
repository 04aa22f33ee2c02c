/*
 * Gives each audio tuning option a fixed integer id from 1001 to 1008, returned by getValue. The
 * number, not the enum ordinal, identifies a setting.
 */
package com.mb.mediaengine;

/**
 * 音频参数
 * 
 */
public enum MBAudioParams {
	// AJB参数
	ME_Params_Voice_AJB_MIN_BUFF(1001),
	ME_Params_Voice_AJB_MAX_BUFF(1002),
	ME_Params_Voice_AJB_MAX_PACKETS(1003),
	
	// 播放语音参数
	ME_Params_Voice_WAVE_PLAY_FIRST_BUFF_SIZE(1004),
	
	//是否使用ME的解码丢包隐藏
	ME_Params_Voice_Generic_Decode_PLC(1005),
	
	//是否使用Silk解码器自带的丢包隐藏
	ME_Params_Voice_Silk_Internal_PLC(1006),
	
	//是否使用Silk解码器自带的前向丢包补偿
	ME_Params_Voice_Silk_Internal_FEC(1007),
	
	//是否使用编码线程
	ME_Params_Voice_Use_Encode_Thread(1008);
	
	
	/**
	 * Set once by the constructor from the id written in the constant list.
	 */
	private int value = 0;

	private MBAudioParams(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
