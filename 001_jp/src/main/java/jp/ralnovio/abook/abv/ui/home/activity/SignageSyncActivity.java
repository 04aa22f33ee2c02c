/*
 * Sets up signage sync as a parent or a child through the shared SignageSyncHelper singleton. The
 * activity registers itself on the helper in onCreate and unregisters in onDestroy. The start/end
 * button decides whether to start or stop by comparing its own label with the "start" string. It
 * then calls execStartOrTerminate and flips the label. Starting as a child first checks that the
 * port is between 1024 and 65535, then opens a parent-list dialog. For that dialog the helper
 * receives the adapter and runs a parent search. Choosing a parent switches to the external
 * monitor and enters signage mode one second later. In parent mode, a second button lists the
 * connected children.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.remote.SocketAddressVO;
import jp.ralnovio.abook.abv.cl.helper.SignageSyncHelper;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.adf.util.NumericUtil;

public class SignageSyncActivity extends ABVUIActivity {

	private static final String TAG = "SignageSyncActivity";

	/**
	 * The last accepted port; it is shown first, restored after invalid input, and passed to the
	 * helper before a parent search.
	 */
	private int listenPort;
	private Button btnStartEnd; //開始/終了.
	private TextView parentInfo; //親情報.
	private LinearLayout parentInfoLayout; //親情報レイアウト.
	private SignageSyncHelper signageSyncHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signage_sync);

		//開始／終了ボタン
		btnStartEnd = (Button) findViewById(R.id.btnStartEnd);

		//子リストボタン
		final Button btnChildList = (Button) findViewById(R.id.btnChildList);

		//親／子トグルボタン
		final CompoundButton cbIsParent;
		// Lollipop and later use the ToggleButton and older versions the Switch; both are
		// CompoundButtons, so the rest of the code treats them the same way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cbIsParent = (ToggleButton) findViewById(R.id.tbIsParent);
		} else {
			cbIsParent = (Switch) findViewById(R.id.swIsParent);
		}
		// Only the control chosen here is made visible.
		cbIsParent.setVisibility(View.VISIBLE);
			
		//待ち受けポート入力行
		final LinearLayout etxPortLayout = (LinearLayout) findViewById(R.id.etxPortLayout);
		
		//待ち受けポート
		final EditText etxPort = (EditText) findViewById(R.id.etxPort);
		
		//親情報
		parentInfo = (TextView) findViewById(R.id.parentInfo);
		
		//親情報行
		parentInfoLayout = (LinearLayout) findViewById(R.id.parentInfoLayout);

		//同期処理Helper
		signageSyncHelper = SignageSyncHelper.getInstance();
		signageSyncHelper.setContext(getApplicationContext());
		// The helper is a singleton, so it keeps this activity reference until onDestroy clears
		// it.
		signageSyncHelper.setActivity(this);
		signageSyncHelper.init(true);

		//待ち受けポート
		listenPort = signageSyncHelper.getListenPort();
		// The helper's port pre-fills the input and is also the fallback text when validation
		// fails.
		etxPort.setText("" + listenPort);
		
		// Parent mode hides the port row and parent info and shows the child-list button. Child
		// mode shows the port row, and shows parent info only when a parent is already chosen.
		if (signageSyncHelper.isParent()) {
			//親の場合
			//→「親として開始」を選択状態にする.）
			cbIsParent.setChecked(true);
			etxPortLayout.setVisibility(View.GONE);
			btnChildList.setVisibility(View.VISIBLE);
			parentInfoLayout.setVisibility(View.GONE);
		} else {
			//→「親として開始」を非選択状態にする.
			etxPortLayout.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			btnChildList.setVisibility(View.INVISIBLE);
	
			if (signageSyncHelper.getCurrentParent() != null) {
				//親として登録されている場合
				parentInfo.setText(signageSyncHelper.getCurrentParent());
				parentInfoLayout.setVisibility(View.VISIBLE);
			} else {
				parentInfoLayout.setVisibility(View.GONE);
			}
		}
		
		// When sync is already running on re-entry, mode and port are locked and the label reads
		// terminate, so the next tap stops sync.
		if (signageSyncHelper.isStarted()) {
			//開始済み(復帰時)の場合						
			cbIsParent.setEnabled(false);
			etxPort.setEnabled(false);
			btnStartEnd.setText(R.string.terminate);
		}

		cbIsParent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnChildList.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				
				etxPortLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				// Parent info is shown only in child mode with a known current parent.
				parentInfoLayout.setVisibility((isChecked || (signageSyncHelper.getCurrentParent() == null) ? View.GONE : View.VISIBLE));
			}
		});

		btnStartEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressPopup();
				try {
					// The state lives in the label: for example, text equal to the terminate
					// string gives isStart false, and the tap stops sync.
					boolean isStart = btnStartEnd.getText().equals(getRString(R.string.start));
					boolean isParent = cbIsParent.isChecked();
					
					// The port is validated only when starting as a child. On invalid input the
					// method returns here, and the finally block still closes the progress popup.
					if (isParent || !isStart || checkPortNumber(etxPort)) {
						// Mode and port stay locked while sync runs and unlock after it stops; the
						// port field is touched only in child mode.
						cbIsParent.setEnabled(!isStart);
						if (!isParent) {
							etxPort.setEnabled(!isStart);
						}
						
						signageSyncHelper.execStartOrTerminate(isStart, isParent, false);
					
						if (!isParent) {
							// A child that starts must then pick a parent; a child that stops
							// forgets its parent and hides the parent info.
							if (isStart) {
								showParentList();
							} else {
								signageSyncHelper.clearCurrentParent();
								parentInfoLayout.setVisibility(View.GONE);
							}
						}
					} else {
						return;
					}

					// The label flips only after the helper call succeeds, so an exception leaves
					// the catch block to set it.
					btnStartEnd.setText(isStart ? R.string.terminate : R.string.start);

					closeProgressPopup();
				} catch (Exception e) {
					Logger.e(TAG, "btnStartEnd " + btnStartEnd.getText() + " error.", e);
					// After a failure, the controls and label are re-synced to the helper's actual
					// started state rather than to what the tap intended.
					boolean started = signageSyncHelper.isStarted();
					cbIsParent.setEnabled(!started);
					etxPort.setEnabled(!started);
					btnStartEnd.setText(started ? R.string.terminate : R.string.start);
					Toast.makeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT).show();
				} finally {
					closeProgressPopup();
				}
			}
		});
		
		//子一覧表示
		findViewById(R.id.btnChildList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChildList();
			}
		});
		
		//ｘボタン(close)設定.
		findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	/**
	 * ポート番号チェック
	 * 
	 * @param aEtxPort ポート番号入力欄
	 * @return 範囲内ならtrue
	 */
	private boolean checkPortNumber(EditText aEtxPort) {
		// Empty input shows a required-field toast, restores the last accepted port, moves focus
		// back to the field and returns false.
		if (aEtxPort.getText() == null || aEtxPort.getText().length() == 0) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.arg_required, getString(R.string.port_number)),
					Toast.LENGTH_SHORT).show();

			//ポート番号
			aEtxPort.setText("" + listenPort);
			aEtxPort.requestFocus();
			
			return false;
		}
		
		//範囲チェック
		int iPortNumber = NumericUtil.parseInt(aEtxPort.getText().toString());
		// The range is inclusive: 8080 is accepted and stored, while 80 and 70000 are rejected
		// with a range toast and the field is restored.
		if ((iPortNumber < 1024 || iPortNumber > 65535)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.arg_number_range, getString(R.string.port_number), 1024, 65535),
					Toast.LENGTH_SHORT).show();

			//ポート番号
			aEtxPort.setText("" + listenPort);
			aEtxPort.requestFocus();
			
			return false;
		} else {
			// Storing the port here is what showParentList later hands to the helper.
			listenPort = iPortNumber;
		}
		
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (signageSyncHelper != null) {
			// Clearing the reference stops the singleton helper from keeping or calling back into
			// a destroyed activity.
			signageSyncHelper.setActivity(null);
		}
	}
	
	/**
	 * 子リスト表示
	 */
	protected void showChildList() {
		final ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.child_device_list);
		// A null listener leaves the close button with the dialog's default dismiss only.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (DialogInterface.OnClickListener)null);
		
		ListView listView = new ListView(this);

		List<String> childAddressList = new ArrayList<String>();
		for (SocketAddressVO childSocketAddress : signageSyncHelper.getChildList()) {
			// Each child is shown as its host address followed by its login id in parentheses.
			childAddressList.add(childSocketAddress.address.getHostAddress() + "(" + childSocketAddress.loginId + ")");
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_popup_list_simple2, childAddressList);
		listView.setAdapter(adapter);
		
		dialog.setView(listView);

        showAlertDialog(dialog);
    }
	
	/**
	 * 親選択画面を表示
	 * ・選択 → 選択肢リスト「リスト」表示
	 */
	protected void showParentList() {
		final ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.parent_device_list);
		// Cancel dismisses the dialog and replays a start/end tap. The label now reads terminate,
		// so child sync stops and the controls unlock.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss(); //一度閉じる.
				btnStartEnd.callOnClick(); //「同期開始/終了」ボタンをクリックしたのと同じ動きにする.			
			}
		});

		// 表示順：「選択」＞「リスト」
		LinearLayout pnl = new LinearLayout(this);
		pnl.setOrientation(LinearLayout.VERTICAL);
		
		// 「選択」表示
		TextView masterTitle = new TextView(this);
		masterTitle.setText(R.string.msg_master_select);
		masterTitle.setTextColor(getResources().getColor(R.color.edt_text));
		// 10 is converted by convertDensitySize before being used as padding on all four sides.
		int padding = convertDensitySize(10);
		masterTitle.setPadding(padding, padding, padding, padding);
		pnl.addView(masterTitle);
		
		// 「リスト」表示
		ListView lvParent = new ListView(this);
		
		// アダプタとリストの選択肢を生成
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_popup_list_simple2);
		signageSyncHelper.setParentListAdapter(adapter);
		
		// 選択肢リスト表示
		lvParent.setAdapter(adapter);
		lvParent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// 選択肢選択
			@Override
			public void onItemClick(AdapterView< ? > adapterView, View view, int pos, long id) {
				// The tapped position is passed to the helper; afterwards the current parent is
				// read back and may still be null.
				signageSyncHelper.selectParent(pos);
				String  currentParent = signageSyncHelper.getCurrentParent();
				
				if (currentParent != null) {
					// 「接続済」表示
					parentInfo.setText(signageSyncHelper.getCurrentParent());
					parentInfoLayout.setVisibility(View.VISIBLE);
				}
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), R.string.msg_move_to_ready_screen, Toast.LENGTH_LONG).show();
				
				// After a one-second delay, the activity switches to the external monitor and then
				// enters signage mode.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ActivityHandlingHelper.getInstance().switchExternalMonitor(SignageSyncActivity.this, true);
						readyToSignageMode();
					}
				}, 1000L);
				
			}
		});
		pnl.addView(lvParent);
		
		dialog.setView(pnl);
		
		// 選択ダイアログ表示
        showAlertDialog(dialog);
		
        // The listen port is set on the helper after the dialog is shown and before the parent
        // search begins.
        signageSyncHelper.setListenPort(listenPort);

        // 親検索処理
		signageSyncHelper.searchParentDevice();

	}

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event){

        // Back is acted on at key release by finishing directly; all other keys go to the base
        // class.
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	finish();
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

}
