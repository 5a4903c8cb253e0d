/*
 * Implemented by components that Localization.update calls with the new locale.
 */
package com.t4l.i18n;

import java.util.Locale;

public interface Localizable {
    void updateLocale( Locale locale );
}
