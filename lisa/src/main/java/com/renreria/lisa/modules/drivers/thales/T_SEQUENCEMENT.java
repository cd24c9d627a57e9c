package com.renreria.lisa.modules.drivers.thales;

import com.jinvoke.NativeStruct;

/**
 * The comments give four bytes per boolean, so the eight flags span 32 bytes. Their order must
 * match the native side.
 */
@NativeStruct
public class T_SEQUENCEMENT      // utiliser pour le mode sequentiel
{
	/* Commande utilisateur 							  	 */
	public boolean m_bCheckTest;  				//4 octets
	public boolean m_bCheckPostPowerOn;			//4 octets  // Entrer dans la phase de Post Power On Tests  
	public boolean m_bCheckCalibration; 			//4 octets  // Entrer dans la phase de Calibration  
	public boolean m_bCheckSnapXRay; 		    //4 octets  // X Ray synchroniser Indicateur 
	public boolean m_bCheckSnapXRaySync; 			//4 octets  // X Ray NON synchroniser 
	public boolean m_bStop;							//4 octets  // sequenceur arrete
/* Commande USB / Driver							  	 */
    public boolean   m_bDicom; 						//4 octets
    public boolean   m_bTiff;						//4 octets
}
