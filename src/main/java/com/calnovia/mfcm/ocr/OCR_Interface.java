package com.calnovia.mfcm.ocr;

/**
 * SELVY OCR 을 쓰는 화면이 제공하는 기능
 */
public interface OCR_Interface {

	/** 카메라로 찍은 사진을 인식 */
	void open_camera();

	/** 갤러리에서 고른 사진을 인식 */
	void open_gallery();

	/** 저장된 인식 결과 */
	String get_ocr_data(String callback);

	/** 인식 결과를 저장하고 폼에 보낸다 */
	void set_ocr_data(String ocrData);

	/** OCR 데이터(selvy.zip)를 내려받아 푼다. 시작하면 true */
	boolean download_selvy_zip();

	/** 손글씨 인식 여부 */
	void setHandYn(boolean bHandYn);

	/** 인식에 쓰는 현재값 */
	void setCurVal(String curVal);
}
