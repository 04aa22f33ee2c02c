/*
 * Reads the pushMessage array of a response into name/value pairs in fixPushMessageDtoList. The
 * list is created on every parse, so it is empty rather than null when the key is missing.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.check;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.dto.FixPushMessageDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class FixPushMessageJSON extends AcmsCommonJSON {

    public static final String PushMessage = "pushMessage";
    public static final String Name = "name";
    public static final String Value = "value";

    public List<FixPushMessageDto> fixPushMessageDtoList;

    public FixPushMessageJSON(String text) throws AcmsException {
        super(text);
    }

    @Override
    protected void parse(JSONObject root) {
    	JSONArray array;

        fixPushMessageDtoList = new ArrayList<FixPushMessageDto>();

        if(root.has(PushMessage))
        {
        	array = root.getJSONArray(PushMessage);

        	for(int i = 0; i < array.length(); i++)
        	{
        		JSONObject obj = array.getJSONObject(i);
        		FixPushMessageDto dto = new FixPushMessageDto();

        		// Entries without a name are skipped entirely, and value is read only for entries
        		// that have one.
        		if(obj.has(Name))
        		{
        			dto.name = obj.getString(Name);
        			dto.value = obj.getString(Value);

        			fixPushMessageDtoList.add(dto);
        		}
        	}
        }

    }
}
