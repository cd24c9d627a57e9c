package com.renreria.lisa.modules.drivers.thales;

/**
 * Values run 0 to 22 with no gaps. Each trailing hex figure is the value plus 0x30; for example,
 * FIN_CALIBRATION 16 pairs with 0x40.
 */
public class T_ACTION_PRINCIPALE
{
	public final static int PB_INIT_CORRECTION  = 0; // 30	/* Erreur lors de l'init du logiciel de correction */
	public final static int DEBUT_INIT  		 = 1; // 31  /*Debut de l'initialisation du driver */
	public final static int FIN_INIT 			 = 2; // 32  /*Fin de l'initialisation du driver */
	public final static int CHANGEMENT_PHASE			 = 3; // 33  /*Changement de phase du driver */ 
	public final static int PHASE_TERMINER 			 = 4; // 34  /*Fin d'une phase du driver */
	public final static int DEBUT_ACQUISITION			 = 5; // 35  /* Debut de l'acquisition d'une image */
	public final static int CORRECTION_IMAGE			 = 6; // 36  /* Correction d'une image (en cours) */
	public final static int ACQUISITION_DUNE_IMAGE  	 = 7; // 37  /* Acquisition de l'image (en cours) */
	public final static int PREP 						 = 8; // 38  /* l'appareil est PREP */
	public final static int PREP_XRAY					 = 9; // 39  /* l'appareil est PREP et on attend le XRay */
	public final static int XRAY						 =10; // 3a  /* L'appareil est en X Ray */
	public final static int USB						 =11; // 3b  /* L'appareil est en mode USB */
	public final static int FIN_DES_AUTOTESTS		 =12; // 3c  /* L'appareil a terminer le test verification AutoTests */
	public final static int FIN_DES_TESTS_PATTERNS	 =13; // 3d  /* L'appareil a terminer le test verification Pattern */
	public final static int PURGE					 =14; // 3e	/* L'appareil a terminer la RAN */
	public final static int DEBUT_CALIBRATION			 =15; // 3f  /* La Calibration a commencer */
	public final static int FIN_CALIBRATION			 =16; // 40  /* La Calibration a terminer */
	/**
	 * From here on no hex figure is given, yet the sequence continues unbroken.
	 */
	public final static int CALIBRATION_DARK  = 17;	/* en cours de calibration de l'image dark */ 
	public final static int CALIBRATION_MID  = 18;	/* en cours de calibration de l'image mid */ 
	public final static int CALIBRATION_LIGHT = 19;     /* en cours de calibration de l'image light */ 
	public final static int NEW_IMG_CALIBRATION=20;     /* nouvelle image de calibration disponible */
	public final static int CALIBRATION_INIT_LIGHT=21;  /* Au demarrage de le calibration */
	public final static int CALIBRATION_INIT_MID=22;    /* Au demarrage de le calibration */
}
