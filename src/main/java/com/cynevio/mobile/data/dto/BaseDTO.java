/*
 * Serializable type whose only state is the public long rowId field.
 */
package com.cynevio.mobile.data.dto;

import java.io.Serializable;

public class BaseDTO implements Serializable {

    public long rowId;

}
