/*
 * A checked IOException with no message or cause that carries an Organization array, which
 * handlers read back through getOrganizations.
 */
package com.t4l.online;

import java.io.IOException;

public class IncompleteK12ShareDomainException extends IOException {
    private static final long serialVersionUID = 1L;
    private final Organization[] organizations;
    public IncompleteK12ShareDomainException(Organization[] organizations) {
        super();
        this.organizations = organizations;
    }
    public Organization[] getOrganizations() { return this.organizations; }
}
