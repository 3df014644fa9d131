/*
 * Plain data holder with public id and name strings, built on DomainBase.
 */
package com.cynevio.mobile.data.dto;

import com.cynevio.mobile.domain.DomainBase;

public class ChecklistItem extends DomainBase {

    public String id;

    public String name;
}
