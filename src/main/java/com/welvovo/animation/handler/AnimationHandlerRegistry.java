/*
 * Keeps one process-wide list of animation handlers and looks a handler up by export type,
 * optionally also requiring that it supports a given animation.
 */
package com.welvovo.animation.handler;

import com.welvovo.animation.Animation;

import java.util.ArrayList;

public class AnimationHandlerRegistry {
    
    private static ArrayList handlers = new ArrayList();
    
    public static void addAnimationHandler(
            AnimationHandler handler) {
        handlers.add(handler);
    }
    
    public static void removeAnimationHandler(
            AnimationHandler handler) {
        handlers.remove(handler);
    }
    
    public static AnimationHandler getAnimationHandler(
            String key, Animation animation) {
        for (int i = 0; i < handlers.size(); i++) {
            AnimationHandler h = ((AnimationHandler)handlers.get(i));
            // Handlers are tried in the order they were added, so the first match wins; a null
            // animation skips the supports check, and no match returns null.
            if (h.getExportType().equals(key) &&
                    (animation == null || h.supports(animation))) {
                return h;
            }
        }
        return null;
    }
}
