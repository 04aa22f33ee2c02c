/*
 * Hosts a native report viewer inside an Android ViewGroup and connects the platform to it.
 * internalInit wraps the owner in a vertical LinearLayout and keeps the inner child as
 * _parentView. It then relaxes StrictMode, fills static OZStorage fields with display metrics,
 * margins and locale, and copies XML assets into the cache. Only after that does it call native
 * initInstance, so every method that reads _parentView needs internalInit to have run first. Most
 * report operations are native; the Document_* wrappers lazily create and natively bind one shared
 * OZRViewerCmdImpl. Export results arrive through a native callback into m_exportMap, activity
 * results become images for the picker or comment layer, and dispose tears everything down once.
 */
package oz.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import oz.client.shape.ui.ICImagePickerWnd;
import oz.client.shape.ui.ICSignPadWnd;
import oz.main.MainFrameView;
import oz.main.OZPageView;
import oz.main.OZStorage;
import oz.util.LinkedHashtable;
import oz.util.OZDirectByteBufferInputStream;
import oz.util.OZLocationManager;

/**
 * If the object is collected without dispose having run, finalize posts dispose to the main
 * looper, so native teardown still happens, just later.
 */
public class OZReportViewerImpl extends OZReportViewer {

	/**
	 * The inner LinearLayout created by internalInit; it stays null until then, and
	 * getCacheTmpDir, getPackageName, storage and dispose all call getContext on it.
	 */
	private ViewGroup _parentView = null;

	private OZReportCommandListener m_listener = null;
	/**
	 * Set on the first dispose call and checked by both dispose and finalize, so teardown runs at
	 * most once.
	 */
	private boolean _disposed = false;

	/**
	 * Replaced by GetMemoryStreamByExport before each export and filled by enumExportedStream, one
	 * entry per document id.
	 */
	LinkedHashtable m_exportMap;
	/**
	 * Created on first use by Document or any Document_* method and bound natively once; every
	 * later call reuses the same instance.
	 */
	OZRViewerCmdImpl m_viewerCmd = null;
	
	/**
	 * Builds two throwaway buttons only to measure their backgrounds. Each uses the custom
	 * drawable resource when getCustomID returns anything other than -1, otherwise the bundled
	 * asset image. The result is a Point whose x is the right margin and y the bottom margin.
	 */
	private Point getSignPadIconMargin(Context mainActivity){
		Button btnInit= new Button(mainActivity);
		btnInit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if(OZStorage.getCustomID("R.drawable.OZSignPadInitButton") != -1)
		{
			btnInit.setBackgroundResource(OZStorage.getCustomID("R.drawable.OZSignPadInitButton"));
		}
		else
		{
			// If the asset cannot be opened, the IOException is swallowed and the button keeps its
			// default background, which is what gets measured below.
			try {
				InputStream is = mainActivity.getResources().getAssets().open(OZStorage.getImagePath("resource/default_btn_init@2x.png"));
				btnInit.setBackgroundDrawable(OZStorage.getDrawable(is));
			} catch (IOException e) {
			}
		}
		
		Button btnConfirm = new Button(mainActivity);
		btnConfirm.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if(OZStorage.getCustomID("R.drawable.OZSignPadConfirmButton") != -1)
		{
			btnConfirm.setBackgroundResource(OZStorage.getCustomID("R.drawable.OZSignPadConfirmButton"));
		}
		else
		{
			try {
				InputStream is = mainActivity.getResources().getAssets().open(OZStorage.getImagePath("resource/default_btn_confirm@2x.png"));
				btnConfirm.setBackgroundDrawable(OZStorage.getDrawable(is));
			} catch (IOException e) {
			}
		}
		
		// Takes the taller of the two backgrounds and falls back to 40 when neither reports a
		// positive height, since drawables without a fixed size report -1.
		int h = Math.max(btnConfirm.getBackground().getIntrinsicHeight(), btnInit.getBackground().getIntrinsicHeight());
		if(h <= 0){
			h = 40;
		}
		
		// Example: backgrounds 60 and 50 high give h = 60, so y = 60 + 10 + 10 = 80; widths of 50
		// and 50 give x = 50 + 50 + 10 = 110.
		int topMargin = h + 10;
		int bottomMargin = topMargin + 10;
		int rightMargin = btnConfirm.getBackground().getIntrinsicWidth() 
				+ btnInit.getBackground().getIntrinsicWidth()
				+ 10;
		
		Point p = new Point();
		p.x = rightMargin;
		p.y = bottomMargin;
		
		return p;
	}

	/**
	 * Builds a ThreadPolicy entirely through reflection that permits disk reads, disk writes and
	 * network on the calling thread. This lets the file I/O in storage and tempResourceCopy, and
	 * any native work started from this thread, run without StrictMode penalties.
	 */
	private void mainThreadPolicy(){		
		try {
			Class<?> strictMode = Class.forName("android.os.StrictMode", true, Thread.currentThread().getContextClassLoader());
			Class<?> threadPolicy = Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread.currentThread().getContextClassLoader());
			Class<?> threadPolicyBuilder = Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true, Thread.currentThread().getContextClassLoader());
			Method setThreadPolicy = strictMode.getMethod("setThreadPolicy", threadPolicy);
			Method permitDiskReads = threadPolicyBuilder.getMethod("permitDiskReads");
			Method permitDiskWrites = threadPolicyBuilder.getMethod("permitDiskWrites");
			Method permitNetwork = threadPolicyBuilder.getMethod("permitNetwork");
			Method build = threadPolicyBuilder.getMethod("build");
			// Each builder call returns the builder, so the nested invokes chain like
			// builder.permitDiskReads().permitDiskWrites().permitNetwork().build(). Any failure is
			// swallowed and the previous policy stays in force.
			setThreadPolicy.invoke(strictMode, 
					build.invoke(
							permitNetwork.invoke(
									permitDiskWrites.invoke(
											permitDiskReads.invoke(
													threadPolicyBuilder.getConstructor().newInstance())))));
		} catch (Throwable exc) {
		}
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * Publishes the API level to native code and copies the display metrics into static OZStorage
	 * fields that the rest of the viewer reads. m_width and m_screenWidth both start from the same
	 * widthPixels value.
	 */
	private void storage(){
		OZStorage.nativeSetAndroidApi(Build.VERSION.SDK_INT);
		
		WindowManager wm = (WindowManager) _parentView.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		OZStorage.m_dpi = metrics.densityDpi;
		OZStorage.m_xdpi = metrics.xdpi;
		OZStorage.m_ydpi = metrics.ydpi;
		OZStorage.m_width  = metrics.widthPixels;
		OZStorage.m_height = metrics.heightPixels;
		OZStorage.m_scaledDensity = metrics.scaledDensity;
		
		OZStorage.m_screenWidth = metrics.widthPixels;
		OZStorage.m_screenHeight = metrics.heightPixels;
		// Computed here because measuring the sign-pad buttons needs a Context, which only
		// _parentView provides.
		OZStorage.m_SignPadiconMargin = getSignPadIconMargin(_parentView.getContext());
		OZStorage.tmpCacheDir = getCacheTmpDir();
		OZStorage.Language = getDefaultLanguage();
		OZStorage.m_strLan = getDefaultLanguage() + "_" + getDefaultCountry();
		// The padding table is filled only while padding_5 is still 0, so it is computed once per
		// process and later viewer instances reuse the first values. Each entry is padding_1 times
		// its factor, truncated by the int cast.
		if(OZStorage.padding_5 == 0){
			OZStorage.padding_1  = OZStorage.getDensityDPI();
			OZStorage.padding_3  = (int)(OZStorage.padding_1*3);
			OZStorage.padding_5  = (int)(OZStorage.padding_1*5);
			OZStorage.padding_10 = (int)(OZStorage.padding_1*10);
			OZStorage.padding_20 = (int)(OZStorage.padding_1*20);
		}

		
	    Log.d("OZViewer", "dpi========" + metrics.densityDpi + "   displayWidth=" + metrics.widthPixels + ",  displayHeight=" + metrics.heightPixels + ", scaledDensity=" + metrics.scaledDensity );
	
		
		tmpCacheDeleteFiles();
	}
	
	/**
	 * Copies every asset under resource/xml into <cache>/tmp/OZReport Viewer/res, but only when
	 * resourcever.txt does not already hold the APK file's last-modified time. Installing or
	 * updating the app changes that time and triggers a full recopy.
	 */
	private void tempResourceCopy(){
		
	    try {
	    	String filePath = getCacheTmpDir() + "/OZReport Viewer/res";
	    	File tempPath = new File(filePath);
	    	File fileProperties = null;
	    	Log.d("OZViewer", "make Resource Dir is " + tempPath.mkdirs());
	    	
	    	// fileProperties에 resource파일 version 체크 			
	    	fileProperties = new File(filePath+"/resourcever.txt");
			
			Properties properties = new Properties();
			// When the stamp matches, the method returns without copying anything; when it
			// differs, the new stamp is written first and the copy follows.
			if (fileProperties.exists()) {
				PackageManager pm = _parentView.getContext().getPackageManager();
				try {
				    ApplicationInfo ai = pm.getApplicationInfo(_parentView.getContext().getPackageName(), 0);			    
				    String releaseTime = ai.sourceDir;
				    File file = new File(releaseTime);
				    Long appLastModified = file.lastModified();
				    
				    FileInputStream fs = new FileInputStream(fileProperties);
				    properties.load(fs);
				    fs.close();
				    if (properties.getProperty("version", "-1").equals(""+appLastModified)) {
				    	return;
				    }
				    else {
					    properties.setProperty("version", ""+appLastModified);
						FileOutputStream fos = new FileOutputStream(fileProperties);
						properties.store(fos, "OZReport Viewer Resource Version");	    
						fos.close();
				    }                
				} catch (PackageManager.NameNotFoundException e) {
				    e.printStackTrace();                
				}
			}
			else {
				// First run: there is no stamp file yet, so write one and then copy.
				PackageManager pm = _parentView.getContext().getPackageManager();
				try {
				    ApplicationInfo ai = pm.getApplicationInfo(_parentView.getContext().getPackageName(), 0);			    
				    String releaseTime = ai.sourceDir;
				    File file = new File(releaseTime);
				    Long appLastModified = file.lastModified();
				    Log.d("OZViewer", "App Install time==" + appLastModified);
				    
				    properties.setProperty("version", ""+appLastModified);
					FileOutputStream fos = new FileOutputStream(fileProperties);
					properties.store(fos, "OZReport Viewer Resource Version");	    
					fos.close();	                
				} catch (PackageManager.NameNotFoundException e) {
				    e.printStackTrace();                
				}
			}
	    	
			// An empty or missing asset folder copies nothing, and the stamp written above still
			// stands.
			String [] fileNames = _parentView.getContext().getResources().getAssets().list("resource/xml");
			if(fileNames != null){
			    for(int i = 0 ; i < fileNames.length; i++){
			    	// Destination names are lowercased while the source asset is still opened by
			    	// its original name.
			    	File fileC = new File(filePath + "/"+ fileNames[i].toLowerCase());
			    	InputStream is = null;
			    	OutputStream os = null;
			    	try {
					    is = _parentView.getContext().getResources().getAssets().open("resource/xml/"+fileNames[i]);
			    		os = new FileOutputStream(fileC);
		    			transfer(is, os);
		    			Log.d("OZViewer", "file [" + fileNames[i] + "] copy ok");
			    	} catch(Exception e) {
			    		Log.e("OZViewer", "file copy error", e);
			    		// Deleting the stamp makes the next launch redo the whole copy; the loop
			    		// still continues with the remaining files.
			    		fileProperties.delete();
			    	} finally {
			    		if(is != null) {
			    			is.close();
			    		}
			    		if(os != null){
			    			os.close();
			    		}
			    	}		    	
			    }
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("OZViewer", "file not founded.", e);
		}
	}

	private void tmpCacheDeleteFiles(){
	}
	
	/**
	 * Copies in 2048-byte chunks until read returns -1. It never closes either stream, so callers
	 * own them.
	 */
	private void transfer(InputStream in, OutputStream out) throws IOException {
	    byte[] buf = new byte[2048];
	    int length;
	    while ( (length = in.read(buf)) != -1 ) {
	      out.write(buf, 0, length);
	    }
	}


	/**
	 * Overrides the language_country string; a later storage run, as in internalInit, replaces it
	 * with the device locale.
	 */
	public void SetLangAndCountry(String strLan){
		OZStorage.m_strLan = strLan;
	}

	/**
	 * finalize runs on the finalizer thread, while dispose touches views and uses new Handler(),
	 * so the call is posted to the main looper instead of made directly.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(!_disposed) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					dispose();
				}
			});
		}
	}
	
	/**
	 * Called last in internalInit, after OZStorage has been filled and resources copied.
	 */
	@Override
	protected native void initInstance();
	public native void nativeDocument(OZRViewerCmdImpl inst);
	
	protected native void nativeOnDispose();
	
	protected native void nativeSetListener();

	@Override
	public native void NewReport(String paperName, String configXml);
	
	@Override
	public native void CreateReportEx(String userName, String groupName);
	/**
	 * Both single-path forms end in the native two-argument CreateReportEx, passing the path as
	 * its first argument and "\n" as the second.
	 */
	@Override
	public void CreateReport(String strXmlPath) {
		CreateReportEx(strXmlPath);
	}
	@Override
	public void CreateReportEx(String strXmlPath) {
		CreateReportEx(strXmlPath, "\n");
	}
	@Override
	public native void ReBind(int bindType, String reportName, String configXml, String groupName, boolean parentShow);
	/**
	 * The ReBind overloads fill in defaults: a missing group name becomes "\n" and a missing
	 * parentShow becomes true.
	 */
	@Override
	public void ReBind(int bindType, String reportName, String configXml, boolean parentShow) {
		ReBind(bindType, reportName, configXml, "\n", parentShow);
	}
	@Override
	public void ReBind(int bindType, String reportName, String configXml) {
		ReBind(bindType, reportName, configXml, "\n", true);
	}
	@Override
	public void ReBind(int bindType, String reportName, String configXml, String groupName) {
		ReBind(bindType, reportName, configXml, groupName, true);
	}

	@Override
	public native void Script(String macro);
	@Override
	public native int ScriptEx(String macro, String key, String eventType);

	@Override
	public native void preLoadRepositoryAddBinary(String name, InputStream inStream, boolean isTempFile);
	@Override
	public native byte [] preLoadRepositoryStart();
	@Override
	public native byte [] preLoadRepositoryResponse(byte [] data);
	@Override
	public native boolean preLoadRepositoryDownload();
	@Override
	public native void preLoadRepositoryAddItem(String addItemKey, String addItemValue);
	@Override
	public native void preLoadRepositoryInitParam(String itemKey, String itemValue);
	@Override
	public native String preLoadRepositoryGetLastError();

	public native void SetUserOption(String userPrintOption, String userXmlPath);

	/**
	 * 뷰어에 이미지 피커에서 선택한 이미지를 전달한다.
	 * @param isNull    이미지 선택에 실패시 true 로 호출한다.
	 * @param imageData 이미지 파일을 담고 있는 데이터
	 * @param imageSize 이미지 크기
	 * @param path      이미지의 경로 또는 Uri
	 * @param rotation  이미지 회전 각도
	 */
	public native void SetImagePickerImage(boolean isNull, byte[] imageData, int imageSize, String path, int rotation);
	@Override
	public native String GetInformation(String szCmd);

	/**
	 * Returns an empty string until internalInit has set _parentView.
	 */
	public String getNativeLibraryFolder() {
		if (_parentView != null) {
			ApplicationInfo ai = _parentView.getContext().getApplicationInfo();
			return ai.nativeLibraryDir;
		}
		return "";
	}
	
	/**
	 * The owner gets a vertical LinearLayout filling it, holding one child that becomes
	 * _parentView. _parentView must be assigned before storage and tempResourceCopy, which read
	 * its context. The StrictMode policy is relaxed before their file I/O, and initInstance comes
	 * last.
	 */
	protected void internalInit(ViewGroup owner){
		LinearLayout linVert = new LinearLayout(owner.getContext());
		LinearLayout linSub = new LinearLayout(owner.getContext());
		
		linVert.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 with weight 1 makes the inner layout take all of the vertical space inside
		// linVert.
		linVert.addView(linSub, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		
		owner.addView(linVert, 
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		_parentView = linSub;
		
		mainThreadPolicy();
		
		storage();
		
		tempResourceCopy();
		
		initInstance();
	}
	
	protected native void ExportStream(String docid, String type, String ext);
	
	protected native void copyExportedDirectBuffer(String docid, ByteBuffer buffer, int bufferSize);
	
	/**
	 * Invoked during ExportStream, once for each exported document. It allocates a direct buffer
	 * of bufferSize bytes, lets native code fill it, and stores a stream over those bytes under
	 * docid. It needs the map that GetMemoryStreamByExport creates first.
	 */
	public void enumExportedStream(String docid, int bufferSize) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
		copyExportedDirectBuffer(docid, buffer, bufferSize);
		m_exportMap.put(docid, new OZDirectByteBufferInputStream(buffer, 0, bufferSize));
	}
	
	/**
	 * Reports as an int flag whether the default time zone observes daylight time: 1 if it does, 0
	 * otherwise.
	 */
	public int getDaylight() {
		if (Calendar.getInstance().getTimeZone().useDaylightTime()) {
			return 1;
		}
		return 0;
	}
	/**
	 * Raw offset in milliseconds with daylight time excluded; for example, a zone at UTC+9 gives 9
	 * × 3600000 = 32400000.
	 */
	public int getTimezone() {
		return Calendar.getInstance().getTimeZone().getRawOffset();
	}
	
	/**
	 * Only builds the path <cacheDir>/tmp; it creates nothing. tempResourceCopy creates its
	 * subfolder with mkdirs.
	 */
	public String getCacheTmpDir(){
		String sTmp = _parentView.getContext().getCacheDir().getAbsolutePath() + "/tmp";
		Log.d("OZViewer", "temp folder = " + sTmp);
		return sTmp;
	}
	
	/**
	 * Unlike getCacheTmpDir, this returns the cache root itself, without the /tmp suffix.
	 */
	public String getCacheTmpDirUrlCache(){
		String sTmp = _parentView.getContext().getCacheDir().getAbsolutePath();
		Log.d("OZViewer", "temp url cache folder = " + sTmp);
		return sTmp;
	}	
	public float getDensityDPI(){
		return OZStorage.getDensityDPI();
	}
	public float getScreenDPI(){
		return OZStorage.getScreenDPI();
	}
	public String getDefaultLanguage(){
		return Locale.getDefault().getLanguage();
	}
	public String getDefaultCountry(){
		return Locale.getDefault().getCountry();
	}
	public String getPackageName(){
		return _parentView.getContext().getPackageName();
	}
	
	
	public ViewGroup getParentView() {
		return _parentView;
	}	
	
	/**
	 * Returns the Java String hashCode of the device's ANDROID_ID in decimal, so the result can be
	 * negative.
	 */
	protected String getClientDeviceInfoHash() {
		return Integer.toString(Settings.Secure.getString(
				_parentView.getContext().getContentResolver(),
				 Settings.Secure.ANDROID_ID).hashCode());
	}
	
	
	@Override
	public void setListener(OZReportCommandListener listener) { 
		m_listener = listener; 
	}
	
	@Override
	public OZReportCommandListener getListener() { 
		return m_listener; 
	}

	@Override
	public void setHelpURL(String helpURL) {
		OZStorage.m_helpURL = helpURL;
	}

	/**
	 * Teardown order matters: the listener is cleared and native code notified first, picker and
	 * sign-pad windows are closed before the native "closeall" script and nativeOnDispose, and the
	 * generic view unbinding comes last.
	 */
	@Override
	public void dispose() {
		if(_disposed) return;
		_disposed = true;	// Dispose will be called multiple times

		Log.d("OZViewer","Call Dispose");
		if(OZLocationManager.getInstance(null) != null)
			OZLocationManager.getInstance(null).reset();
		
		// _parentView's grandparent is the owner passed to internalInit, so this detaches the
		// wrapper layout from the host's layout.
		if(_parentView.getParent() != null && _parentView.getParent().getParent() != null) {
			Log.d("OZViewer","Remove from parent");
			((ViewGroup)_parentView.getParent().getParent()).removeAllViewsInLayout();
		}

			setListener(null);
			nativeSetListener();		
			
			// unbind reference first (메모리릭방지)
			unbindImagePickerAndSignPadReferences(_parentView);
			
			Script("closeall");
			nativeOnDispose();
			
			unbindReferences(_parentView);
			System.clearProperty("OZ_HTTP_REQUEST_TIMEOUT");
			// On API 23 and below it forces a collection and finalization, then one more
			// collection a second later. new Handler() binds to the calling thread's looper, so
			// dispose has to run on a looper thread, which is why finalize posts it to the main
			// looper.
			if(Build.VERSION.SDK_INT <= 23) {
				Runtime.getRuntime().gc();
				System.runFinalization();

				new Handler().postDelayed(new Runnable() {
					public void run() {
						Runtime.getRuntime().gc();
					}
				},1000);				
			}
			
	}

	/**
	 * Dispatches on the request code: 13101 deletes a temporary recording file; 13003 and 13004
	 * read the fixed camera file; 13001 and 13005 read the returned content Uri. Any other code is
	 * ignored. Codes 13001 and 13003 pass the bytes to native through SetImagePickerImage, while
	 * 13004 and 13005 decode, rotate and open the image in the comment manager.
	 */
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		boolean isSuccess = true;
		byte[] imageData = null;
		String path = null;
		int rotation = 0;
		InputStream is = null;

		// 음성 녹음 임시 파일 삭제
		if (requestCode == 13101) {
			File file = new File(OZStorage.tmpCacheDir + "/OZVoiceRecorder_history.m4a");
			if (file.exists()) {
				file.delete();
			}
			return;
		}

		// 카메라 촬영 결과
		if (requestCode == 13003 || requestCode == 13004) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// The camera result is read from the fixed file <external
					// storage>/tmp/take_picture.jpg rather than from the returned Intent.
					Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/tmp/take_picture.jpg"));
					if (uri == null) {
						isSuccess = false;
					} else {
						path = uri.getPath();
						try {
							ExifInterface exif = new ExifInterface(path);
							// EXIF orientation becomes degrees; the -65535 default, normal
							// orientation and the flip or transpose values all map to 0.
							switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -65535)) {
							case ExifInterface.ORIENTATION_ROTATE_180:
								rotation = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotation = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								rotation = 270;
								break;
							default:
								rotation = 0;
								break;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						is = activity.getContentResolver().openInputStream(uri);
						if (is != null) {
							// The whole image is read into one byte array sized from available().
							int size = is.available();
							imageData = new byte[size];
							is.read(imageData, 0, size);
							is.close();
						} else {
							isSuccess = false;
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
					isSuccess = false;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				isSuccess = false;
			}

			// For 13003 the raw bytes and rotation go to native unchanged, and rotation is not
			// applied here. isStartGallay is reset in both outcomes.
			if (requestCode == 13003) {
				if (isSuccess) {
					SetImagePickerImage(false, imageData, imageData.length, path, rotation);
				} else {
					SetImagePickerImage(true, null, 0, null, 0);
				}
				ICImagePickerWnd.isStartGallay = false;
				return;
			}

			try {
				// For 13004 the bytes are decoded and, when needed, rotated with filtering. The
				// unrotated bitmap is recycled, and the result goes to the comment manager of the
				// view found under the fixed id.
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				if (bitmap != null) {
					if (rotation != 0) {
						Matrix matrix = new Matrix();
						matrix.setRotate(rotation);
						Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						bitmap.recycle();
						bitmap = rotated;
					}
					View view = activity.findViewById(52520725);
					if (view instanceof MainFrameView) {
						((MainFrameView) view).getOverlayLayout().getCommentManager().openImage(bitmap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		if (requestCode != 13001 && requestCode != 13005) {
			return;
		}

		// 갤러리 선택 결과
		boolean isPng = false;
		if (resultCode == Activity.RESULT_OK) {
			try {
				Uri data = intent.getData();
				if (data == null) {
					isSuccess = false;
				} else {
					// The path comes from the _data column, else _display_name, else the Uri's own
					// path. The orientation column supplies the rotation, and a mime_type of
					// image/png sets isPng.
					Cursor cursor = activity.getContentResolver().query(data, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int dataIndex = cursor.getColumnIndex("_data");
						if (dataIndex == -1) {
							dataIndex = cursor.getColumnIndex("_display_name");
						}
						int orientationIndex = cursor.getColumnIndex("orientation");
						if (dataIndex > -1) {
							path = cursor.getString(dataIndex);
						}
						if (orientationIndex > -1) {
							rotation = cursor.getInt(orientationIndex);
						}
						int mimeIndex = cursor.getColumnIndex("mime_type");
						isPng = mimeIndex > -1 && cursor.getString(mimeIndex).equalsIgnoreCase("image/png");
					}
					if (path == null) {
						path = data.getPath();
					}
					if (cursor != null) {
						cursor.close();
					}
					is = activity.getContentResolver().openInputStream(data);
					if (is != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// The whole stream is read into memory through transfer.
						transfer(is, bos);
						imageData = bos.toByteArray();
						is.close();
					} else {
						isSuccess = false;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				isSuccess = false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			isSuccess = false;
		}

		// 13005 follows the same decode and rotate path as 13004, but first records on the
		// MainFrameView whether the source was a PNG.
		if (requestCode != 13001) {
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				if (bitmap != null) {
					if (rotation != 0) {
						Matrix matrix = new Matrix();
						matrix.setRotate(rotation);
						Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						bitmap.recycle();
						bitmap = rotated;
					}
					View view = activity.findViewById(52520725);
					if (view instanceof MainFrameView) {
						((MainFrameView) view).m_isPng = isPng;
						((MainFrameView) view).getOverlayLayout().getCommentManager().openImage(bitmap);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		// Only 13001 reaches here: a failure sends the empty marker call, while success sends the
		// bytes, the path and the database rotation.
		if (!isSuccess) {
			SetImagePickerImage(true, null, 0, null, 0);
		} else {
			SetImagePickerImage(false, imageData, imageData.length, path, rotation);
		}
		ICImagePickerWnd.isStartGallay = false;
	}

	@SuppressWarnings("unchecked")
	public void unbindReferences(View view) {
		if(view != null) {
			try {
				unbindViewReferences(view);
				if(view instanceof ViewGroup) {
					unbindViewGroupReferences((ViewGroup) view);
				}
			} catch(Exception e) {
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void unbindViewGroupReferences(ViewGroup group) {
		for(int i = 0, j = group.getChildCount();i < j; i = i + 1) {
			View child = group.getChildAt(i);
			unbindViewReferences(child);
			if(child instanceof ViewGroup) {
				unbindViewGroupReferences((ViewGroup) child);
			}
		}
		try {
			group.removeAllViews();
		} catch(Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	private void unbindViewReferences(View view) {
		try {
			if(view instanceof OZPageView)
				((OZPageView)view).removeAllObject();
		} catch(Exception e) {
		}

		try {
			if(view instanceof MainFrameView)
				((MainFrameView)view).removeAllObject();
		} catch(Exception e) {
		}


		try {
			view.setOnClickListener(null);
		} catch(Exception e) {
		}

		try {
			view.setOnCreateContextMenuListener(null);
		} catch(Exception e) {
		}

		try {
			view.setOnFocusChangeListener(null);
		} catch(Exception e) {
		}

		try {
			view.setOnKeyListener(null);
		} catch(Exception e) {
		}

		try {
			view.setOnLongClickListener(null);
		} catch(Exception e) {
		}

		try {
			view.setOnClickListener(null);
		} catch(Exception e) {
		}

		try {
			view.setTouchDelegate(null);
		} catch(Exception e) {
		}

		Drawable background = view.getBackground();
		if(background != null) {
			try {
				background.setCallback(null);
			} catch(Exception e) {
			}
		}
		if(view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();
			if(drawable != null) {
				drawable.setCallback(null);
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) drawable;
					Bitmap bm = bd.getBitmap();
					bm.recycle();
				}
			}
			imageView.setImageDrawable(null);
		} else if(view instanceof WebView) {
			WebView wv = (WebView) view;
			wv.destroyDrawingCache();
			wv.destroy();
		}
		
		try {
			view.setBackgroundDrawable(null);
		} catch(Exception e) {
		}
		try {
			view.setAnimation(null);
		} catch(Exception e) {
		}
		try {
			view.setContentDescription(null);
		} catch(Exception e) {
		}
		try {
			view.setTag(null);
		} catch(Exception e) {
		}
	}
	
	@Override
	public Hashtable GetMemoryStreamByExport(String type, String ext) {
		if(m_exportMap != null) {
			m_exportMap.clear();
			m_exportMap = null;
		}
		m_exportMap = new LinkedHashtable();
		ExportStream("save", type, ext);	// will invoke enumExportedStream
		return m_exportMap;
	}

	@Override
	public OZRViewerCmd Document() {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd;
	}

	@Override
	public Object Document_GetGlobal(String name) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.GetGlobal(name);
	}
	
	@Override
	public Object Document_GetGlobal(String name, int packed) {  
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.GetGlobal(name, packed);
	}
	
	@Override
	public float Document_GetPaperHeight() {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.GetPaperHeight();
	}
	
	@Override
	public float Document_GetPaperWidth() {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.GetPaperWidth();
	}
	
	@Override
	public String Document_GetTitle() {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.GetTitle();
	}

	@Override
	public boolean Document_PingOZServer(String ip) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.PingOZServer(ip);
	}
	
	@Override
	public boolean Document_PingOZServer(String ip, int port) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.PingOZServer(ip, port);
	}
	
	@Override
	public boolean Document_SetChartStyle(String config) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.SetChartStyle(config);
	}
			
	@Override
	public boolean Document_SetGlobal(String name, Object data) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.SetGlobal(name, data);
	}

	@Override
	public boolean Document_SetGlobal(String name, Object data, int packed) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.SetGlobal(name, data, packed);
	}
	
	@Override
	public String Document_TriggerExternalEvent(String eventname) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerExternalEvent(eventname);
	}
	
	@Override
	public String Document_TriggerExternalEvent(String eventname, String param1) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerExternalEvent(eventname, param1);
	}
	
	@Override
	public String Document_TriggerExternalEvent(String eventname, String param1, String param2) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerExternalEvent(eventname, param1, param2);
	}
	
	@Override
	public String Document_TriggerExternalEvent(String eventname, String param1, String param2, String param3) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerExternalEvent(eventname, param1, param2, param3);
	}
	
	@Override
	public String Document_TriggerExternalEvent() {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerExternalEvent();
	}
	
	@Override
	public String Document_TriggerExternalEventByDocIndex(int docidx, String eventname) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerExternalEventByDocIndex(docidx, eventname);
	}
	
	@Override
	public String Document_TriggerExternalEventByDocIndex(int docidx, String eventname, String param1) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerExternalEventByDocIndex(docidx, eventname, param1);
	}
	
	@Override
	public String Document_TriggerExternalEventByDocIndex(int docidx, String eventname, String param1, String param2) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerExternalEventByDocIndex(docidx, eventname, param1, param2);
	}
	
	@Override
	public String Document_TriggerExternalEventByDocIndex(int docidx, String eventname, String param1, String param2, String param3) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerExternalEventByDocIndex(docidx, eventname, param1, param2, param3);
	}
	
	@Override
	public String Document_TriggerExternalEventByDocIndex(int docidx) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerExternalEventByDocIndex(docidx);
	}
	
	@Override
	public String Document_TriggerLocationUpdated(String xpos, String ypos) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerLocationUpdated(xpos, ypos);
	}
	
	@Override
	public String Document_TriggerLocationUpdatedByDocIndex(int docidx, String xpos, String ypos) {
		if (m_viewerCmd == null) {
			m_viewerCmd = new OZRViewerCmdImpl();
			nativeDocument(m_viewerCmd);
		}
		return m_viewerCmd.TriggerLocationUpdatedByDocIndex(docidx, xpos, ypos);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// removeAllObject for ICImagePickerWnd, SignPad (메모리 릭 방지)
	private void unbindImagePickerAndSignPadReferences(ViewGroup parent) {

		// 키패드를 내리기 위해 hideSoftInputFromWindow 호출
		InputMethodManager imm = (InputMethodManager)_parentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before closing the windows; this cast requires _parentView's
		// context to be an Activity.
		imm.hideSoftInputFromWindow(((Activity)_parentView.getContext()).getWindow().getDecorView().getWindowToken(), 0);
		
		// Recursive search: image pickers are closed and cleared, sign pads are closed, and the
		// search does not descend into either kind of window.
		for(int i = 0, j = parent.getChildCount();i < j; i = i + 1) {
			View child = parent.getChildAt(i);
			if(child instanceof ICImagePickerWnd) { ((ICImagePickerWnd)child).closeWindow(true); ((ICImagePickerWnd)child).removeAllObject(); }
			else if(child instanceof ICSignPadWnd) { ((ICSignPadWnd)child).closeWindow(); }
			else if(child instanceof ViewGroup) unbindImagePickerAndSignPadReferences((ViewGroup) child);
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////

}
