package com.zenvenix;

/**
 * Class PersistentTypeSummary is a summary of information about persistent types. An instance of this class 
 * lists all the persistent classes in an application and all the summaries associated with those classes. 
 */

public class PersistentTypeSummary {

private String[] classes;
private String[] summaries;

/**
 * The arrays are stored as given, without copying, and the getters return those same arrays.
 */
public PersistentTypeSummary(String[] c, String[] s) {
    classes = c;
    summaries = s;
}

/**
 * Returns the set of persistent classes in the application. The returned value is an array of class names.
 * <P>
 * @return The array of class names.
 */
public String[] getPersistentClasses() {
    return classes;
}

/**
 * Returns the set of summaries for the ObjectStore libraries included in the application.
 * The returned value is an array of summary strings.
 * <P>
 * @return The array of summary strings.
 */
public String[] getIncludedLibrarySummaries() {
    return summaries;
}

}
