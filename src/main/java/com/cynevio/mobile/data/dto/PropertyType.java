/*
 * Plain data holder pairing a string id with a name, built on DomainBase.
 */
package com.cynevio.mobile.data.dto;

import com.cynevio.mobile.domain.DomainBase;

public class PropertyType extends DomainBase {

    public String id;

    public String name;

}
