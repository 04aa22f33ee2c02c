/*
 * Runs the child device's side of sync as a lazily created singleton that owns one socket server
 * for messages from the parent and sends UDP requests to the parent. startServer replaces any
 * running server and attaches the observer that receives its messages. Each of the three send
 * methods puts a SyncCommand JSON onto the configured sync UDP port, carrying the child's own
 * port, and the parent answers by TCP to that port.
 */
package jp.ralnovio.abook.abv.bl.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Observer;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.adf.net.socket.ServerService;
import jp.ralnovio.adf.net.socket.SocketUtil;

public class SyncChildManager
{
	private static volatile SyncChildManager instance;

	public static SyncChildManager getInstance()
	{
		if (instance == null)
		{
			synchronized (SyncChildManager.class)
			{
				if (instance == null)
				{
					instance = new SyncChildManager();
				}
			}
		}

		return instance;
	}

	private ServerService serverService;

	private SyncChildManager()
	{
	}

	public void startServer(int port, Observer observer) throws IOException
	{
		// Stops any earlier server first, so two servers never listen at once.
		stopServer();

		serverService = new ServerService(port);
		serverService.addObserver(observer);
		serverService.startThread();
	}

	public void sendRegisterRequest(InetAddress address, int port, String loginId) throws IOException
    {
        SocketUtil.sendUdpPacket(address, ABVEnvironment.getInstance().signageSyncBroadcastUdpPort, new SyncCommand(SyncCommand.REG_SYNC, port, loginId).getJsonStr(), false);
    }

	public void sendMsgRequest(InetAddress address, int port) throws IOException
	{
		SocketUtil.sendUdpPacket(address, ABVEnvironment.getInstance().signageSyncBroadcastUdpPort, new SyncCommand(SyncCommand.REQ_PLAYINFO, port).getJsonStr(), false);
	}

	public void sendDeleteRequest(InetAddress address, int port) throws IOException
	{
		SocketUtil.sendUdpPacket(address, ABVEnvironment.getInstance().signageSyncBroadcastUdpPort, new SyncCommand(SyncCommand.DEL_SYNC, port).getJsonStr(), false);
	}

	public void stopServer()
	{
		if (serverService != null)
		{
			serverService.stopAll();
		}
	}

	public boolean isRunning()
	{
		return serverService != null && serverService.isRunning();
	}
}
