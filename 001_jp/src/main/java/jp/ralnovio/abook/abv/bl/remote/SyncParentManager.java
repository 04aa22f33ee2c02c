/*
 * Runs the parent device's side of sync as a lazily created singleton. It listens for UDP
 * broadcasts from children, keeps the set of registered children and pushes messages to them over
 * TCP. Every received packet, and every receiver exception, goes to the broadcast callback first.
 * A valid command is then answered by TCP at the address it came from and the port it names: a
 * scan from the same group gets SCAN_OK, registration adds the child, deletion removes it, and
 * REQ_PLAYINFO gets lastMsg back. distributeMessage records lastMsg and sends it to each child
 * through CommonExecutor, dropping children that keep failing.
 */
package jp.ralnovio.abook.abv.bl.remote;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.adf.net.socket.ReceivePacketNotification;
import jp.ralnovio.adf.net.socket.SocketUtil;
import jp.ralnovio.adf.net.socket.UdpReceiver;
import jp.ralnovio.adf.util.CollectionUtil;

public class SyncParentManager
{
	private static final String TAG = "SyncParentManager";

	/**
	 * A child is dropped once its consecutive failures exceed this, which means on the sixth
	 * failure in a row.
	 */
	public static final int MAX_FAILED_COUNT = 5;

	private static volatile SyncParentManager instance;

	public static SyncParentManager getInstance()
	{
		if (instance == null)
		{
			synchronized (SyncParentManager.class)
			{
				if (instance == null)
				{
					instance = new SyncParentManager();
				}
			}
		}

		return instance;
	}
	
	//送信先アドレス格納用のセット
	private Set<SocketAddressVO> targetSet = Collections.newSetFromMap(new ConcurrentHashMap<SocketAddressVO, Boolean>());
	//broadcast receiver
	private UdpReceiver udpReceiver;
	//callback
	private Callback broadcastCallback;
	//last message
	private String lastMsg;

	private SyncParentManager()
	{
	}

	public void startBroadcastReceiver(final String loginId, final int groupId, Callback broadcastCallback)
	{
		// Restarting drops the old receiver and every registered child, since terminate clears
		// targetSet.
		terminate();

		this.broadcastCallback = broadcastCallback;

		udpReceiver = new UdpReceiver(ABVEnvironment.getInstance().signageSyncBroadcastUdpPort);
		udpReceiver.addObserver(new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				//例外の場合
				if (data instanceof Exception)
				{
					// The callback receives several types: an Exception here, the
					// ReceivePacketNotification below, and a SocketAddressVO when a child is added
					// or removed.
					if (SyncParentManager.this.broadcastCallback != null)
						SyncParentManager.this.broadcastCallback.callback(data);
					return;
				}

				ReceivePacketNotification notify = (ReceivePacketNotification) data;
				//broadcast送信者のアドレスが取得可能
				Logger.i(TAG, "Receive from: %s, msg=%s", notify.address, notify.msg);

				if (SyncParentManager.this.broadcastCallback != null)
					SyncParentManager.this.broadcastCallback.callback(notify);

				SyncCommand syncCmd = new SyncCommand();
				if(syncCmd.parse(notify.msg)) //コマンド取得
				{
					if(syncCmd.cmd.equals(SyncCommand.SCAN_SYNC))  // offerSync scan
	                {
	                    // parse has already rejected a SCAN_SYNC without a usable groupId, so
	                    // groupId is non-null here; a scan from a different group gets no reply at
	                    // all.
	                    if( syncCmd.groupId.equals(groupId) )
	                    {
	                        sendResponse(notify.address, syncCmd.port, new SyncCommand(SyncCommand.SCAN_OK, loginId).getJsonStr());
	                    }
	                    else
	                    {
	                        Logger.w(TAG, "GroupId %s is different from mine %s. ignored.", syncCmd.groupId, groupId);
	                    }
	                }
					else if(syncCmd.cmd.equals(SyncCommand.REG_SYNC)) //登録要求
					{
						SocketAddressVO targetVO = new SocketAddressVO(notify.address, syncCmd.port, syncCmd.loginId);
						addTarget(targetVO);
						if (SyncParentManager.this.broadcastCallback != null)
							SyncParentManager.this.broadcastCallback.callback(targetVO);
						sendResponse(notify.address, syncCmd.port, new SyncCommand(SyncCommand.REG_OK, loginId).getJsonStr());
					}
					else if(syncCmd.cmd.equals(SyncCommand.DEL_SYNC)) //削除要求
					{
                        // A child's delete request carries no loginId, which does not matter
                        // because SocketAddressVO equality compares only address and port.
                        SocketAddressVO targetVO = new SocketAddressVO(notify.address, syncCmd.port, syncCmd.loginId);
                        removeFromTarget(targetVO);
                        if (SyncParentManager.this.broadcastCallback != null)
                            SyncParentManager.this.broadcastCallback.callback(targetVO);
						sendResponse(notify.address, syncCmd.port, new SyncCommand(SyncCommand.DEL_OK, loginId).getJsonStr());
					}
					else if(syncCmd.cmd.equals(SyncCommand.REQ_PLAYINFO)) //最後に送ったコマンドの要求
					{
						//最後に送ったコマンドを再送する
						sendResponse(notify.address, syncCmd.port, lastMsg);
					}
				}
			}
		});
		udpReceiver.startThread();
	}

	private void removeFromTarget(SocketAddressVO targetVO)
	{
	    // SocketAddressVO overrides equals but not hashCode, so a new object would not match
	    // through the hash; the stored instance is found by equals, and that instance is the one
	    // removed.
	    for(Iterator<SocketAddressVO> itr = targetSet.iterator(); itr.hasNext();)
	    {
	        SocketAddressVO vo = itr.next();
	        if(vo.equals(targetVO))
	        {
	            targetSet.remove(vo);
	            break;
	        }
	    }
	}

	/**
	 * 
	 *receive the data from the broadcast, send the response from the server.
	 * @param address destination address
	 * @param port destination port
	 * @param msg response message
	 */
	private void sendResponse(final InetAddress address, final int port, final String msg)
	{
		// Each reply is handed to CommonExecutor as a task; failures here are only logged and
		// never count against the child.
		CommonExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Logger.d(TAG, "sendMessage to=%s:%s, msg=%s", address, port, msg);
					SocketUtil.sendTcpMessage(address, port, msg);
				}
				catch (ConnectException e)
				{
					Logger.e(TAG, "sendMessage failed. " + address + ":" + port, e);
				}
				catch (IOException e)
				{
					Logger.e(TAG, "sendMessage failed. " + address + ":" + port, e);
				}
			}
		});
	}

	/**
	 * 
	 *distribute information to the slave.
	 * @param msg 送信メッセージ
	 */
	public void distributeMessage(final String msg)
	{
		// Recorded even when there are no children, so a child that registers later can fetch it
		// with REQ_PLAYINFO.
		lastMsg = msg;
		if (targetSet.isEmpty())
		{
			Logger.w(TAG, "no target devices to distribute message " + msg);
		}

		// The set's iterator tolerates the removals that worker tasks may make while this loop is
		// still running.
		for (final SocketAddressVO vo : targetSet)
		{
			CommonExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Logger.d(TAG, "sendMessage to=%s:%s, msg=%s", vo.address, vo.port, msg);
						// A success resets failedCount, so the count covers consecutive failures
						// only: five failures followed by one success start again from 0.
						SocketUtil.sendTcpMessage(vo.address, vo.port, msg);
						//reset the connection failure number of times
						vo.failedCount = 0;
					}
					catch (ConnectException e)
					{
						Logger.e(TAG, "sendMessage failed. " + vo.address + ":" + vo.port, e);
						//number of failures, plus one
						vo.failedCount++;
					}
					catch (IOException e)
					{
						Logger.e(TAG, "sendMessage failed. " + vo.address + ":" + vo.port, e);
						//number of failures, plus one
						vo.failedCount++;
					}

					//more than MAX_FAILED_COUNT failures in a row
					if (vo.failedCount > MAX_FAILED_COUNT)
					{
						Logger.w(TAG, "remove target. to=%s:%s", vo.address, vo.port);
						//remove the send target
						targetSet.remove(vo);
						// The callback learns of the dropped child as a SocketAddressVO, the same
						// type it gets on register and delete.
						if (broadcastCallback != null)
							broadcastCallback.callback(vo);
					}
				}
			});
		}
	}

	public void terminate()
	{
		// When no receiver was ever started, targetSet is left untouched, so children added
		// through addTarget are kept.
		if (udpReceiver != null)
		{
			udpReceiver.stopAll();
			targetSet.clear();
		}
	}

	public boolean isRunning()
	{
		return udpReceiver != null && udpReceiver.isRunning();
	}

	public Set<SocketAddressVO> getChildList()
    {
        // A read-only view, so it reflects later additions and removals but callers cannot change
        // the set through it.
        return Collections.unmodifiableSet(targetSet);
    }

    public void addTarget(Set<SocketAddressVO> targets)
    {
        for (SocketAddressVO vo : targets)
        {
            addTarget(vo);
        }
    }

	protected void addTarget(SocketAddressVO targetVO)
	{
		// Adds the target only when CollectionUtil.contains does not report it as present, instead
		// of relying on the set's own hash lookup.
		if (!CollectionUtil.contains(targetSet, targetVO))
		{
			targetSet.add(targetVO);
		}
	}
}
