package com.renreria.lisa.modules.drivers.thales;

import com.jinvoke.Charset;
import com.jinvoke.Embedded;
import com.jinvoke.NativeStruct;

/**
 * Marshalled as ANSI text rather than wide characters, into fixed inline slots.
 */
@NativeStruct(charset=Charset.ANSI)
public class T_PARAMETRES 
{
	public int s_iTAcq;
	public int s_iTMaxXraySync; // nb de synchro avant le DAcq si ordre de Xray inferieur ou egal a s_iTAcq avant le DAcq au-dela enclanche l'acq de l'image
	public int s_iPurge;
	public int s_iNbrImagePurgeRanOn;
	public int s_iNbrImagePurgeRanOff;
	public boolean s_bRanContinue;
	public int s_iNbrImageCalib;
	public int s_eTypeDeDetector;
	/**
	 * Each embedded length sets the slot size in the native record. Three characters hold codes
	 * such as fr or de.
	 */
	@Embedded (length=3)
	public  StringBuffer s_szLangue = new StringBuffer(3);/* fr, de */
	public int s_iImageWidth;
	public int s_iImageHeight;
	
	/**
	 * All three path slots hold 260 characters, so longer paths do not fit.
	 */
	@Embedded (length=260)
	public  StringBuffer s_szImageJPath = new StringBuffer(260);	/* chemin pour la sauvegarde des images JPEG		*/
	@Embedded (length=260)
	public  StringBuffer s_szAutoSaveDir = new StringBuffer(260);	/* chemin pour la sauvegarde automatique des images TIFF*/ /* 260*/
	@Embedded (length=260)
	public  StringBuffer s_szIniFilePath = new StringBuffer(260);	/* chemin vers le .ini, calib. memory, offset ...	*/ /* 260*/
	@Embedded (length=25)
	public  StringBuffer s_szHeaderTiff = new StringBuffer(25);

	public int s_iSnapDelayTimeOut;
	public int s_iPrepDownCounter;
	
	public int s_iCalibInitImagesNbre;
	public int s_iPostPowerOnTestNbre;
	public int s_iUSBPacketSize;
}
