/*
 * Callback that receives an ActionManagerEvent for each reported action.
 */
package com.t4l.action;

public interface ActionManagerListener {
	void actionPerformed(ActionManagerEvent event);
}
