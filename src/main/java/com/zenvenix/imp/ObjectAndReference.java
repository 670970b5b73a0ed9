/*
 * Holds a Java object together with its ObjectReference as one pair.
 */
package com.zenvenix.imp;

class ObjectAndReference {
  Object obj;
  ObjectReference ref;
  ObjectAndReference(Object obj, ObjectReference ref) {
    this.obj = obj;
    this.ref = ref;
  }
}
