package com.t4l.datatransfer;

public class ClipboardJ141ImageToolkit {
}
