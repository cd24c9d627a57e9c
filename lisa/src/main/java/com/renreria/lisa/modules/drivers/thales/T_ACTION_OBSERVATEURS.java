/*
 * Native structure passed to CObservateur.mettreAJour, carrying the action code, a ready flag, the
 * last saved image's name and pixel buffer, and its mean and LUT bounds.
 */
package com.renreria.lisa.modules.drivers.thales;

import com.jinvoke.NativeStruct;

@NativeStruct
public class T_ACTION_OBSERVATEURS
{
	public int m_eActionPrincipale;
	
	public boolean m_bReady;
	
	public byte[] m_cNomDeLaDerniereImageSauvegardee; // exe : AUTOSAVE\\XRayTiffFiles\\Thales_XRayImage0020.tif
	public PIXR m_sBufferDeLaDerniereImage ; // 2275 pour Alto 2923 pour les Salsa sntm
	public short m_uMeanImage;
	public short m_uLutMin;
	public short m_uLutMax;
}
