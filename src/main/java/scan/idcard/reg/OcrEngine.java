/*
 * Java-side holder for the native OCR handles. Each native call that yields a handle receives a
 * one-element long array, and on success the value is copied into the matching m_p field, where 0
 * means none. The expected order is startBCR, then loadImageMem, an optional isBlurImage,
 * doImageBCR, and a walk over the result fields, then freeBFields, freeImage, closeBCR and finally
 * finalize. fields2Bizcard performs the walk: it reads each field's id, text and optional pinyin
 * and advances a cursor until it reaches 0.
 */
package scan.idcard.reg;

public class OcrEngine 
{
	/* 身份证识别中，字段类型定义 */
    public static final int BIDC_NON            = 0;
    
    public static final int BIDC_NAME           = 1;  
    public static final int BIDC_CARDNO         = 2;	//* 身份证号码
    public static final int BIDC_SEX            = 3;	//* 性别
    public static final int BIDC_FOLK           = 4;	//* 民族
    public static final int BIDC_BIRTHDAY       = 5;	//* 出生日期 
    public static final int BIDC_ADDRESS        = 6;	//* 地址
	public static final int BIDC_ISSUE_AUTHORITY= 7;	//*签发机关
	public static final int BIDC_VALID_PERIOD   = 8;	//*有效期
	public static final int BIDC_MEMO           = 9;	//* 备注
    
    
	
	
	/**
	 * One-element arrays used as out-parameters, so native code can write a handle back into Java.
	 */
	protected long[] m_ppEngine = null;
	protected long[] m_ppImage = null;
	protected long[] m_ppField = null;
	
	protected long m_pEngine = 0;
	protected long m_pImage = 0;
	protected long m_pField = 0;
	/**
	 * Cursor into the field list; doImageBCR points it at the head, getNextField moves it on, and
	 * 0 marks the end.
	 */
	protected long m_pCurField = 0;
	
	protected NativeOcr mOcr = null;
	protected boolean mBeCancel = false;
		
	public OcrEngine() {
		m_ppEngine = new long[1];
		m_ppImage = new long[1];
		m_ppField = new long[1];
		mOcr = new NativeOcr();
	}

	@Override
	public void finalize() {
		m_ppEngine = null;
		m_ppImage  = null;
		m_ppField  = null;
		mOcr = null;
		
		m_pEngine = 0;
		m_pImage  = 0;
		m_pField  = 0;
	}
	
	/**
	 * Paths are converted with StringManager before the call, with the data folder passed before
	 * the config file; the handle is cached only when the native result is 1.
	 */
	public boolean startBCR(String configfile, String datafolder, int language) {
		boolean res = false;
		int ret = mOcr.startBCR(m_ppEngine, StringManager.convertUnicodeToAscii(datafolder), 
				                StringManager.convertUnicodeToAscii(configfile), language);
		if (ret == 1){
			m_pEngine = m_ppEngine[0];
			res=true;
		}
		
		return res;
	}
	
	public boolean doImageBCR() {
		boolean res = false;
		// Cleared on every call, so isCancel reflects only the latest recognition.
		mBeCancel = false;
        Common.getInstance().logout("OcrEngine: doImageBCR working...\r\n");
		int ret = mOcr.doImageBCR(m_pEngine, m_pImage, m_ppField);
		Common.getInstance().logout( String.format("OcrEngine: doImageBCR res=%d...\r\n",ret) );
		// Result 1 points the cursor at the head of the field list, and 3 marks a cancel; any
		// other value is a failure and leaves the field handles unchanged.
		if(ret == 1) {
			m_pField = m_ppField[0];
			m_pCurField = m_pField;
			res = true;
		}
		else if(ret == 3){
			mBeCancel = true;
		}
		Common.getInstance().logout("OcrEngine: doImageBCR return...\r\n");
		return res;
	}
		
	/**
	 * Does nothing once finalize has nulled the arrays; otherwise it zeroes the handle so later
	 * calls see no engine.
	 */
	public void closeBCR() {
		if (m_ppEngine != null && mOcr != null){			
			mOcr.closeBCR(m_ppEngine);
			m_ppEngine[0] = 0;
			m_pEngine = 0;
		}
	}

	public long getYData(byte[] imgbuffer, int width, int height) {
		return mOcr.getYData(imgbuffer, width, height);
	}
	
	public boolean loadImageMem(long pY, int width, int height, int channel) {
		boolean res = false;
		
		// A pointer of 0 is rejected without a native call; on a native failure m_pImage becomes 0
		// but m_ppImage keeps its old value.
		if (pY != 0) {
			m_pImage = mOcr.loadImageMem(m_pEngine, pY, width, height, channel);
			if (m_pImage != 0) {
				res = true;
				m_ppImage[0] = m_pImage;
			}
		}				
		return res;
	}
			
	public void freeImage() {
		if (mOcr != null) {
			mOcr.freeImage(m_pEngine, m_ppImage);
			m_ppImage[0] = 0;
			m_pImage = 0;
		}
	}
	
	public boolean isBlurImage() {
		boolean res = false;
		if (mOcr != null) {
			int ret = mOcr.imageChecking(m_pEngine, m_pImage, Global.mImageCheckingLevel);
			// Only a native result of 2 counts as blurred; every other value, or a released native
			// wrapper, means not blurred.
			if (ret == 2) {
				res = true;
			}					
		}
		return res;
	}
	
	public boolean isCancel() {
		return mBeCancel;
	}
	
	public static void cancel() {
		NativeOcr.setCancel(true);
	}
	
	public int getFieldId() {
		return mOcr.getFieldId(m_pCurField);
	}
	
	public String getFieldText(int language) {
		// Text is read into a fixed 256-byte buffer and decoded from GBK.
		final int textsize = 256;
		byte[] text = new byte[textsize];
		mOcr.getFieldText(m_pCurField, text, textsize);
		
		return StringManager.convertGbkToUnicode(text);	
	}
	
	public void getNextField() {
		// At the end the cursor stays at 0 instead of moving further.
		if (!isFieldEnd()) {
			m_pCurField = mOcr.getNextField(m_pCurField);
		}
	}
	
	public boolean hasPinYin() {
		if (mOcr.hasPinYin(m_pCurField) == 1) {
			return true;
		}
		return false;
	}
	
	public String getPinYin() {
		final int textsize = 256;
		byte[] text = new byte[textsize];
		mOcr.getPinYin(m_pCurField, text, textsize);
		
		return StringManager.convertGbkToUnicode(text);
	}
	
	public boolean isFieldEnd() {
		if (m_pCurField == 0) {
			return true;
		}
		return false;
	}
	
	public void freeBFields() {
		if (mOcr != null) {
			// Frees the list from its head m_pField rather than the cursor, then clears both
			// handles and the cursor.
			mOcr.freeBField(m_pEngine, m_pField, 0);
			m_ppField[0] = 0;
			m_pField = 0;
			m_pCurField = 0;
		}
	}
	
	/**
	 * Walks from the current cursor to the end, so afterwards the cursor is 0; it returns false
	 * only for a null bizcard. Each field type appends its text at the next index of its array, up
	 * to Bizcard.LEN_ALL entries, and later fields of that type are skipped. BIDC_NON, BIDC_MEMO
	 * and unknown ids store no text.
	 */
	public boolean fields2Bizcard(Bizcard bizcard, int language) {
		if (bizcard != null) {
			int name_count = 0;
			int address_count = 0;
			int issue_authority_count = 0;
			int cardno_count = 0;
			int sex_count = 0;
			int folk_count = 0;
			int birthday_count = 0;
			int valid_period_count = 0;
			
			while(!isFieldEnd()) {
				switch(getFieldId()) {
				case BIDC_NON: 
					break;
				case BIDC_NAME:
				{
					if (name_count < Bizcard.LEN_ALL){
						bizcard.BIDC_NAME[name_count] += getFieldText(language);
						name_count++;
					}
				}
					break;
				case BIDC_CARDNO:
				{
					if (cardno_count < Bizcard.LEN_ALL){
						bizcard.BIDC_CARDNO[cardno_count] += getFieldText(language);
						cardno_count++;
					}
				}
					break;
				case BIDC_SEX:
				{
					if (sex_count < Bizcard.LEN_ALL){
						bizcard.BIDC_SEX[sex_count] += getFieldText(language);
						sex_count++;
					}
				}
					break;
				case BIDC_FOLK:
				{
					if (folk_count < Bizcard.LEN_ALL){
						bizcard.BIDC_FOLK[folk_count] += getFieldText(language);
						folk_count++;
					}
				}
					break;
				case BIDC_BIRTHDAY:
				{
					if (birthday_count < Bizcard.LEN_ALL){
						bizcard.BIDC_BIRTHDAY[birthday_count] += getFieldText(language);
						birthday_count++;
					}
				}
					break;
				case BIDC_ADDRESS:
				{
					if (address_count < Bizcard.LEN_ALL){
						bizcard.BIDC_ADDRESS[address_count] += getFieldText(language);
						address_count++;
					}	
				}
					break;
				case BIDC_ISSUE_AUTHORITY:
				{
					if (issue_authority_count < Bizcard.LEN_ALL){
						bizcard.BIDC_ISSUE_AUTHORITY[issue_authority_count] += getFieldText(language);
						issue_authority_count++;
					}	
				}
					break;
				case BIDC_VALID_PERIOD:
				{
					if (valid_period_count < Bizcard.LEN_ALL){
						bizcard.BIDC_VALID_PERIOD[valid_period_count] += getFieldText(language);
						valid_period_count++;
					}	
				}
					break;
				default:
					break;
				}
				
				// Runs for every field, including those skipped above; for example, two fields
				// with pinyin A and B append "A B " to PinYin.
				if (hasPinYin()) {
					bizcard.PinYin += getPinYin();
					bizcard.PinYin += Global.SPACE;
				}
				getNextField();
			}
			return true;
		}
		return false;
	}	
}
