/*
 * Contract for a media-acquiring service: callers register or remove listeners and can read its
 * placeholder name.
 */
package com.renreria.lisa.modules.acquire;

/**
 * Acquire Media Service
 *
 */
public interface AcquireMediaService {

    void addAcquireMediaListener(AcquireMediaListener acquireMediaListener);

    void removeAcquireMediaListener(AcquireMediaListener acquireMediaListener);

    String getPlaceholderName();

}
