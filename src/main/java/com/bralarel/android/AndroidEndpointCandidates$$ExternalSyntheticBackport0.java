/*
 * Declares an empty final class in this package; it has no members.
 */
package com.bralarel.android;

public final class AndroidEndpointCandidates$$ExternalSyntheticBackport0 {
}
