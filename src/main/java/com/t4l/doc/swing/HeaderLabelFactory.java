/*
 * Abstract factory that turns a localized string into a header label.
 */
package com.t4l.doc.swing;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;

public abstract class HeaderLabelFactory {

  public abstract LocalizedLabel createHeader(LocalizedString localizedString);

}
