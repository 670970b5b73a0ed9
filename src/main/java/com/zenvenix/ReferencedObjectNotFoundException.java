package com.zenvenix;

/** this is a subclass of ObjectNotFoundException to indicate that there is a reference to an object that does not exist in the database. */
public final class ReferencedObjectNotFoundException extends ObjectNotFoundException{

public ReferencedObjectNotFoundException(String msg) {
	super(msg);
}
}
