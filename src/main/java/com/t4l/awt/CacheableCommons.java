/*
 * Static helpers that decide whether a Cacheable can be cached or uncached, waiting out any FLUX
 * state first, and fold an array's states into one.
 */
package com.t4l.awt;

public class CacheableCommons {

    /**
     * True for CACHED or MIXED; blocks while the object reports FLUX.
     */
    public static boolean canUncache(
            Cacheable c
            ) {
        Cacheable.CacheState s = getNonFluxCacheState(c);
        switch (s) {
            case CACHED:
            case MIXED:
                return true;
            case UNCACHED:
            case NOT_APPLICABLE:
                return false;
            default:
                throw new IllegalStateException("unrecognized state: " + s);
        }
    }

    /**
     * True for UNCACHED or MIXED; blocks while the object reports FLUX.
     */
    public static boolean canCache(
            Cacheable c
            ) {
        Cacheable.CacheState s = getNonFluxCacheState(c);
        switch (s) {
            case UNCACHED:
            case MIXED:
                return true;
            case CACHED:
            case NOT_APPLICABLE:
                return false;
            default:
                throw new IllegalStateException("unrecognized state: " + s);
        }
    }

    /**
     * 
     * This method waits for the caching/uncaching to
     * be complete.
     * 
     * @return CacheState.CACHED or CacheState.UNCACHED or CacheState.MIXED or CacheState.NOT_APPLICABLE
     * 
     */
    public static Cacheable.CacheState getNonFluxCacheState(
            Cacheable c
            ) {
        // Polls every 10 ms and returns right after the first non-FLUX read; anything thrown by
        // the sleep, interruption included, is swallowed and polling goes on, so an object stuck
        // in FLUX keeps this looping.
        Cacheable.CacheState s = c.getCacheState();
        while (Cacheable.CacheState.FLUX.equals(s)) {
            s = c.getCacheState();
            try {
                Thread.sleep(10);
            } catch (Throwable t) {}
        }
        return s;
    }

    /**
     * Skips elements that are not Cacheable and does not wait out FLUX; a null or empty array, or
     * one with no Cacheable, gives NOT_APPLICABLE.
     */
    public static Cacheable.CacheState getCacheState(
            Object[] cacheables
            ) {
        Cacheable.CacheState state = Cacheable.CacheState.NOT_APPLICABLE;
        for (int a = 0; cacheables != null && a < cacheables.length; a++) {
            if (cacheables[a] instanceof Cacheable) {
                Cacheable c = (Cacheable) cacheables[a];
                Cacheable.CacheState s = c.getCacheState();
                state = state.combine(s);
            }
        }
        return state;
    }
}
