package com.SymeVo.healty.uswa99dev;

/**
 * A service that reports cache status changes.
 */
public interface StatusListenerService {
}
