/*
 * Serializable value whose id, name, new-problem display order and status are all final and set
 * only by the constructor. toString returns the name alone.
 */
package com.cynevio.mobile.data.dto;

import java.io.Serializable;

public class Significance implements Serializable {

    public final int id;

    public final String name;

    public final int newProblemDisplayOrder;

    public final int status;

    public Significance(int id, String name, int newProblemDisplayOrder, int status) {
        this.id = id;
        this.name = name;
        this.newProblemDisplayOrder = newProblemDisplayOrder;
        this.status = status;
    }

    @Override
    public String toString() {
        return name;
    }
}
