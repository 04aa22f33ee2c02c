package jp.ralnovio.abook.abv.bl.remote;

import java.net.InetAddress;

/**
 * 
 *This class represents the socket information and the address of the slave device.
 */
public class SocketAddressVO
{
	public InetAddress address;
	public int port;
	public String loginId;

	/**
	 * number of the sending was the failure.
	 * Exceeding MAX_FAILED_COUNT, the deletion from the communication target.
	 */
	public volatile int failedCount;

	public SocketAddressVO(InetAddress address, int port, String loginId)
	{
		this.address = address;
		this.port = port;
		this.loginId = loginId;
	}

	@Override
	public String toString()
	{
		return address.getHostAddress() + ":" + port + ":" + loginId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof SocketAddressVO)
		{
			SocketAddressVO vo = (SocketAddressVO) o;
			return (this.address.equals(vo.address) && this.port == vo.port);
		}
		return false;
	}
}
