/*
 * Computes on-screen sizes for the local and remote video views from the screen size, the local
 * camera size and the remote stream size, all read once by init in the constructor. The getters
 * return the stored sizes, and the Sub variants scale them by a layout-dependent factor, 1/3 in
 * landscape and 0.8 in portrait.
 */
package com.mb.item;

import com.mb.mediaengine.MBCameraParams;
import com.mb.mediaengine.MediaEngineVideoDB;

public class VideoSizeManager {
	public enum LayoutType{
		Portrait, Landscape
	}
	
	LayoutType type=LayoutType.Landscape;
	private int localWidth, localHeight;
	private int remoteWidth, remoteHeight;
	
	public VideoSizeManager(LayoutType type){
		this.type=type;
		
		init();
	}
	
	void init(){
		int screenWidth = MediaEngineVideoDB.getScreenWidth();
		int screenHeight = MediaEngineVideoDB.getScreenHeight();
		
		int localW=MBCameraParams.getWidth();
		int localH=MBCameraParams.getHeight();
		
		int remoteW=MediaEngineVideoDB.getIRemoteWidth();
		int remoteH=MediaEngineVideoDB.getIRemoteHeight();
		
		switch(type){
		case Landscape:{
			// Both views get 95% of the screen height and keep their own aspect ratio, e.g. a
			// 1080-pixel-tall screen and a 640x480 camera give 1026 tall and 1368 wide.
			localHeight = (int) (screenHeight * 0.95);
			localWidth = (int) (localHeight * ((float)localW/localH));
			
			remoteHeight = localHeight;
			remoteWidth = (int) (remoteHeight * ((float)remoteW/remoteH));
			
		}break;
		case Portrait:{
			// Camera height over width, e.g. 0.75 for 640x480; the else branch multiplies a height
			// by it, giving a view narrower than it is tall.
			float rate=(float)localH/localW;
			
			if(MediaEngineVideoDB.getOnlyLandscape()){
				
				localWidth=(int)(screenWidth*0.95);
				localHeight=(int)(localWidth*rate);
			}else{
				localHeight=(int)(screenHeight*0.5);
				localWidth=(int)(localHeight*rate);
			}
			
			
			// A remote stream wider than tall fills 95% of the screen width; otherwise it takes
			// half the screen height, with its ratio kept either way.
			if(remoteW>remoteH){
				remoteWidth=(int)(screenWidth*0.95);
				remoteHeight=(int)(remoteWidth*((float)remoteH/remoteW));
			}else{
				remoteHeight=(int)(screenHeight*0.5);
				remoteWidth=(int)(remoteHeight*((float)remoteW/remoteH));
			}
			
		}break;
		}
	}
	
	float getRate(){
		switch(type){
		case Landscape:return 1f/3f;
		case Portrait :return 0.8f;
		}
		
		return 0;
	}
	
	public int getLocalWidth(){
		return localWidth;
	}
	public int getLocalHeight(){
		return localHeight;
	}
	
	public int getLocalWidthSub(){
		return (int)(getLocalWidth()*getRate());
	}
	public int getLocalHeightSub(){
		return (int)(getLocalHeight()*getRate());
	}
	
	
	
	
	public int getRemoteWidth(){
		return remoteWidth;
	}
	public int getRemoteHeight(){
		return remoteHeight;
	}
	
	public int getRemoteWidthSub(){
		return (int)(getRemoteWidth()*getRate());
	}
	public int getRemoteHeightSub(){
		return (int)(getRemoteHeight()*getRate());
	}
}
