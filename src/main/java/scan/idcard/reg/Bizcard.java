/*
 * Holds recognized card fields, each as a fixed array of five string slots, plus a PinYin string.
 * The constructor clears every slot to the empty string. Each getter joins the non-empty slots of
 * its field with commas in slot order and returns null when all slots are empty.
 */
package scan.idcard.reg;

public class Bizcard {

	/**
	 * Slot count for every field array. The arrays are created at this size, and reset and the
	 * getters walk exactly this many entries.
	 */
	public static final int LEN_ALL = 5;
	
	/**
	 * The arrays are public, so any caller can write them by index; reset restores every slot to
	 * empty.
	 */
	public String[] BIDC_NAME = new String[LEN_ALL];
	public String[] BIDC_CARDNO = new String[LEN_ALL];
	public String[] BIDC_SEX = new String[LEN_ALL];
	public String[] BIDC_FOLK = new String[LEN_ALL];
	public String[] BIDC_BIRTHDAY = new String[LEN_ALL];
	public String[] BIDC_ADDRESS = new String[LEN_ALL];
	public String[] BIDC_ISSUE_AUTHORITY = new String[LEN_ALL];	
	public String[] BIDC_VALID_PERIOD = new String[LEN_ALL];
	public String[] BIDC_MEMO = new String[LEN_ALL];
	
	public String PinYin;

	public Bizcard()
	{
		reset();
	}
	
	public void reset()
	{
		//清空所有内容
		for(int i = 0; i < LEN_ALL; i++){
			BIDC_NAME[i] = "";
			BIDC_CARDNO[i] = "";
			BIDC_SEX[i] = "";
			BIDC_FOLK[i] = "";
			BIDC_BIRTHDAY[i] = "";
			BIDC_ADDRESS[i] = "";
			BIDC_ISSUE_AUTHORITY[i] = "";
			BIDC_VALID_PERIOD[i] = "";						
			BIDC_MEMO[i] = "";
		}
		PinYin = "";
	}

	/**
	 * Example: slots "A", "", "B", "", "" give "A,B", while five empty slots give null, not an
	 * empty string. A null slot is not skipped, since "".equals(null) is false, so it is joined as
	 * the text null. The getters below follow the same rule.
	 */
	public String getBIDC_NAME(){
		String ret = null;
		for(String str : BIDC_NAME){
			if(!"".equals(str)){
				if(ret != null){
					ret = ret + "," + str;
				} else {
					ret = str;
				}
			}
		}
		
		return ret;
	}
	
	public String getBIDC_CARDNO(){
		String ret = null;
		for(String str : BIDC_CARDNO){
			if(!"".equals(str)){
				if(ret != null){
					ret = ret + "," + str;
				} else {
					ret = str;
				}
			}
		}
		
		return ret;
	}
	
	public String getBIDC_SEX(){
		String ret = null;
		for(String str : BIDC_SEX){
			if(!"".equals(str)){
				if(ret != null){
					ret = ret + "," + str;
				} else {
					ret = str;
				}
			}
		}
		
		return ret;
	}
	
	public String getBIDC_FOLK(){
		String ret = null;
		for(String str : BIDC_FOLK){
			if(!"".equals(str)){
				if(ret != null){
					ret = ret + "," + str;
				} else {
					ret = str;
				}
			}
		}
		
		return ret;
	}
	
	public String getBIDC_BIRTHDAY(){
		String ret = null;
		for(String str : BIDC_BIRTHDAY){
			if(!"".equals(str)){
				if(ret != null){
					ret = ret + "," + str;
				} else {
					ret = str;
				}
			}
		}
		
		return ret;
	}
	
	public String getBIDC_ADDRESS(){
		String ret = null;
		for(String str : BIDC_ADDRESS){
			if(!"".equals(str)){
				if(ret != null){
					ret = ret + "," + str;
				} else {
					ret = str;
				}
			}
		}
		
		return ret;
	}
		
	public String getBIDC_ISSUE_AUTHORITY(){
		String ret = null;
		for(String str : BIDC_ISSUE_AUTHORITY){
			if(!"".equals(str)){
				if(ret != null){
					ret = ret + "," + str;
				} else {
					ret = str;
				}
			}
		}
		
		return ret;
	}
	
	public String getBIDC_VALID_PERIOD(){
		String ret = null;
		for(String str : BIDC_VALID_PERIOD){
			if(!"".equals(str)){
				if(ret != null){
					ret = ret + "," + str;
				} else {
					ret = str;
				}
			}
		}
		
		return ret;
	}

	
	public String getBIDC_MEMO(){
		String ret = null;
		for(String str : BIDC_MEMO){
			if(!"".equals(str)){
				if(ret != null){
					ret = ret + "," + str;
				} else {
					ret = str;
				}
			}
		}
		
		return ret;
	}
	
}
