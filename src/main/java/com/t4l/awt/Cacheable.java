/*
 * Lets an object load or drop its cached data and report its caching state. combine merges two
 * states, so the state of a group can be folded from its members.
 */
package com.t4l.awt;

public interface Cacheable {

    public enum CacheState {
        CACHED,
        UNCACHED,
        MIXED,
        FLUX,
        /**
         * 
         * Has no cache state of its own; combining it with
         * another state yields the other state.
         * 
         */
        NOT_APPLICABLE;

        /**
         * FLUX wins over everything and NOT_APPLICABLE yields the other state; two CACHED or two
         * UNCACHED stay as they are, and any other pair, such as CACHED with UNCACHED or anything
         * with MIXED, gives MIXED.
         */
        public CacheState combine(
                CacheState other
                ) {
            if (FLUX.equals(other)) {
                return FLUX;
            }
            if (FLUX.equals(this)) {
                return FLUX;
            }
            if (NOT_APPLICABLE.equals(other)) {
                return this;
            }
            if (NOT_APPLICABLE.equals(this)) {
                return other;
            }
            if ((this == UNCACHED) && (other == UNCACHED)) {
                return UNCACHED;
            }
            if ((this == CACHED) && (other == CACHED)) {
                return CACHED;
            }
            return MIXED;
        }
    }

    public void cache();

    public void uncache();

    public CacheState getCacheState();
}
