/*
 * Key that matches a rectangle together with an associated object, held only weakly so the key
 * does not keep that object alive.
 */
package com.t4l.awt;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

class GradientClosetKey {
	int x,y,w,h;
	/**
	 * Only a weak reference is held, so the referent can be collected while the key is still in
	 * use.
	 */
	Reference<Object> ref;
	public GradientClosetKey(int x, int y, int w, int h, Object obj) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.ref = new WeakReference<Object>(obj);
	}
	public String toString() {
		return x+" "+y+" "+w+" "+h;
	}
	public boolean equals(Object obj) {
		if(!(obj instanceof GradientClosetKey))
			return false;
		GradientClosetKey k = (GradientClosetKey)obj;
		if(k.w != w || k.h != h || k.x != x || k.y != y) {
			return false;
		}
		else {
			// The same instance is always equal to itself, even after its referent has been
			// collected.
			if(obj == this) {
				return true;
			}
			else {
				Object obj1 = ref.get();
				Object obj2 = k.ref.get();
				// Once either referent has been collected, two distinct keys never compare equal.
				if(obj1 == null || obj2 == null) {
					return false; // a referent has been collected
				} else if(!obj1.equals(obj2)) {
					return false;
				} 
				return true;
			}
		}
	}
	/**
	 * Uses only width and height, which equal keys always share, so the hash stays consistent with
	 * equals.
	 */
	public int hashCode() {
		return w*h;
	}
}
