// Stand-in for the support SDK's error: the type its callbacks take.
package com.zendesk.service;

public interface ErrorResponse {
}
