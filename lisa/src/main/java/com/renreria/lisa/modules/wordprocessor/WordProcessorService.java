/*
 * Declares a single no-argument method, OpenWordProcessor, that may fail with
 * ApplicationException.
 */
package com.renreria.lisa.modules.wordprocessor;

import com.renreria.lisa.core.ApplicationException;

public interface WordProcessorService {
	public void OpenWordProcessor() throws ApplicationException;
}
