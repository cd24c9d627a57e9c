/*
 * Callback interface with two notifications: a status update carried in T_ACTION_OBSERVATEURS, and
 * an integer error code.
 */
package com.renreria.lisa.modules.drivers.thales;

import com.jinvoke.NativeStruct;

@NativeStruct
public interface CObservateur {
		/**
		 * Paramètres : - action
		 */
	void mettreAJour(T_ACTION_OBSERVATEURS action);
		/**
		 * Paramètres : - code d'erreur
		 */
		void remonterErreur(int codeErreur);
		
}
