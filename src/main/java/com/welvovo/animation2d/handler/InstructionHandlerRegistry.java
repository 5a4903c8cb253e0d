package com.welvovo.animation2d.handler;

import com.welvovo.animation2d.Instruction2D;

import java.util.ArrayList;

/**
 * Registry of the instruction handlers.
 *
 */

public class InstructionHandlerRegistry {
	/**
	 * One list is shared by all callers and is not synchronized, and the same handler can be added
	 * more than once.
	 */
	private static ArrayList handlers = new ArrayList();
	
	/**
	 * Adds an instruction handler.
	 * @param handler the handler to add
	 */
	static public void addInstructionHandler(InstructionHandler handler) {
		handlers.add(handler);
	}

	/**
	 * Removes an instruction handler.
	 * @param handler the handler to remove
	 */
	static public void removeInstructionHandler(InstructionHandler handler) {
		handlers.remove(handler);
	}

	/**
	 * Obtain an instruction handler for the export type that supports the instruction.
	 * @param key the export type
	 * @param instruction the instruction to handle
	 * @return the instruction handler; return null if not found
	 */
	static public InstructionHandler getInstructionHandler(String key, Instruction2D instruction) {
		// A null key gives null rather than throwing; a handler whose getExportType returns null
		// would throw here.
		if (key==null) return null;
		for(int i=0;i<handlers.size();i++) {
			InstructionHandler h = (InstructionHandler) handlers.get(i);
			// Handlers are tried in the order they were added, and the first one whose export type
			// and supports check both match wins, so an earlier registration shadows a later one.
			if (h.getExportType().equals(key)) {
				if (h.supports(instruction)) {
					return h;
				}
			}
		}
		return null;
	}
}
