package com.zenvenix.util.query;

/**
    @exclude
    Marker for a range endpoint that is not bound to a particular value.
*/
class UnboundRangeEndpoint {
}
