package com.renreria.lisa.modules.acquire;

import com.renreria.lisa.core.ApplicationException;

import java.util.EventListener;

/**
 * Acquire Media Listener: told when an acquisition starts and ends.
 */
public interface AcquireMediaListener extends EventListener {

    public void acquireStartEvent() throws ApplicationException;

    public void acquireEndEvent() throws ApplicationException;
}
