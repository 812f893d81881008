/*
 * Outcome carried in the status field of UpdateTagsResponse.
 */
package com.zalrolin.sonar.plugins.project.response;

public enum ResponseStatus {
    OK,
    ALREADY_IN_PROGRESS,
    INVALID_LICENSE
}
