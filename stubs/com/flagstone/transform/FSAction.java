/*
 * FSAction: an ActionScript action; its type is the SWF action code (7 is stop).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.action.Action;
import com.flagstone.transform.action.ActionObject;
import com.flagstone.transform.action.BasicAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FSAction {
    private static Map<BasicAction, Integer> basicCodes;

    private final int type;
    private final Action action;

    private FSAction(int type, Action action) {
        this.type = type;
        this.action = action;
    }

    private static synchronized int code(Action a) {
        if (a instanceof ActionObject)
            return ((ActionObject) a).getType();
        if (a instanceof BasicAction) {
            if (basicCodes == null) {
                basicCodes = new HashMap<BasicAction, Integer>();
                // The actions without data have the codes below 0x80.
                for (int i = 0; i < 0x80; i++) {
                    BasicAction b = BasicAction.fromInt(i);
                    if (b != null)
                        basicCodes.put(b, Integer.valueOf(i));
                }
            }
            Integer c = basicCodes.get(a);
            if (c != null)
                return c.intValue();
        }
        return -1;
    }

    static ArrayList from(List<Action> actions) {
        ArrayList r = new ArrayList();
        for (Action a : actions)
            r.add(new FSAction(code(a), a));
        return r;
    }

    public int getType() {
        return type;
    }

    public String toString() {
        return String.valueOf(action);
    }
}
