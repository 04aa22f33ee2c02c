/*
 * A WebView download listener that saves the linked file under a fixed folder on external storage
 * and then offers to open it. onDownloadStart shows a progress dialog and starts a DownThread.
 * That thread reads the file name and MIME type from the URL's query and streams the body to disk
 * through writeFile. It then hands the result back to the UI thread, where downComplate closes the
 * dialog and shows a completion dialog or a failure dialog. mContext must be an Activity, because
 * results are posted with runOnUiThread.
 */
package com.mb.gui.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class DownloadListner implements DownloadListener {
    /**
     * Number of bytes read per chunk in writeFile.
     */
    static int  MAX_BUFFER_SIZE = 8192;
    private ProgressDialog pdialog;
    private String file_path     = "";
    private String directory     = "";
    /**
     * Folder relative to the external storage root, used both for the save directory and for the
     * file URI offered to the viewer.
     */
    private String forder        = "download/Smartsee";
    private String file_name     = "noname";
    private String file_type     = "*";
    private boolean success      = false;
    private Context mContext     = null;
    MyToast toast                = null;
    
    public DownloadListner(Context context){
    	mContext = context;
    	toast = new MyToast(mContext);
    }
    
    @SuppressLint("SdCardPath")
    Runnable downComplate            = new Runnable(){
    	public void run(){
    		pdialog.cancel();
    		if (success) {
    			file_path = forder + "/" + file_name;
    			final Uri uri = Uri.parse("file:///sdcard/"+file_path);
    			final String type = file_type;
    			new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK)
    			.setTitle("다운로드 완료").setMessage(file_path+ "\n\n바로 보시겠습니까?")
    			.setPositiveButton("보기", new  DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					Intent intent = new Intent(Intent.ACTION_VIEW);
    					intent.setDataAndType(uri, type);
    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					mContext.startActivity(intent);
    				}
    			}).setNegativeButton("나중에", null).show();
    		} 
    		else {
    			new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK)
    			.setTitle("다운로드 실패").setMessage("네트워크 또는 서버에 문제가 있을 수 있습니다. 잠시 후 다시 시도해주세요.")
    			.setPositiveButton("キャンセル", null).show();
    		}
    	}
    };
    
 

	
	@Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
        success = false;
        pdialog = new ProgressDialog(mContext);
        pdialog.setMessage("다운로드 중");
        pdialog.setCancelable(false);
        // This button only closes the dialog and shows a toast. The download thread keeps running,
        // and the result dialog still appears when it ends.
        pdialog.setButton( DialogInterface.BUTTON1, "キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pdialog.cancel();
				toast.show("キャンセルされました。");
				
			}});
        pdialog.show();
        // DownThread's constructor throws NoSuchElementException when the URL has too few query
        // parts. success is still false at that point, so the failure dialog is shown right away.
        try {
            new DownThread(url).start();
        } catch (NoSuchElementException e) {
            downComplate.run();
        }
    }
    
    class DownThread extends Thread {
        String url               = "";
        String fileName;
        String fileType;
        ProgressDialog dialog;
        public DownThread(String url){
            StringTokenizer st = new StringTokenizer(url, "'?,&");
            st.nextToken();
            String[] paramValues = {st.nextToken(),st.nextToken()};
            for(int i=0;i<paramValues.length;i++){
                StringTokenizer innerSt = new StringTokenizer(paramValues[i], "=");
                innerSt.nextElement();
                paramValues[i] = innerSt.nextToken();
            }
            
            directory = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + forder;
            try {
				paramValues[0]       = URLDecoder.decode(paramValues[0], "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
            // keep only the last path segment so the file stays inside the download folder
            fileName        = new File(paramValues[0]).getName();
            fileType        = paramValues[1];
            // Captures the dialog that is current at construction, so a later download that
            // replaces pdialog cannot make this download close the wrong dialog.
            dialog          = pdialog;
            this.url        = url;
        }

        public void run() {
            boolean ok;
            try {
                URL url                  = new URL(this.url);
                InputStream    is         = url.openStream();
                try {
                    File path                 = new File(directory);
                    path.mkdirs();
               
                    File fo                   = new File(path,fileName);
                    FileOutputStream  output  = new FileOutputStream(fo);
                    try {
                        // writeFile closes the stream itself; the finally block still closes it if
                        // writing throws first.
                        writeFile(is, output);
                    } finally {
                        output.close();
                    }
                } finally {
                    is.close();
                }
                ok              = true;
                
            } catch (IOException e) {
                ok = false;
                e.printStackTrace();
            }
            final boolean result = ok;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    ProgressDialog current = pdialog;
                    pdialog   = dialog;
                    file_name = fileName;
                    file_type = fileType;
                    success   = result;
                    downComplate.run();
                    pdialog   = current;
                }
            });
        }
    }

   /**
    * Copies until read returns -1, then flushes and closes fos. It leaves is open for the caller.
    */
   public void writeFile(InputStream is, OutputStream fos) throws IOException {
       byte[] buffer = new byte[MAX_BUFFER_SIZE];
       int size = 0;
       while ((size = is.read(buffer)) != -1) {
           fos.write(buffer, 0, size);
       }
       fos.flush();
       fos.close();
   }
   
   /**
    * Forwards the back press to the parent of mContext, which must be an Activity.
    */
   public void onBackPressed(){
       ((Activity) mContext).getParent().onBackPressed();
   }
}
