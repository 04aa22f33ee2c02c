/*
 * Coordinates signage sync between one parent device and its child devices, keeping role, listen
 * port and start state in user preferences so they survive restarts. setContext must come before
 * init, which reloads these values plus either the saved parent ("IP:loginId") or the numbered
 * child list, and can check the saved started state against the managers. A child scans by
 * starting its server and broadcasting SCAN_SYNC over UDP; SCAN_OK replies fill parentList and the
 * adapter, selectParent sends a register request, and a REG_OK from that parent sets
 * parentAddress, after which only PLAYINFO from that address reaches the SyncListener. A parent
 * starts a broadcast receiver and saves each change to its child list.
 */
package jp.ralnovio.abook.abv.cl.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.GroupDao;
import jp.ralnovio.abook.abv.bl.remote.SocketAddressVO;
import jp.ralnovio.abook.abv.bl.remote.SyncChildManager;
import jp.ralnovio.abook.abv.bl.remote.SyncCommand;
import jp.ralnovio.abook.abv.bl.remote.SyncParentManager;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.adf.net.socket.ReceivePacketNotification;
import jp.ralnovio.adf.net.socket.SocketUtil;
import jp.ralnovio.adf.util.NumericUtil;
import jp.ralnovio.adf.util.StringUtil;

/**
 * サイネージ同期のヘルパークラス
 */
public class SignageSyncHelper {
	private static final String TAG = "SignageSyncHelper";
	/**
	 * Upper bound on the numbered child keys, signageSyncChildList{0} through {99}, read by init
	 * and cleared by saveChildList.
	 */
	private static final int MAX_CHILD_LIST_COUNT = 100;
	private static SignageSyncHelper instance;

	/**
	 * Created lazily; the second check inside the class lock keeps racing first callers on one
	 * instance.
	 */
	public static SignageSyncHelper getInstance() {
		if (instance == null) {
			synchronized (SignageSyncHelper.class) {
				if (instance == null) {
					instance = new SignageSyncHelper();
				}
			}
		}
		return instance;
	}

	/** 親端末からのメッセージ受信リスナー */
	public interface SyncListener {
		/**
		 * Called on the child server's receive thread for each PLAYINFO that comes from the
		 * registered parent address.
		 */
		void onReceive(SyncCommand command);
	}

	/** アプリケーションコンテキスト */
	private Context mContext;

	/** 開始済みかどうか */
	private boolean isStarted = false;

	/** 親端末かどうか。false=子端末 */
	private boolean isParent = false;

	/** 受信ポート */
	private int listenPort;

	/** 親端末リスト */
	private List<SocketAddressVO> parentList = new ArrayList<SocketAddressVO>();

	/** スキャン表示用アダプター */
	private ArrayAdapter<String> adapter;

	/** アクティビティ */
	private Activity activity;

	/** 親端末スキャンスレッド */
	private Thread startChildThread;
	
	/** 現在の親端末 */
	private SocketAddressVO currentParent;
	
	/** 接続してきた子端末リスト */
	private Set<SocketAddressVO> childList = new HashSet<SocketAddressVO>();
	
	/** 同期メッセージのリスナー */
	private SyncListener syncListener;
	
	/** 親端末からのレスポンスを受け付けた回数 */
	private volatile int receiveCount;
	
	/** 親端末アドレス */
	private InetAddress parentAddress;
	
	private SignageSyncHelper() {
	}

	/**
	 * 初期化
	 */
	public void init(boolean isCheckRunning) {
		// A stored port of 0 means none was saved, so the resource default is used instead.
		listenPort = PreferenceUtil.getUserPref(mContext, "signageSyncListenPort", 0);
		if(listenPort == 0) {
			listenPort = mContext.getResources().getInteger(R.integer.signage_sync_default_port);			
		}
		isParent = PreferenceUtil.getUserPref(mContext, "signageSyncIsParent", false);
		isStarted = PreferenceUtil.getUserPref(mContext, "signageSyncIsStarted", false);
		
		// With isCheckRunning, a saved true is kept only if the manager for the saved role reports
		// running; otherwise the preference is rewritten to false so later loads agree.
		if(isStarted && isCheckRunning) {
			// 既に開始のはずだが永続化している情報からの初期化のために
			// 実際に動作中かを判定
			isStarted = false;
			if(isParent) {
				if(SyncParentManager.getInstance().isRunning()) {
					isStarted = true;
				}
			} else {
				if(SyncChildManager.getInstance().isRunning()) {
					isStarted = true;
				}
			}
			if(!isStarted) {
				PreferenceUtil.putUserPref(mContext, "signageSyncIsStarted", false);
			}
		}
		
		if(!isParent) {
			try {
				// The text before the first colon is resolved as the host and the rest becomes
				// loginId. An empty or colon-free value makes indexOf return -1, so substring
				// throws; that, or a failed lookup, is caught and leaves the parent fields
				// unchanged.
				String parentInfo = PreferenceUtil.getUserPref(mContext, "signageSyncParentInfo", "");
				
				// IP:LoginID 形式をパースする
				parentAddress = getByName(parentInfo.substring(0, parentInfo.indexOf(":")));
				currentParent = new SocketAddressVO(parentAddress, 0, parentInfo.substring(parentInfo.indexOf(":")+1));
			} catch (Exception e) {}
		}
		
		if(isParent) {
			// Reads keys in order from index 0 and stops at the first empty one, so a gap hides
			// any later entries.
			for(int i=0; i<MAX_CHILD_LIST_COUNT; i++) {
				String childInfo = PreferenceUtil.getUserPref(mContext, "signageSyncChildList{" + i + "}", "");
				if(StringUtil.isNullOrEmpty(childInfo)) {
					break;
				}
				// Pattern host:port with an optional :id. For example "h:5000:abc" gives host "h",
				// port 5000 and id "abc", while "h:5000" gives an empty id.
				String host = StringUtil.extractRegexString(childInfo, "(.+?):(\\d+):?(.*)", 1);
				int port = NumericUtil.parseInt(StringUtil.extractRegexString(childInfo, "(.+?):(\\d+):?(.*)", 2));
				String id = StringUtil.extractRegexString(childInfo, "(.+?):(\\d+):?(.*)", 3);					
				try {
					// childList is a Set, so duplicate entries collapse; hosts that cannot be
					// resolved are logged and skipped.
					childList.add(new SocketAddressVO(getByName(host), port, id));	
				} catch (Exception e) {
					Logger.e(TAG, "add childList failed. Unable to resolve:" + host, e);					
				}
			}
		}
	}

	/**
	 * IpAddressの取得
	 * アドレス解決は別スレッドで非同期に行う
	 * @param host
	 * @return
	 */
	private InetAddress getByName(final String host) throws InterruptedException, ExecutionException, TimeoutException {
		// The lookup runs on CommonExecutor so the caller can bound how long it waits.
		Future<InetAddress> future = CommonExecutor.submit(new Callable<InetAddress>(){
			@Override
			public InetAddress call() throws Exception {
				return InetAddress.getByName(host);
			}
		});
		// Throws TimeoutException after 10 seconds and ExecutionException when the lookup itself
		// fails; the submitted task is not cancelled.
		return future.get(10, TimeUnit.SECONDS);  // 10秒以内に戻らなかったらTimeoutException
	}
	
	/** ContextのEntry */
	public void setContext(Context context) {
		mContext = context;
	}

	/** Activityのエントリー */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** 親端末スキャン結果表示用のアダプターを設定し、親端末リストをクリアする */
	public void setParentListAdapter(ArrayAdapter<String> adapter) {
		// Locked because the child server callback adds to parentList on its own thread.
		synchronized(parentList) {
			parentList.clear();
		}
		this.adapter = adapter;
	}

	/** 受信ポート設定 */
	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	/** リスナーのエントリー */
	public void setSyncListener(SyncListener syncListener) {
		this.syncListener = syncListener;
	}

	/** 同期確定済みかどうか */
	public boolean isStarted() {
		return isStarted;
	}
	
	/** 親端末かどうか */
	public boolean isParent() {
		return isParent;
	}
	
	/** 受信ポート取得 */
	public int getListenPort() {
		return listenPort;
	}

	/**
	 * 開始か終了を行う。設定、状態の保存とそれに伴う子端末リスト等の登録または削除
	 * 親端末もしくは子端末のタスクを開始または終了する。
	 * 
	 * @param start True=開始, False=終了
	 * @param isParent 親端末のとき True
	 * @param isStartChildServer 子端末のみ:子端末サーバーを開始する場合 True
	 */
	public void execStartOrTerminate(boolean start, boolean isParent, boolean isStartChildServer) {
		// Role and state are set before any task starts, so isRunning and later calls follow the
		// new role even if startup fails.
		this.isParent = isParent;
		isStarted = start;
		if (start) {
			// 開始時, 各種タスク開始
			if (isParent) {
				// 親端末はリスナーの開始
				if(!childList.isEmpty()) {
					SyncParentManager.getInstance().addTarget(childList);
					childList.clear();
				}
				String loginId = ABVDataCache.getInstance().getMemberInfo().loginId;
				int groupId = AbstractDao.getDao(GroupDao.class).getGroupId();
				// Callback parameters: an Exception shows a failure toast, a SocketAddressVO
				// rewrites the saved child list, and a ReceivePacketNotification shows a toast
				// only when debug logging is on.
				SyncParentManager.getInstance().startBroadcastReceiver(loginId, groupId, new Callback() {
					@Override
					public Object callback(Object param) {
						if (param instanceof Exception) {
							showToast(mContext.getResources().getString(R.string.parent_server_start_failed));
						} else if(param instanceof SocketAddressVO) {
							saveChildList(SyncParentManager.getInstance().getChildList());
						} else if(param instanceof ReceivePacketNotification) {
							if(Logger.isDebugEnabled()) {
								ReceivePacketNotification notif = (ReceivePacketNotification)param;
								showToast(String.format("Receive from: %s, msg=%s", notif.address, notif.msg));
							}
						}
						return null;
					}
				});
			} else if(isStartChildServer) {
				// 子端末は親端末からの通知を受け取るためにリスナーの開始
				try {
					startChildServer();
				} catch (IOException e) {
					Logger.e(TAG, "startChildServer failed.", e);
					showToast(mContext.getResources().getString(
							R.string.child_server_start_failed));
				}
			}
		} else {
			// 終了時, 各種タスク停止
			if (isParent) {
				SyncParentManager.getInstance().terminate();
			} else {
				// Interrupting the scan thread makes threadSleep return false, which ends its
				// rebroadcast loop.
				if(startChildThread != null) {
					startChildThread.interrupt();
				}
				SyncChildManager.getInstance().stopServer();
				// Copied to a final local, so the background task still sends to this parent even
				// if clearCurrentParent runs meanwhile.
				final SocketAddressVO parent = currentParent;
				if(parent != null) {
					// 親端末に対して子端末削除コマンド（DELETE）を送信してリストから削除させる
					CommonExecutor.execute(new Runnable(){
						@Override
						public void run() {
							try {
								SyncChildManager.getInstance().sendDeleteRequest(parent.address, listenPort);
							} catch (IOException e) {
								Logger.e(TAG, "sendDeleteRequest failed.", e);
							}
						}
					});
				}
			}
		}
		// Saved on both start and stop, so init can restore role, port and state.
		PreferenceUtil.putUserPref(mContext, "signageSyncIsStarted", start);
		PreferenceUtil.putUserPref(mContext, "signageSyncIsParent", isParent);
		PreferenceUtil.putUserPref(mContext, "signageSyncListenPort", listenPort);
	}
	
	/**
	 * サーバーを停止する
	 */
	public void stopServer() {
		// Stops both roles whatever isParent says, and leaves the saved preferences and isStarted
		// as they are.
		SyncParentManager.getInstance().terminate();
		SyncChildManager.getInstance().stopServer();
	}
	
	/**
	 * 子端末リスト保存（もしくはクリア）
	 * @param children 
	 */
	private void saveChildList(Set<SocketAddressVO> children) {
		// First removes old keys from index 0 up to the first missing one, then writes the new set
		// from index 0. For example, with 3 old entries and 2 children, {0} and {1} are rewritten
		// and {2} is gone.
		for(int i=0; i<MAX_CHILD_LIST_COUNT; i++) {
			String childInfo = "signageSyncChildList{" + i + "}";
			if(!PreferenceUtil.userPrefContains(mContext, childInfo)) {
				break;
			}
			PreferenceUtil.removeUserPref(mContext, childInfo);
		}
		int count = 0;
		for(SocketAddressVO child : children) {
			String key = "signageSyncChildList{" + count + "}";
			count++;
			PreferenceUtil.putUserPref(mContext, key, child.toString());
		}
	}
		
	/**
	 * 同期サーバーが動作中かどうかを返す。親端末ならばソケット待受中、子端末ならサーバーが起動中のとき真。
	 * 
	 * @return 動作中ならtrue
	 */
	public boolean isRunning() {
		// Asks the manager for the role currently held in isParent, so the answer follows the last
		// init or execStartOrTerminate.
		boolean result=false;
		if(isParent) {
			result = SyncParentManager.getInstance().isRunning();
		} else {
			result = SyncChildManager.getInstance().isRunning();
		}
		return result;
	}
	
	private void showToast(final String msg) {
		// With no activity set, the message is dropped. isDestroyed is consulted only on
		// JELLY_BEAN_MR2 and newer; on older versions the toast is posted whenever an activity is
		// set.
		if (activity != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !activity.isDestroyed())) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ABVToastUtil.showMakeText(mContext, msg, Toast.LENGTH_SHORT);
				}
			});
		}
	}

	/**
	 * スレッドを休ませる
	 * @param millsec 待ち時間ミリ秒
	 * @return true=正常待ち, false=割り込み発生
	 */
	private boolean threadSleep(long millsec) {
		// Returns false on interrupt without restoring the thread's interrupt flag.
		try {
			Thread.sleep(millsec);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * 親端末をスキャン。
	 * 子端末用のサーバーを先に起動し、ラグを発生させない。
	 */
	public void searchParentDevice() {
		// The thread is kept in a field so that terminating a child can interrupt the scan.
		startChildThread = new Thread() {
			@Override
			public void run() {
				// 子端末リスナーの開始
				try {
					startChildServer();
					
					// ソケットが待受状態になるまで待つ (3秒以上かかったら諦める)
					for(int i=0; i<30; i++) {
						if(SyncChildManager.getInstance().isRunning()) {
							break;
						}
						threadSleep(100);
					}
					
					// ブロードキャスト送信
					int groupId = AbstractDao.getDao(GroupDao.class).getGroupId();
					// SCAN_SYNC carries this device's listenPort and group id.
					SyncCommand cmd = new SyncCommand("SCAN_SYNC", listenPort, groupId);
					String msg = cmd.getJsonStr();
					SocketUtil.sendUdpBroadcast(
							ABVEnvironment.getInstance().signageSyncBroadcastUdpPort,
							msg, false);
					// After 300 ms it rebroadcasts every 300 ms while nothing has been received,
					// up to 10 more times, so at most 11 broadcasts over about 3.3 seconds.
					threadSleep(300);
					int retryCount = 0;
					while(receiveCount == 0) {
						if(retryCount < 10 && threadSleep(300)) {
							SocketUtil.sendUdpBroadcast(
									ABVEnvironment.getInstance().signageSyncBroadcastUdpPort, msg, false);
						} else {
							break;
						}
						retryCount++;
					}
				} catch (IOException e) {
					Logger.e(TAG, "searchParentDevice failed. listenPort=" + listenPort, e);
					showToast(mContext.getResources().getString(R.string.search_parent_failed));
				}
			}
		};
		startChildThread.start();
	}

	/**
	 * 子端末サーバー（親端末からの要求を受け付けるために用いる）を起動します
	 * @throws IOException 
	 */
	public void startChildServer() throws IOException {
		// Reset so the scan loop counts only packets that reach this newly started server.
		receiveCount = 0;
		SyncChildManager.getInstance().startServer(listenPort, new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				Logger.d(TAG, "[startChildServer] update: %s", data);
				if(data instanceof Exception) {
					showToast(mContext.getResources().getString(R.string.receive_msg_failed));
				} else if(data instanceof ReceivePacketNotification) {
					// Counted before parsing, so any packet, even an invalid one, stops the scan's
					// rebroadcast loop.
					receiveCount++;
					final ReceivePacketNotification notif = (ReceivePacketNotification)data;
					SyncCommand receiveCmd = new SyncCommand();
					if(receiveCmd.parse(notif.msg)) {
						if(receiveCmd.cmd.equals("SCAN_OK")) {
							synchronized(parentList) {
								// Port is stored as 0, and contains() keeps repeated SCAN_OK
								// replies from one parent to a single entry. Rows are posted in
								// the same order under the lock, so while an activity is set an
								// adapter position matches the parentList index used by
								// selectParent.
								SocketAddressVO parent = new SocketAddressVO(notif.address, 0, receiveCmd.loginId);
								if(!parentList.contains(parent)) {
									parentList.add(parent);
									if(activity != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !activity.isDestroyed())) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												adapter.add(notif.address.getHostAddress() + "(" + extractLoginId(notif.msg) + ")");
											}
										});
									}
									
									// debug
									for(SocketAddressVO addr : parentList) {
										Logger.i(TAG, "[startChildServer] Response from Parent: %s msg=%s", addr.address, addr.loginId);
									}
									
								}
							}
						} else if(receiveCmd.cmd.equals("REG_OK")) {
							// Only a REG_OK from the parent chosen in selectParent is accepted; it
							// sets parentAddress and saves "IP:loginId" for init to restore.
							SocketAddressVO selectedParent = currentParent;
							if(selectedParent != null && selectedParent.address != null &&
									notif.address.getHostAddress().equals(selectedParent.address.getHostAddress())) {
								Logger.i(TAG, "[startChildServer] Response from Parent: %s msg=%s", notif.address, notif.msg);
								parentAddress = notif.address;
								PreferenceUtil.putUserPref(mContext, "signageSyncParentInfo", notif.address.getHostAddress() + ":" + extractLoginId(notif.msg));
							} else {
								Logger.w(TAG, "[startChildServer] Register response from Not selected Parent. Ignored. %s", notif.msg);
							}
						} else if(receiveCmd.cmd.equals("PLAYINFO")) {
							// PLAYINFO from any other address is not delivered; instead a delete
							// request asks that device to drop this child.
							if(parentAddress != null && 
									notif.address.getHostAddress().equals(parentAddress.getHostAddress())) {
								Logger.i(TAG, "[startChildServer] Message from Parent: %s", notif.msg);
								if(syncListener != null) {
									syncListener.onReceive(receiveCmd);
								}
							} else {
								Logger.w(TAG, "[startChildServer] Message from Not Parent. Ignore and send delete request. %s", notif.msg);
								try {
									// Sent on the receive thread itself, not through
									// CommonExecutor as the other requests are.
									SyncChildManager.getInstance().sendDeleteRequest(notif.address, listenPort);
								} catch (IOException e) {
									Logger.e(TAG, "sendDeleteRequest failed.", e);
								};
							}
						}						
					} else {
						Logger.w(TAG, "[startChildServer] Invalid Messag. Ignored. %s", notif.msg);
					}						
				}
			}				
		});
	}

	/**
	 * JSONメッセージからloginIdを取り出す
	 * @param msg
	 * @return
	 */
	private String extractLoginId(String msg) {
		// Returns null when the message cannot be parsed, which then shows as "(null)" in the
		// adapter row or saved parent info.
		SyncCommand receiveCmd = new SyncCommand();
		if(receiveCmd.parse(msg)) {
			return receiveCmd.loginId;
		}
		return null;
	}

	/**
	 * 親端末リストを選択する
	 * @param index
	 */
	public void selectParent(int index) {
		final SocketAddressVO parent;
		synchronized(parentList) {
			// The index comes from an adapter row; an index past the end of the list is logged and
			// ignored.
			if(index >= parentList.size()) {
				Logger.w(TAG, "invalid position " + index);
				return;
			}
			parent = parentList.get(index);
		}
		// Set before the request goes out, so the REG_OK handler can match the reply against it.
		currentParent = parent;
		Logger.i(TAG, "sendRegisterRequest " + parent.address);
		CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					SyncChildManager.getInstance().sendRegisterRequest(
							parent.address, listenPort,
							ABVDataCache.getInstance().getMemberInfo().loginId);
				} catch (IOException e) {
					Logger.e(TAG, "sendRegisterRequest failed. address=" + parent.address + " listenPort=" + listenPort, e);
					showToast(mContext.getResources().getString(R.string.send2parent_failed));
				}
			}
		});
	}

	/**
	 * 子端末用：現在接続中の親端末を取得。
	 * @return
	 */
	public String getCurrentParent() {
		if(currentParent == null) {
			return null;
		} else {
			// Format is host(loginId), the same form used for scan rows in the adapter.
			return currentParent.address.getHostAddress() + "(" + currentParent.loginId + ")";
		}
	}

	/**
	 * 現在接続中の親端末を解除する
	 */
	public void clearCurrentParent() {
		// Also removes the saved parent info so init won't restore it; parentAddress is left as
		// is.
		currentParent = null;
		PreferenceUtil.removeUserPref(mContext, "signageSyncParentInfo");
	}

	/**
	 * 親端末にメッセージを要求する
	 */
	public void requestMsg() {
		Logger.i(TAG, "requestMsg");
		// Needs a parent address, set by REG_OK or init, and a nonzero port; otherwise it only
		// logs a warning.
		if(parentAddress != null && listenPort != 0) {
			CommonExecutor.execute(new Runnable() {
				public void run() {
					try {
						SyncChildManager.getInstance().sendMsgRequest(parentAddress, listenPort);
					} catch (IOException e) {
						Logger.e(TAG, "sendRegisterRequest failed. address=" + parentAddress + " listenPort=" + listenPort, e);
						showToast(mContext.getResources().getString(R.string.send2parent_failed));
					}
				}
			});
		} else {
			Logger.w(TAG, "invalid parentAddress or listenPort[%s:%s]", parentAddress, listenPort);
		}
	}

	/** 親端末用：子端末へメッセージを配信する */
	public void distribute(String msg) {
		// Delivery to the registered children is done entirely by SyncParentManager.
		SyncParentManager.getInstance().distributeMessage(msg);
	}
	
	/** 親端末用の配信先リスト取得 */
	public Set<SocketAddressVO> getChildList() {
		return SyncParentManager.getInstance().getChildList();
	}
}
