package com.renreria.lisa.modules.drivers.thales;

/**
 * Codes run 0 to 24 without gaps. Codes 0 to 15 describe failures in loading, saving or correcting
 * images. Codes 16 to 20 name a correction stage rather than a cause.
 */
public class T_ERREUR
{
	public final static int MEM_CORRECTION_LIB         =  0;  /* erreur allocation memoire librairie de correction */
	public final static int READING_TIFF               =  1;  /* erreur lecture du fichier TIFF */
	public final static int WRITING_TIFF               =  2;  /* erreur ecriture du fichier TIFF */
	public final static int NOREFIMAGE                 =  3;  /* image SRI non chargee */
	public final static int NOCREATEPIXR               =  4;  /* image PIXR non chargee */
	public final static int BADIMAGE                   =  5;  /* probleme de format d'image TIFF */
	public final static int GAINNOTCALCULATED          =  6;  /* gain non calcule */
	public final static int NO_DARK_BAND               =  7;  /* technique de la bande noire impossible = pas d'alum. pour le gain */
	public final static int BAD_ROI                    =  8;  /* technique de la ROI impossible */
	public final static int WRONG_COR_LIB_PARAMS       =  9;  /* erreur sur les parametres d'entree de la librairie de correction*/
	public final static int PARAMS_OUTOF_BOUND         = 10;  /* parametre hors limite dans la librairie de correction */
	public final static int INVALID_FILE_NAME          = 11;  /* Name or path to the file is invalid */
	/**
	 * An empty defect list counts as an error here, not as zero defects.
	 */
	public final static int NO_DEFECT_PIXELS_LIST      = 12;  /* The detected defective pixel list is empty */ 
	public final static int IMPOSSIBLE_TO_OPEN_CSV_FILE= 13;  /* Impossible to open the _defect_pixel_gui.csv file*/
	public final static int WRONG_HEADER_IN_CSV_FILE   = 14;  /* Le header du fichier .csv ne semble pas etre valide */
	/**
	 * Coordinates must lie from zero up to cooETWidth.
	 */
	public final static int WRONG_DEFECT_DATA          = 15;  /* Les coordonnees d'un pixel defectueux ne peut etre negatif ou superieur au parametre cooETWidth */
	public final static int INVERT            		   = 16;  /* INVERT */
	public final static int COR_OFFSET_GAIN            = 17;  /* COR OFFSET et GAIN */
	public final static int COR_BAD_PIXELS             = 18;  /* COR BAD PIXELs */
	public final static int COR_ECHO_LINES             = 19;  /* COR ECHOLINES */
	public final static int COR_COMETS                 = 20;  /* comets */
	public final static int SAVE_IN_REG                = 21;
	public final static int GET_FROM_REG               = 22;
	public final static int OBSOLETE                   = 23;
	public final static int NO_IMAGE                   = 24;  /* L'image n'est pas print dans le buffer */	
}
