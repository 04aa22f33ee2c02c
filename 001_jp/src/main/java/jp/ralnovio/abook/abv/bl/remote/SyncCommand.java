/*
 * Holds one sync message between parent and child devices and converts it to and from JSON. A
 * sender fills the fields through the constructor that matches the command and calls getJsonStr,
 * which writes only the non-null fields. A receiver creates an empty instance and calls parse,
 * which fills every field and then checks the values each command needs, returning false instead
 * of throwing.
 */
package jp.ralnovio.abook.abv.bl.remote;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONObject;

/**
 * The command exchanged between the parent and the child devices for sync.
 *
 */
public class SyncCommand
{
    private static String TAG = "SyncCommand";
	public static final String CMD = "cmd";
	private static final String LOGIN_ID = "loginId";
    private static final String GROUP_ID = "groupId";
	private static final String PORT = "port";
	private static final String PLAYLIST_ID = "playlistId";
	private static final String INDEX = "index";
    private static final String PAGE = "page";

	public static final String SCAN_SYNC = "SCAN_SYNC";
	public static final String SCAN_OK = "SCAN_OK";
	public static final String REG_SYNC = "REG_SYNC";
	public static final String REG_OK = "REG_OK";
	public static final String DEL_SYNC = "DEL_SYNC";
	public static final String DEL_OK = "DEL_OK";
	public static final String REQ_PLAYINFO = "REQ_PLAYINFO";
	public static final String PLAYINFO = "PLAYINFO";

	/**
	 * parse rejects any cmd that is not in this list.
	 */
	private static final String[] CMD_ARRAY = new String[]{SCAN_SYNC, SCAN_OK, REG_SYNC, REG_OK, DEL_SYNC, DEL_OK, REQ_PLAYINFO, PLAYINFO};

	public String cmd;
	public String loginId;
    public Integer groupId;
	public Integer port;
	public Integer playlistId;
	public Integer index;
    public Integer page;
	

	public SyncCommand()
	{
	}

    // DEL_SYNC, REQ_PLAYINFO
    public SyncCommand(String cmd, Integer port)
    {
        this.cmd = cmd;
        this.port = port;
    }

    // SCAN_OK, REG_OK, DEL_OK
    public SyncCommand(String cmd, String loginId)
    {
        this.cmd = cmd;
        this.loginId = loginId;
    }

    /**
     * Carries the port and groupId that parse requires of SCAN_SYNC.
     */
    public SyncCommand(String cmd, Integer port, Integer groupId)
    {
        this.cmd = cmd;
        this.port = port;
        this.groupId = groupId;
    }

    public SyncCommand(String cmd, String loginId, Integer groupId)
    {
        this.cmd = cmd;
        this.loginId = loginId;
        this.groupId = groupId;
    }

    // REG_SYNC
    public SyncCommand(String cmd, Integer port, String loginId)
    {
        this.cmd = cmd;
        this.port = port;
        this.loginId = loginId;
    }

    // PLAYINFO
    public SyncCommand(String cmd, Integer playlistId, Integer index, Integer page)
    {
        this.cmd = cmd;
        this.playlistId = playlistId;
        this.index = index;
        this.page = page;
    }


	public boolean parse(String jsonString)
	{
		if(jsonString == null)
		{
			Logger.e(TAG, "Invalid jsonString. ");
			return false;
		}

		try
		{
			// All fields are assigned before validation, so after a false return they may still
			// hold values from the rejected message.
			JSONObject json = new JSONObject(jsonString);
			// getString throws when cmd is missing, and the catch below turns that into false.
			cmd = json.getString(CMD);
			loginId = JsonUtil.getString(json, LOGIN_ID);
            groupId = JsonUtil.getInt(json, GROUP_ID);
			port = JsonUtil.getInt(json, PORT);
			playlistId = JsonUtil.getInt(json, PLAYLIST_ID);
			index = JsonUtil.getInt(json, INDEX);
			page = JsonUtil.getInt(json, PAGE);

			if(cmd != null && StringUtil.contains(cmd, CMD_ARRAY))
			{
				// Commands a child sends must name a listening port from 1024 to 65535, so 80 or
				// 70000 fail; if port is null, unboxing in this comparison throws and the catch
				// returns false.
				if( (cmd.equals(SCAN_SYNC) || cmd.equals(REG_SYNC) || cmd.equals(DEL_SYNC) || cmd.equals(REQ_PLAYINFO)) && (!(port >= 1024 && port <= 65535)))
				{
					Logger.e(TAG, "Invalid port. " + jsonString);
					return false;
				}
				// A null groupId on SCAN_SYNC also ends up in the catch, because of the unboxing
				// here.
				if(cmd.equals(SCAN_SYNC) && groupId < 0)
				{
					Logger.e(TAG, "Invalid groupId. " + jsonString);
					return false;
				}
				// A login id of null or an empty string counts as missing for these three
				// commands.
				if( (cmd.equals(SCAN_OK) || cmd.equals(REG_SYNC) || cmd.equals(REG_OK)) && StringUtil.isNullOrEmpty(loginId))
				{
					Logger.e(TAG, "Invalid loginId. " + jsonString);
					return false;
				}
				// Zero is allowed for each of the three values, but any negative value rejects the
				// message.
				if(cmd.equals(PLAYINFO) && (playlistId < 0 || index < 0 || page < 0))
				{
					Logger.e(TAG, "Invalid playinfo. " + jsonString);
					return false;
				}
			}
			else
			{
				Logger.e(TAG, "Invalid command. " + cmd);
				return false;
			}

		}
		catch (Exception e)
		{
			Logger.e(TAG, "JSON parse error.", e);
			return false;
		}

		return true;
	}

	public String getJsonStr()
	{
		JSONObject json = new JSONObject();

		// Skipping null fields keeps each message to the keys its constructor set; for example
		// REQ_PLAYINFO with port 5000 becomes just cmd and port.
		if(cmd != null)
		{
			json.put(CMD, cmd);
		}
		if(loginId != null)
		{
			json.put(LOGIN_ID, loginId);
		}
        if(groupId != null)
        {
			json.put(GROUP_ID, groupId);
		}
		if(port != null)
		{
			json.put(PORT, port);
		}
		if(playlistId != null)
		{
			json.put(PLAYLIST_ID, playlistId);
		}
		if(index != null)
		{
			json.put(INDEX, index);
		}
		if(page != null)
		{
			json.put(PAGE, page);
		}

		return json.toString();
	}
}
