/*
 * Marker interface for event beans. It adds only Serializable and declares no methods.
 */
package com.norsanix.beans;

import java.io.Serializable;

public interface IEventBean extends Serializable {
}
