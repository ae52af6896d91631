package com.mivorio.dev729177.app931464;

/**
 * Marks the audio cache service; the screens hold the bound service under this type.
 */
public interface CacheState {
}
