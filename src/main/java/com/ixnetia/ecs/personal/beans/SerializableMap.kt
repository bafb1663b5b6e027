/*
 * Wraps a string-to-string HashMap so it travels as one Serializable value.
 */
package com.ixnetia.ecs.personal.beans

import java.io.Serializable
import java.util.HashMap

data class SerializableMap(var map: HashMap<String, String>) : Serializable
