/*
 * Holds one form component's recorded state, keyed by page and z-order, with its type, ids, value
 * strings and selection flags. getUniqueCompId and getMD5 compute once and cache; isEqualValue
 * picks its comparison by component type.
 */
package oz.viewer.ui.history;

public class HistoryNavigationCompData {
    public static final int TYPE_OZ_IC_BUTTON = 51;
    public static final int TYPE_OZ_IC_RADIOBUTTON = 52;
    public static final int TYPE_OZ_IC_CHECKBOX = 53; 
    public static final int TYPE_OZ_IC_TEXTBOX = 54;
    public static final int TYPE_OZ_IC_LISTBOX = 55;
    public static final int TYPE_OZ_IC_SIGNPAD = 57; 
    public static final int TYPE_OZ_IC_VOICERECORDER = 58; 
    public static final int TYPE_OZ_IC_DATETIMEPICKER = 59; 
    public static final int TYPE_OZ_IC_NUMERICUPDOWN = 60;
    public static final int TYPE_OZ_IC_RADIOBUTTONGROUP = 81;
    public static final int TYPE_OZ_IC_IMAGEPICKER = 82;
    
    public int compType;
    public int id;
    public int docIndex;
    
    private int page;
    private int zorder;
    public int version;
    public boolean selectedValue;
    public boolean selectedValueOriginal;
    
    public String value;
    public String srcValue;
    public boolean selectedValue2;
    public String name;
    
    /**
     * Zero and null mark the two caches as not yet computed.
     */
    private int uniqueKey = 0;
    private String md5 = null;
    
    public HistoryNavigationCompData(int page, int zorder)
    {
        this.page = page;
        this.zorder = zorder;
    } 
    public int getZOrder()
    {
        return zorder;
    }
    
	/**
	 * Hashes "page_zorder", e.g. "3_12" for page 3 and z-order 12; both are set only in the
	 * constructor, and a hash that is itself 0 is recomputed on each call.
	 */
	public int getUniqueCompId()
	{
		if(uniqueKey == 0)
		{
			uniqueKey = getUniqueCompString().hashCode();
		}
		return uniqueKey;
	}
	
	/**
	 * Computed from value on the first call and then kept, so later writes to the public value
	 * field are not reflected.
	 */
	public String getMD5()
	{
		if(md5 == null)
		{
			md5 = HistoryNavigationUtil.getMD5(value);
		}
		return md5;
	}
	
	public String getUniqueCompString()
	{
		return String.format("%d_%d", page, zorder);
	}
    
    public int getPage()
    {
        return page;
    }
    
    public void setSelectedValue(boolean b)
    {
    	selectedValueOriginal = b;
    	selectedValue = b;
    	selectedValue2 = b;
    }
    
    /**
     * Matches need equal id, docIndex, page and compType; zorder is not compared. Both value
     * fields must be non-null. Two empty values match and one empty does not; otherwise checkboxes
     * compare srcValue, sign pad, voice recorder and image picker compare MD5s, and the rest
     * compare value.
     */
    public boolean isEqualValue(HistoryNavigationCompData sub)
    {
        if(sub != null)
        {
        	if(this == sub)
        	{
        		return true;
        	}
        	if(this.id == sub.id && 
        	this.docIndex == sub.docIndex &&
        	this.page == sub.page &&
        	this.compType == sub.compType)
        {
        	if(this.value.isEmpty() && sub.value.isEmpty())
        	{
        		return true;
        	}
        	else if(this.value.isEmpty() != sub.value.isEmpty())
        	{
        		return false;
        	}
                    
        	switch(compType)
        	{
    		case TYPE_OZ_IC_CHECKBOX:
    			return this.srcValue.equals(sub.srcValue);
    		
        	case TYPE_OZ_IC_SIGNPAD:
        	case TYPE_OZ_IC_VOICERECORDER:
    		case TYPE_OZ_IC_IMAGEPICKER:
    			// image picker는 값을 주기가 애매하다... 
    			// image picker는 src 파일이 있으면 md5를 체크 해서 
    			// md5가 존재하면 같은 이미지
			    String thisMD5 = this.getMD5();
				String subMD5 = sub.getMD5();
				if(thisMD5 != null && subMD5 != null)
				{
					return this.md5.equals(sub.md5);
				}
				return false;
			
    		default:
    			return this.value.equals(sub.value);
    			
        	}
        }
        }
        
        return false;
    }
}
