/*
 * Serializable wrapper that holds a single PeopleBean under the person field, with a static
 * accessor for its version.
 */
package com.norsanix.beans;

import java.io.Serializable;

public class PeopleHolderBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private PeopleBean person;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public PeopleBean getPerson() {
        return person;
    }

    public void setPerson(PeopleBean person) {
        this.person = person;
    }


}
