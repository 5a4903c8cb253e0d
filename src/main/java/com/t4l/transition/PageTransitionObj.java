/*
 * Bundles a transition, its option and a duration into public, reassignable fields, with a string
 * form for debugging.
 */
package com.t4l.transition;

public class PageTransitionObj {
    public Transition t  = null;
    public TransitionOption o  = null;
    public int d = 0;
    
    public PageTransitionObj(Transition t, TransitionOption o, int duration) {
        this.t = t;
        this.o = o;
        this.d = duration;
    }
    @Override
    public String toString() {
        return "PageTransitionObj[ d="+d+" transition="+t+" option="+o+"]";
    }
    
}
