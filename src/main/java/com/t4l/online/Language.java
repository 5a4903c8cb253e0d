/*
 * A metadata entry built from an id, a code and a name. Its equals and hashCode rely only on code,
 * so entries with the same code but different ids compare equal.
 */
package com.t4l.online;

public class Language extends OnlineMetadataEntity
{
    /**
     * Constructs a Language.
     */
    public Language(String id, String code, String name)
    {
        super(id, code, name);
    }

    public boolean equals( Object rhs ) {
        if (!(rhs instanceof Language)) {
            return false;
        }
        return this.code.equals(((Language) rhs).code);
    }

    public int hashCode() {
        return this.code.hashCode();
    }
}
