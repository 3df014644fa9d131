/*
 * Data holder for id, name and group strings; toString returns only name, so string conversion
 * shows just that field.
 */
package com.cynevio.mobile.data.dto;

import com.cynevio.mobile.domain.DomainBase;

public class RoomType extends DomainBase {

    public String id;
    public String name;
    public String group;

    @Override
    public String toString() {
        return name;
    }
}
